/*
 * Authenticates Identity tokens by looking up, for each token name, a registered user service and
 * credentials matcher in ContextBeanFactory. For CAS and OAuth identities, it first resolves the
 * principal against the remote server. The user service then builds the AuthenticationInfo that
 * assertCredentialsMatch checks. Authorization yields no roles or permissions.
 */
package com.quaralia.authenticator.config;

import com.quaralia.authenticator.asutils.SSOConfigEnvironment;
import com.quaralia.authenticator.exception.NeedToRetrieveTokenException;
import com.quaralia.authenticator.factory.ContextBeanFactory;
import com.quaralia.authenticator.identity.Authenticator;
import com.quaralia.authenticator.identity.CasIdentity;
import com.quaralia.authenticator.identity.Identity;
import com.quaralia.authenticator.identity.OAuthIdentity;
import com.quaralia.authenticator.loginflow.credentialsmatcher.NamedCredentialsMatcher;
import com.quaralia.authenticator.loginflow.userservice.NamedUserService;
import com.quaralia.authenticator.module.OAuthCheckTokenInfo;
import com.quaralia.authenticator.module.OAuthContext;
import com.quaralia.authenticator.params.OAuth2ParamsHandler;
import com.quaralia.authenticator.utils.OAuth2Client;

import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.pam.UnsupportedTokenException;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.jasig.cas.client.validation.Assertion;
import org.jasig.cas.client.validation.Cas20ServiceTicketValidator;
import org.jasig.cas.client.validation.TicketValidationException;

/**
 * 唯一的Realm：按令牌的流程名找到登记的用户服务和凭证匹配器。二者抛出的认证异常包装为
 * new AuthenticationException(msg, cause)，监听器据此计数、构建器据此取提示。权限由平台自身的服务判断，这里为空。
 */
public class FrameRealm extends AuthorizingRealm
{
    public FrameRealm()
    {
        // Turned off so every attempt reaches the user service and remote servers afresh rather
        // than reusing a cached result.
        setAuthenticationCachingEnabled(false);
        setAuthorizationCachingEnabled(false);
    }

    @Override
    public boolean supports(AuthenticationToken token)
    {
        // Other token types never reach doGetAuthenticationInfo.
        return token instanceof Identity;
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException
    {
        Identity identity = (Identity) token;
        NamedUserService userService = ContextBeanFactory.getInstance().getUserService(identity.getName());
        // The service is looked up by flow name before any remote call, so an unregistered flow
        // fails without contacting CAS or OAuth.
        if (userService == null) {
            // Thrown outside the try, so it escapes unwrapped as UnsupportedTokenException.
            throw new UnsupportedTokenException("未登记的登录流程：" + identity.getName());
        }
        try {
            // The remote step runs first because it replaces the principal on the identity before
            // getAuthenticatingInfo reads it.
            if (identity instanceof CasIdentity) {
                resolveCasUser((CasIdentity) identity);
            }
            else if (identity instanceof OAuthIdentity) {
                resolveOAuthUser((OAuthIdentity) identity);
            }
            return userService.getAuthenticatingInfo(identity);
        }
        catch (AuthenticationException e) {
            throw new AuthenticationException(e.getMessage(), e);
        }
    }

    @Override
    protected void assertCredentialsMatch(AuthenticationToken token, AuthenticationInfo info)
            throws AuthenticationException
    {
        Identity identity = (Identity) token;
        NamedCredentialsMatcher matcher = ContextBeanFactory.getInstance().getCredentialsMatcher(identity.getName());
        try {
            // With no matcher registered for the flow, credentials are not compared and only the
            // principal check below applies.
            if (matcher != null && !matcher.doCredentialsMatch(token, info)) {
                throw new IncorrectCredentialsException("系统不能完成您的登录请求，请检查您的用户名和密码是否匹配！");
            }
            PrincipalCollection principals = info.getPrincipals();
            // Runs even after a successful match, so info without principals still fails as an
            // unknown account.
            if (principals == null || principals.isEmpty()) {
                throw new UnknownAccountException("系统不能完成您的登录请求，用户不存在！");
            }
        }
        catch (AuthenticationException e) {
            throw new AuthenticationException(e.getMessage(), e);
        }
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals)
    {
        // Empty roles and permissions, so hasRole and isPermitted checks answered by this realm
        // fail.
        return new SimpleAuthorizationInfo();
    }

    /**
     * 向CAS服务端校验票据，CAS用户名作为身份标识
     */
    private void resolveCasUser(CasIdentity identity)
    {
        try {
            // Validates against CAS_SERVERURL_PREFIX with CAS_SERVICE as the service, which must
            // equal the service the ticket was issued for.
            Assertion assertion = new Cas20ServiceTicketValidator(SSOConfigEnvironment.CAS_SERVERURL_PREFIX)
                    .validate(identity.getTicket(), SSOConfigEnvironment.CAS_SERVICE);
            identity.setPrincipal(assertion.getPrincipal().getName());
        }
        catch (TicketValidationException e) {
            // Only the message of the validation failure is carried over; the caller then wraps it
            // once more.
            throw new AuthenticationException("CAS票据校验失败：" + e.getMessage());
        }
    }

    /**
     * 授权码换令牌（或校验Cookie中的令牌），登录名作为身份标识，令牌放入请求属性 tokencontext
     */
    private void resolveOAuthUser(OAuthIdentity identity)
    {
        HttpServletRequest request = Authenticator.getRequest();
        OAuth2ParamsHandler handler = ContextBeanFactory.getInstance().getSSOParamsHandler();
        OAuthContext.AccessTokenInfo tokenInfo;
        // An Assertion principal carries a token already held, so no code exchange is done;
        // otherwise the credentials are the authorization code.
        boolean fromCookie = identity.getPrincipal() instanceof OAuthContext.Assertion;
        try {
            if (fromCookie) {
                tokenInfo = ((OAuthContext.Assertion) identity.getPrincipal()).getAccessToken();
            }
            else {
                tokenInfo = OAuth2Client.getAccessToken(handler.buildTokenParams(request, (String) identity.getCredentials()));
            }
            // A missing request gives an empty URL instead of failing.
            String requestUrl = request == null ? "" : request.getRequestURL().toString();
            OAuthCheckTokenInfo info = OAuth2Client.checkToken(handler.buildCheckTokenParams(requestUrl,
                    tokenInfo.getToken(), handler.resolveCheckTokenPath(request),
                    com.quaralia.authenticator.handler.checktoken.CheckTokenType.SERVER));
            // An empty login name means the check failed. For a held token this asks for a fresh
            // token; for a just-exchanged code it is a plain login failure.
            if (info.getLoginid() == null || info.getLoginid().isEmpty()) {
                if (fromCookie) {
                    throw new NeedToRetrieveTokenException("令牌已失效，需要重新获取");
                }
                throw new AuthenticationException("令牌无效或已过期！");
            }
            identity.setPrincipal(info.getLoginid());
        }
        catch (java.io.IOException e) {
            // I/O failures follow the same split: a held token asks for a fresh token, while a
            // code exchange fails the login.
            if (fromCookie) {
                throw new NeedToRetrieveTokenException(e.getMessage());
            }
            throw new AuthenticationException("OAuth授权失败：" + e.getMessage());
        }
        if (request != null) {
            // Reached only after a successful check, so later steps in the same request can use
            // the verified token.
            request.setAttribute("tokencontext", tokenInfo);
        }
    }
}
