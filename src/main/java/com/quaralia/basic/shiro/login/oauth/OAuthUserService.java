/*
 * Supplies Shiro authentication info for OAuth logins. A non-null result from the custom user
 * service for "loginbyoauth" is returned as is. Otherwise the identity's principal is looked up as
 * a login id through the user component, and the user's login id and password are returned with
 * the identity name.
 */
package com.quaralia.basic.shiro.login.oauth;

import com.quaralia.authenticator.identity.AuthenticationMapInfo;
import com.quaralia.authenticator.identity.Identity;
import com.quaralia.basic.shiro.login.FrameUserService;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.frame.service.organ.user.api.IUserService;
import com.quaralia.frame.service.organ.user.api.IUserServiceInternal;
import com.quaralia.frame.service.organ.user.entity.FrameUser;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;

/**
 * OAuthUserService.java
 * 功能： OAuth登录的用户认证服务类
 * 
 */
public class OAuthUserService extends FrameUserService
{
    /**
     * 获取认证信息实现类
     */
    @Override
    public AuthenticationInfo getAuthenticatingInfo(Identity identity) throws AuthenticationException {
        AuthenticationInfo result = doCustomUserService(identity, "loginbyoauth");
        if (result != null) {
            return result;
        }

        // A missing user yields an empty AuthenticationMapInfo rather than null.
        IUserServiceInternal userService = (IUserServiceInternal) ContainerFactory.getContainInfo().getComponent(IUserService.class);
        // The principal must be non-null, since its toString value is matched against the loginId
        // field.
        FrameUser user = userService.getUserByUserField("loginId", identity.getPrincipal().toString());
        AuthenticationMapInfo amapInfo = new AuthenticationMapInfo();
        if (user != null) {
            amapInfo = new AuthenticationMapInfo(user.getLoginId(), user.getPassword(), identity.getName());
        }
        return amapInfo;
    }
}
