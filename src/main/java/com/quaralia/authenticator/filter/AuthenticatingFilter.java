/*
 * Decides for each request whether to log in, let it through, or redirect to the login page, and
 * leaves token creation and the login response to the identity builder registered for the flow
 * name. The flow name login means local login; any other name is treated as single sign-on.
 * onPreHandle first lets the builder's preBuild take over the response, then builds a token and
 * logs in where needed. Success and failure both go to postBuild and stop the chain. The builder
 * is fetched again on each call through the factory's cache.
 */
package com.quaralia.authenticator.filter;

import com.quaralia.authenticator.asutils.SSOConfigEnvironment;
import com.quaralia.authenticator.asutils.SSOWebUtils;
import com.quaralia.authenticator.factory.ContextBeanFactory;
import com.quaralia.authenticator.loginflow.identitybuilder.AbstractIdentityBuilder;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.util.WebUtils;

/**
 * 登录过滤器：由当前登录流程的身份构建器决定是否登录、构造令牌并应答登录结果。
 * 本地登录只在登录地址登录，未登录访问页面时保存请求后转到登录页；单点登录由其构建器保护页面。
 */
public class AuthenticatingFilter extends org.apache.shiro.web.filter.authc.AuthenticatingFilter
{
    /**
     * 请求属性：本次请求是单点服务端的回调
     */
    public static final String IS_REDIRECT = "sso_is_redirect";

    private final String flowName;

    private final boolean sso;

    /**
     * @param flowName
     *            保护登录地址的登录流程名，其身份构建器在首次请求时取得
     */
    public AuthenticatingFilter(String flowName)
    {
        this.flowName = flowName;
        // Only the flow named exactly login is local; any other value, null included, counts as
        // single sign-on here.
        this.sso = !"login".equals(flowName);
        setLoginUrl(SSOConfigEnvironment.LOGIN_ACTION_URL);
    }

    private AbstractIdentityBuilder builder()
    {
        AbstractIdentityBuilder builder = ContextBeanFactory.getInstance().getIdentityBuilder(flowName);
        if (builder == null) {
            throw new IllegalStateException("登录流程 " + flowName + " 未登记身份构建器");
        }
        return builder;
    }

    @Override
    public boolean onPreHandle(ServletRequest request, ServletResponse response, Object mappedValue)
            throws Exception
    {
        HttpServletRequest req = WebUtils.toHttp(request);
        // isLoginRequest compares the request path with the login URL set in the constructor.
        boolean loginUrl = isLoginRequest(request, response);
        // In single sign-on mode, requests outside the guarded set, such as non-page resources,
        // pass untouched.
        if (sso && !loginUrl && !isGuarded(req)) {
            return true;
        }
        // A true result from preBuild means the builder has produced the response itself, so the
        // chain stops.
        if (builder().preBuild(request, response)) {
            return false;
        }
        Subject subject = getSubject(request, response);
        boolean authenticated = subject.isAuthenticated() && subject.getPrincipal() != null;
        // A token is tried on the login URL, and in single sign-on when the subject is not yet
        // authenticated or the request is the server's callback; a callback therefore logs in
        // again even an authenticated subject.
        if (loginUrl || (sso && (!authenticated || SSOWebUtils.isRedirectUrl(req)))) {
            AuthenticationToken token = createToken(request, response);
            // A null token means the builder had nothing to log in with, and the request falls
            // through to the checks below.
            if (token != null) {
                return login(token, subject, request, response);
            }
        }
        // A local login that reaches the login URL without a token is sent to the login page.
        if (loginUrl && !sso) {
            WebUtils.issueRedirect(request, response, loginPage());
            return false;
        }
        // In single sign-on mode the builder is the gate, so an unauthenticated request that
        // produced no token still continues.
        if (authenticated || sso) {
            return true;
        }
        // In local mode, an unauthenticated page request that is neither a login page nor a
        // configured open page is saved in the session and then redirected; other requests
        // continue.
        if (SSOWebUtils.isPageRequest(request) && !SSOWebUtils.isLogin(request) && !isOpenPage(req)) {
            WebUtils.saveRequest(request);
            WebUtils.issueRedirect(request, response, loginPage());
            return false;
        }
        return true;
    }

    private boolean login(AuthenticationToken token, Subject subject, ServletRequest request, ServletResponse response)
    {
        try {
            subject.login(token);
            // Both outcomes return false: postBuild writes the response and the chain stops.
            return onLoginSuccess(token, subject, request, response);
        }
        catch (AuthenticationException e) {
            return onLoginFailure(token, e, request, response);
        }
    }

    @Override
    protected AuthenticationToken createToken(ServletRequest request, ServletResponse response)
    {
        return builder().build(request, response);
    }

    @Override
    protected boolean onLoginSuccess(AuthenticationToken token, Subject subject, ServletRequest request,
            ServletResponse response)
    {
        builder().postBuild(token, subject, request, response);
        return false;
    }

    @Override
    protected boolean onLoginFailure(AuthenticationToken token, AuthenticationException e, ServletRequest request,
            ServletResponse response)
    {
        builder().postBuild(token, e, request, response);
        return false;
    }

    @Override
    protected boolean onAccessDenied(ServletRequest request, ServletResponse response)
    {
        // onPreHandle is overridden and makes every decision, so this abstract method only has to
        // be implemented, and it lets the request through.
        return true;
    }

    /**
     * 单点登录时由构建器把关的请求：页面、应用根地址、单点回调、后台登出
     */
    private boolean isGuarded(HttpServletRequest req)
    {
        // A POST carrying logoutRequest is also guarded, so the builder handles back-channel
        // logout.
        return SSOWebUtils.isPageRequest(req) || SSOWebUtils.isRoot(req) || SSOWebUtils.isRedirectUrl(req)
                || ("POST".equals(req.getMethod()) && req.getParameter("logoutRequest") != null);
    }

    private static boolean isOpenPage(HttpServletRequest req)
    {
        String path = SSOWebUtils.getPath(req);
        try {
            for (String open : com.quaralia.core.utils.config.ConfigUtil.getOpenPages()) {
                String prefix = SSOWebUtils.trimSlash(open);
                // Prefixes left empty after trimming slashes are skipped, because they would match
                // every path.
                if (!prefix.isEmpty() && path.startsWith(prefix)) {
                    return true;
                }
            }
        }
        catch (RuntimeException e) {
            // If the open-page configuration cannot be read, no page is treated as open.
            return false;
        }
        return false;
    }

    static String loginPage()
    {
        // The page suffix is appended unless isPageRequest already accepts the path; if reading
        // the suffix fails, .html is used, so a page named login becomes /login.html.
        String page = SSOWebUtils.trimSlash(SSOConfigEnvironment.LOGIN_PAGE);
        if (!SSOWebUtils.isPageRequest("/" + page)) {
            try {
                page += com.quaralia.core.utils.config.ConfigUtil.getPageSuffix();
            }
            catch (RuntimeException e) {
                page += ".html";
            }
        }
        return "/" + page;
    }
}
