/*
 * Builds the authentication info for a third-party login. A custom user-service hook under
 * "thirdlogin" may supply it; otherwise the identity's principal is looked up as a login ID. The
 * fallback path never returns null: an unknown user yields an empty AuthenticationMapInfo.
 */
package com.quaralia.basic.shiro.login.third;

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
 * 自定义第三方登陆UserService
 *
 */
public class ThirdUserService extends FrameUserService
{

    /**
     * 将Authenticator获取到的数据，封装成内部可以识别的用户对象
     * 
     * @param identity
     *            token
     * @return AuthenticationInfo 用户的认证信息,用户不存在时为空的认证信息
     * @throws AuthenticationException
     *             认证异常
     */
    @Override
    public AuthenticationInfo getAuthenticatingInfo(Identity identity) throws AuthenticationException
    {
        // 自定义UserService
        AuthenticationInfo authenticationInfo = doCustomUserService(identity, "thirdlogin");
        // A non-null result from the hook wins and skips the user lookup entirely.
        if (authenticationInfo != null)
        {
            return authenticationInfo;
        }
        IUserServiceInternal userService = (IUserServiceInternal) ContainerFactory.getContainInfo()
                .getComponent(IUserService.class);
        FrameUser user = userService.getUserByUserField("loginId", identity.getPrincipal().toString());
        // Starts as the empty info so that a missing user still produces a non-null result. When a
        // user is found, it is replaced by one holding the stored login ID, the password and the
        // identity's name.
        AuthenticationMapInfo authenticationMapInfo = new AuthenticationMapInfo();
        if (user != null)
        {
            authenticationMapInfo = new AuthenticationMapInfo(user.getLoginId(), user.getPassword(), identity.getName());
        }
        return authenticationMapInfo;
    }
}
