/*
 * Completes a successful OAuth login. It builds an assertion from the access-token context that an
 * earlier step stored on the request, together with the principals, and keeps it in the session as
 * "authorizationcontext", plus a CAS AssertionImpl under "_const_cas_assertion_". It then loads
 * the user by login id and refreshes the user session. A custom listener registered as
 * "loginbyoauth" replaces this path, and failures trigger nothing.
 */
package com.quaralia.basic.shiro.login.oauth;

import com.quaralia.authenticator.identity.Authenticator;
import com.quaralia.authenticator.identity.OAuthIdentity;
import com.quaralia.authenticator.module.OAuthContext;
import com.quaralia.basic.authentication.UserSession;
import com.quaralia.basic.shiro.login.FrameAuthenticationListener;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.frame.service.organ.user.api.IUserService;
import com.quaralia.frame.service.organ.user.api.IUserServiceInternal;
import com.quaralia.frame.service.organ.user.entity.FrameUser;

import javax.servlet.http.HttpSession;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.jasig.cas.client.validation.AssertionImpl;

public class OAuthAuthenticationListener extends FrameAuthenticationListener
{

    @Override
    public void onSuccessLogin(AuthenticationToken token, AuthenticationInfo info) {
        // 若自定义处理已执行，则不再执行系统默认逻辑
        if (doCustomAuthenticationListener(token, info, "loginbyoauth")) {
            return;
        }
        // Requires a "tokencontext" request attribute of type AccessTokenInfo; a value of another
        // type raises ClassCastException.
        OAuthContext.AccessTokenInfo context = (OAuthContext.AccessTokenInfo) Authenticator.getRequest()
                .getAttribute("tokencontext");
        OAuthContext.Assertion assertion = OAuthContext.Assertion.AssertionBuilder.assertion()
                .setAccessToken(context).setPrincipal(info.getPrincipals()).build();
        Authenticator.getSession().setAttribute("authorizationcontext", assertion);
        HttpSession session = Authenticator.getSession(false);
        // The CAS assertion carries only the string form of the principal.
        session.setAttribute("_const_cas_assertion_", new AssertionImpl(assertion.getPrincipal().toString()));

        IUserServiceInternal userService = (IUserServiceInternal) ContainerFactory.getContainInfo()
                .getComponent(IUserService.class);

        OAuthIdentity identity = (OAuthIdentity) token;
        String loginid = identity.getPrincipal().toString();
        FrameUser user = userService.getUserByUserField("loginId", loginid);
        // With no matching user, both assertions stay in the session but the user session is not
        // refreshed.
        if (user != null) {
            // 把用户信息放到session中
            UserSession userSession = UserSession.getInstance();
            userSession.refreshSessionFromUserGuid(user, false, null);
        }
    }

    /**
     * Failed OAuth logins run no extra handling.
     */
    @Override
    public void onFailureLogin(AuthenticationToken token, AuthenticationException ae) {
        
    }

}
