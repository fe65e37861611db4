/*
 * Turns a successful third-party login into a user session. A custom listener hook registered
 * under "thirdlogin" may handle the event first. Otherwise the token's principal is looked up as a
 * login ID and, when a user matches, the session is refreshed from that user. Failed logins get no
 * handling here.
 */
package com.quaralia.basic.shiro.login.third;

import com.quaralia.authenticator.identity.Identity;
import com.quaralia.basic.authentication.UserSession;
import com.quaralia.basic.shiro.login.FrameAuthenticationListener;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.frame.service.organ.user.api.IUserService;
import com.quaralia.frame.service.organ.user.api.IUserServiceInternal;
import com.quaralia.frame.service.organ.user.entity.FrameUser;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;

/**
 * 自定义第三方登陆成功失败事件
 *
 */
public class ThirdAuthenticationListener extends FrameAuthenticationListener
{

    @Override
    public void onSuccessLogin(AuthenticationToken token, AuthenticationInfo authinfo)
    {
        // A true result from the hook means it has already dealt with the login, so the default
        // session refresh is skipped.
        if (doCustomAuthenticationListener(token, authinfo, "thirdlogin"))
        {
            return;
        }
        IUserServiceInternal userService = (IUserServiceInternal) ContainerFactory.getContainInfo()
                .getComponent(IUserService.class);
        // 登录ID
        Identity identity = (Identity) token;
        String loginid = identity.getPrincipal().toString();
        // The principal is matched against the loginId field; a null result simply skips the
        // session refresh, with no error raised.
        FrameUser user = userService.getUserByUserField("loginId", loginid);
        // 用户存在则放入会话
        if (user != null)
        {
            UserSession userSession = UserSession.getInstance();
            userSession.refreshSessionFromUserGuid(user, false, null);
        }
    }

    @Override
    public void onFailureLogin(AuthenticationToken token, AuthenticationException ae)
    {
    }

}
