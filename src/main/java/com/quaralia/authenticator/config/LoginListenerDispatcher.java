/*
 * Receives Shiro authentication events and passes each one to the NamedAuthenticationListener
 * registered under a flow name, which is looked up through ContextBeanFactory on every event. For
 * login success and failure, the flow name comes from the Identity token; for logout, every realm
 * name in the principal collection is used. A successful login with a non-empty principal set also
 * marks the session online, and an OAuth login ties the session to the access token found in the
 * request attribute tokencontext. Logout marks the current session offline after the flow
 * listeners have run.
 */
package com.quaralia.authenticator.config;

import com.quaralia.authenticator.factory.ContextBeanFactory;
import com.quaralia.authenticator.identity.Authenticator;
import com.quaralia.authenticator.identity.Identity;
import com.quaralia.authenticator.identity.OAuthIdentity;
import com.quaralia.authenticator.loginflow.authenticationlistener.NamedAuthenticationListener;
import com.quaralia.authenticator.module.OAuthContext;
import com.quaralia.authenticator.session.OnlineUserHandler;
import com.quaralia.authenticator.session.SSoBackedSessionMappingStorage;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationListener;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.subject.PrincipalCollection;

/**
 * Shiro认证监听：按流程名转给登记的 NamedAuthenticationListener（登出时流程名为Realm名），并维护在线用户
 */
public class LoginListenerDispatcher implements AuthenticationListener
{
    @Override
    public void onSuccess(AuthenticationToken token, AuthenticationInfo info)
    {
        // A token that does not implement Identity carries no flow name, so neither a flow
        // listener nor online tracking applies to it.
        if (!(token instanceof Identity)) {
            return;
        }
        NamedAuthenticationListener listener = ContextBeanFactory.getInstance()
                .getAuthenticationListener(((Identity) token).getName());
        // A flow with no configured authenticationlistener entry yields null, and that case is
        // simply skipped.
        if (listener != null) {
            listener.onSuccessLogin(token, info);
        }
        // With false, no session is ever created here; with no request or no session, the online
        // bookkeeping is skipped.
        HttpSession session = Authenticator.getSession(false);
        if (session != null && info.getPrincipals() != null && !info.getPrincipals().isEmpty()) {
            // The online record is keyed by session id and holds the string form of the primary
            // principal, which is the login name when an AuthenticationMapInfo supplied the info.
            OnlineUserHandler.online(session.getId(), info.getPrincipals().getPrimaryPrincipal().toString());
            if (token instanceof OAuthIdentity) {
                HttpServletRequest request = Authenticator.getRequest();
                Object context = request == null ? null : request.getAttribute("tokencontext");
                // The session can later be found by its token only when the request holds an
                // AccessTokenInfo; any other attribute value is ignored.
                if (context instanceof OAuthContext.AccessTokenInfo) {
                    SSoBackedSessionMappingStorage.addSessionById(((OAuthContext.AccessTokenInfo) context).getToken(),
                            session);
                }
            }
        }
    }

    @Override
    public void onFailure(AuthenticationToken token, AuthenticationException ae)
    {
        if (!(token instanceof Identity)) {
            return;
        }
        NamedAuthenticationListener listener = ContextBeanFactory.getInstance()
                .getAuthenticationListener(((Identity) token).getName());
        if (listener != null) {
            listener.onFailureLogin(token, ae);
        }
    }

    @Override
    public void onLogout(PrincipalCollection principals)
    {
        // Empty principals mean nobody was logged in, so neither the flow listeners nor offline
        // tracking run.
        if (principals == null || principals.isEmpty()) {
            return;
        }
        // AuthenticationMapInfo registers its principal under the flow name as realm name, so each
        // realm name here selects that flow's listener.
        for (String flowName : principals.getRealmNames()) {
            NamedAuthenticationListener listener = ContextBeanFactory.getInstance().getAuthenticationListener(flowName);
            if (listener != null) {
                listener.logout(principals);
            }
        }
        HttpSession session = Authenticator.getSession(false);
        if (session != null) {
            OnlineUserHandler.offline(session.getId());
        }
    }
}
