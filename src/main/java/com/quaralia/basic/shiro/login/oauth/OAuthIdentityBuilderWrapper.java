/*
 * Drives OAuth2 authorization-code login and logout through two nested builders. For login,
 * preBuild decides whether the request is handled here (true) or passed on (false). It honours
 * back-channel logout posts, sends users who have no assertion to the authorize endpoint, and
 * checks the error and state values on the callback. build then wraps the returned code, or an
 * assertion from a cookie, in an OAuthIdentity token, and the two postBuild overloads either set
 * token cookies and redirect, or show an error. Logout ends the local subject and redirects to the
 * provider's logout path, and a non-null custom hook result replaces each default step.
 */
package com.quaralia.basic.shiro.login.oauth;

import com.quaralia.authenticator.asutils.SSOConfigEnvironment;
import com.quaralia.authenticator.asutils.SSOWebUtils;
import com.quaralia.authenticator.constants.ConstantsOverview;
import com.quaralia.authenticator.exception.NeedToRetrieveTokenException;
import com.quaralia.authenticator.factory.ContextBeanFactory;
import com.quaralia.authenticator.filter.AuthenticatingFilter;
import com.quaralia.authenticator.identity.Authenticator;
import com.quaralia.authenticator.identity.OAuthIdentity;
import com.quaralia.authenticator.loginflow.identitybuilder.AbstractIdentityBuilder;
import com.quaralia.authenticator.module.OAuthContext;
import com.quaralia.authenticator.params.OAuth2ParamsHandler;
import com.quaralia.authenticator.session.SSoBackedSessionMappingStorage;
import com.quaralia.authenticator.utils.OAuth2Client;
import com.quaralia.authenticator.utils.SubjectUtils;
import com.quaralia.basic.shiro.login.FrametIdentityBuilder;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.convert.ConvertUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.core.utils.web.WebUtil;

import java.io.IOException;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.oltu.oauth2.common.message.types.GrantType;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.util.WebUtils;

/**
 * OAuthIdentityBuilderWrapper.java
 * 功能： OAuth登录与注销的身份构建类
 * 
 *
 */
public class OAuthIdentityBuilderWrapper
{
    /**
     * Request attribute key set by the failure postBuild; while present, preBuild skips the
     * token-recovery pass-through, so the rerun starts a fresh authorization.
     */
    public final static String NEED_TO_RETRIEVE_TOKEN = "need_to_retrieve_token";

    /**
     * 登录构建
     */
    public static class LoginByOAuthBuilder extends FrametIdentityBuilder
    {
        /**
         * Resolved once per builder instance; supplies the authorize path and the code-request
         * parameters.
         */
        private OAuth2ParamsHandler paramsHandler = null;

        public LoginByOAuthBuilder() {
            this.paramsHandler = ContextBeanFactory.getInstance().getSSOParamsHandler();
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean preBuild(ServletRequest request, ServletResponse response) {

            // A non-null custom result short-circuits the default flow: "true" in any case means
            // handled, and any other text parses to false.
            String custom = doPreBuildCustomIdentityBuilder(request, response, "loginbyoauth");
            if (custom != null) {
                return Boolean.parseBoolean(custom);
            }

            // A POST with logoutRequest is a back-channel logout: the mapped session is removed
            // from storage and invalidated. Only a session that is found and invalidated ends
            // processing here; otherwise the checks below still run.
            if ("POST".equals(WebUtils.toHttp(request).getMethod())) {
                String logoutRequest = WebUtil.getParameter(WebUtils.toHttp(request), "logoutRequest");
                if (StringUtil.isNotBlank(logoutRequest)) {
                    HttpSession session = (HttpSession)SSoBackedSessionMappingStorage.removeSessionByMappingId(logoutRequest);
                    if (session != null) {
                        try {
                            session.invalidate();
                            return true;
                        }
                        catch (IllegalStateException e) {
                            // An already invalidated session throws here and falls through to the
                            // normal checks.
                            e.printStackTrace();
                        }
                    }
                }
            }

            // With token recovery on, a request that is not the callback, carries an assertion
            // cookie and is not yet authenticated returns false, so a token can be built from the
            // cookie. The NEED_TO_RETRIEVE_TOKEN attribute disables this pass-through.
            if (SSOConfigEnvironment.USE_TOKEN_RECOVER_SESSION) {
                boolean blocked = request.getAttribute(NEED_TO_RETRIEVE_TOKEN) == null;
                OAuthContext.Assertion assertion = SubjectUtils.getAssertionFromCookie();
                if (blocked && !SSOWebUtils.isRedirectUrl(WebUtils.toHttp(request)) && assertion != null
                        && !Authenticator.isAuthenticated(new HttpServletRequest[0])) {
                    return false;
                }
            }
            // No assertion and not the callback means the user must authorize. Non-page requests
            // in the container get a 401 response with a fixed message, while other requests are
            // redirected to the authorize endpoint with code parameters. Either way a response has
            // been written, so true is returned.
            if (SubjectUtils.getAssertion() == null && !SSOWebUtils.isRedirectUrl(WebUtils.toHttp(request))) {
                try {
                    if ((SSOWebUtils.isEjsContainer((HttpServletRequest)WebUtils.toHttp(request))) && (!SSOWebUtils.isPageRequest(request))) {
                        renderResponse("\u60a8\u8fd8\u6ca1\u6709\u767b\u5f55\uff0c\u65e0\u6cd5\u8bbf\u95ee\u9875\u9762\uff01", WebUtils.toHttp(response), HttpServletResponse.SC_UNAUTHORIZED, "");
                    }
                    else {
                        OAuth2Client.queryAuthorizationMessage(request, response, this.paramsHandler.resolveAuthorizePath(request),
                                this.paramsHandler.buildCodeParams(request));
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                return true;
            }

            // Callback from the authorization server. An already authenticated request passes on,
            // and an error parameter or a failed state check ends in a redirect to the failure
            // page.
            if (SSOWebUtils.isRedirectUrl(WebUtils.toHttp(request))) {
                SSOWebUtils.setRequestAttribute(WebUtils.toHttp(request), AuthenticatingFilter.IS_REDIRECT, "1");
                if (Authenticator.isAuthenticated(new HttpServletRequest[0]))
                    return false;
                String error = request.getParameter("error");
                String error_description = request.getParameter("error_description");

                if (StringUtil.isNotBlank(error)) {
                    renderErrorResponse(request, response, error + " : " + error_description);
                    return true;
                }
                // State is checked unless the config value isinvalidstate is exactly "0", so a
                // missing value still triggers validation.
                if (!"0".equals(SSOConfigEnvironment.getConfigValue("isinvalidstate"))) {
                    boolean invalid = SSOWebUtils.validateStateAndClear(WebUtils.toHttp(request), request.getParameter("state"));
                    if (!invalid) {
                        renderErrorResponse(request, response, "invalid_state");
                        return true;
                    }
                }
            }
            // Callbacks that pass the checks return false, so the filter goes on to build a token
            // and log in.
            return false;
        }

        @Override
        public AuthenticationToken build(ServletRequest request, ServletResponse response) {
            AuthenticationToken token = null;
            // Custom parameters win. Otherwise a callback code takes precedence over a cookie
            // assertion, and with neither, null is returned and no token is built.
            Object obj = dobuildParams(request, response, "loginbyoauth");
            if (obj == null) {
                HttpServletRequest httpRequest = (HttpServletRequest)request;
                String code = WebUtil.getParameter(httpRequest, "code");
                OAuthContext.Assertion assertion = SubjectUtils.getAssertionFromCookie();
                OAuthIdentity oauthID = new OAuthIdentity();
                if (StringUtil.isNotBlank(code)) {
                    oauthID.setCredential(code);
                }
                else if (assertion != null) {
                    oauthID.setPrincipal(assertion);
                }
                else {
                    return null;
                }
                // Both variants carry the authorization-code grant type and the name
                // "loginbyoauth", which OAuthUserService later passes into AuthenticationMapInfo.
                oauthID.setLoadType("300");
                oauthID.setName("loginbyoauth");
                oauthID.setGrantType(GrantType.AUTHORIZATION_CODE.toString());

                token = (AuthenticationToken)oauthID;
            }
            else {
                token = (AuthenticationToken)obj;
            }

            return token;
        }

        @Override
        public void postBuild(AuthenticationToken token, Subject subject, ServletRequest request, ServletResponse response) {
            try {
                // Assumes the subject now holds an assertion; its access token is written to
                // cookies before any redirect.
                refreshAuthorizationCookie(SubjectUtils.getAssertion().getAccessToken(), response);
                // Outside public-platform display mode, the base after-login handling runs, and
                // requests for the login page or the root are redirected to their own complete
                // URL.
                if (!ConstantsOverview.Display.isPublicPlatform(SSOConfigEnvironment.DISPLAY)) {
                    String url = super.afterSuccessLogin(token, request, response);
                    if ((SSOWebUtils.isLogin(request)) || (SSOWebUtils.isRoot(request))) {
                        url = WebUtil.getRequestCompleteUrl((HttpServletRequest)request);
                        WebUtils.issueRedirect(request, response, url, null, false, true);
                        return;
                    }
                }
                // All other requests are redirected to the current URL with code and state
                // removed, so these one-time values are not carried forward.
                SSOWebUtils.redirectToCurrentRequest(request, response, new String[]{"code", "state"});
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void postBuild(AuthenticationToken token, AuthenticationException ae, ServletRequest request, ServletResponse response) {
            if (doPostBuildCustomIdentityBuilder(token, ae, request, response, "loginbyoauth")) {
                return;
            }
            // A NeedToRetrieveTokenException cause means the cookie assertion could not be used.
            // The attribute makes the rerun of preBuild skip the recovery pass-through and start a
            // new authorization.
            if (ae.getCause() instanceof NeedToRetrieveTokenException) {
                request.setAttribute(NEED_TO_RETRIEVE_TOKEN, "1");
                preBuild(request, response);
            }
            else {
                String errorMessage = null;
                // Uses the cause's message when a cause exists, else the exception's own message;
                // the text is rendered as HTML with status 200.
                if (StringUtil.isBlank(ae.getCause())) {
                    errorMessage = ae.getMessage();
                }
                else {
                    errorMessage = ae.getCause().getMessage();
                }
                abnormalRemind(errorMessage, ae);
                renderResponse(SSOWebUtils.getErrorMessage(errorMessage), (HttpServletResponse)response, 200, "", "text/html;charset=utf-8");
            }
        }
    }

    /**
     * 注销构建
     */
    public static class LogoutByOAuthBuilder extends AbstractIdentityBuilder
    {
        private OAuth2ParamsHandler paramsHandler = null;

        public LogoutByOAuthBuilder() {
            this.paramsHandler = ContextBeanFactory.getInstance().getSSOParamsHandler();
        }

        public boolean preBuild(ServletRequest request, ServletResponse response) {

            String custom = doPreBuildCustomIdentityBuilder(request, response,
                    "logoutbyoauth");
            if (custom != null) {
                return Boolean.parseBoolean(custom);
            }

            HttpServletRequest httpRequest = WebUtils.toHttp(request);
            // The local subject is logged out before the redirect is built, so the logout holds
            // even if building the redirect throws.
            if (Authenticator.isAuthenticated(new HttpServletRequest[]{httpRequest})) {
                Authenticator.logout();
            }
            try {
                // The post-logout target defaults to the configured logout URL. A login_uri
                // parameter replaces it with the resolved redirect URL, with login_uri parsed
                // against it as a prefix.
                String addr = SSOConfigEnvironment.LOGOUT_URL;
                String login_uri = WebUtil.getParameter(httpRequest, "login_uri");
                if (StringUtil.isNotBlank(login_uri)) {
                    OAuth2ParamsHandler paramsHandler = ContextBeanFactory.getInstance().getSSOParamsHandler();
                    addr = paramsHandler.resolveRedirectUrl(request);
                    addr = SSOWebUtils.parseUrlPrefix(addr, login_uri);
                }
                // Targets that already begin with the web context are wrapped with a "/@" marker
                // for the completion call, and the marker is stripped afterwards. Other targets
                // are completed directly.
                if ((addr.startsWith("/" + ClassPathUtil.getWebContext())) || (addr.startsWith(ClassPathUtil.getWebContext()))) {
                    addr = "/@" + addr;
                    addr = SSOWebUtils.getRequestCompleteUrl((HttpServletRequest)request, addr);
                    addr = addr.replace("/@", "");
                }
                else {
                    addr = SSOWebUtils.getRequestCompleteUrl((HttpServletRequest)request, addr);
                }
                // The provider's logout path receives the completed target URL joined to the
                // client id by a comma.
                WebUtils.issueRedirect(request, response, this.paramsHandler.buildLogoutParams(
                        SSOWebUtils.getRequestCompleteUrl((HttpServletRequest)request, addr) + "," + SSOConfigEnvironment.CLIENT_ID,
                        this.paramsHandler.resolveLogoutPath(httpRequest)).getLocationUri());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            // Returns true even when building the redirect failed, so a logout request is always
            // reported as handled.
            return true;
        }
    }

    /**
     * Exceptions are flattened to their stack trace, with CRLF turned into <br/> for HTML. Other
     * objects are stored as they are. The message goes into the session, then the browser is
     * redirected to the failure URL made root-relative, e.g. error.html becomes /error.html.
     */
    public static void renderErrorResponse(ServletRequest request, ServletResponse response, Object bean) {
        if ((bean instanceof Exception)) {
            bean = ConvertUtil.getStackTrace((Exception)bean);
            bean = bean.toString().replaceAll("\r\n", "<br/>");
        }
        Authenticator.getSession().setAttribute("Epoint_Error_Message", bean);
        try {
            String url = SSOConfigEnvironment.FAILURE_URL;
            if (!url.startsWith("/")) {
                url = "/" + url;
            }
            WebUtils.issueRedirect(request, response, url);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the access token and its lifetime as cookies, using the token's expiry as max age,
     * and the refresh token with a fixed long max age, all on path /. Null token info writes
     * nothing.
     */
    public static void refreshAuthorizationCookie(OAuthContext.AccessTokenInfo context, ServletResponse response) {
        HttpServletResponse httpResponse = WebUtils.toHttp(response);
        if (context != null) {
            SSOWebUtils.addCookie(httpResponse, "access_token", context.getToken(), context.getExpiresIn(), "/", false);
            SSOWebUtils.addCookie(httpResponse, "access_token_expiresin", String.valueOf(context.getExpiresIn()), context.getExpiresIn(),
                    "/", false);
            SSOWebUtils.addCookie(httpResponse, "refresh_token", context.getRefreshToken(), 311040000, "/", false);
        }
    }
}
