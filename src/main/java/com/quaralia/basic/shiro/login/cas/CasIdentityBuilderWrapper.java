/*
 * Drives CAS single sign-on for the frame. LoginByCasBuilder sends unauthenticated page requests
 * to the CAS server's /login, turns the returned ticket into a CasIdentity, and after
 * authentication picks a landing page and redirects to it. LogoutByCasBuilder ends the local login
 * and sends the browser to the CAS server's /logout. A static ticket-to-session map links them:
 * build records each ticket against the current HTTP session, and a CAS logoutRequest POST looks
 * that ticket up and invalidates the session. Each builder first offers the request to a custom
 * hook keyed "loginbycas" or "logoutbycas" and uses the hook's answer when it gives one.
 */
package com.quaralia.basic.shiro.login.cas;

import com.quaralia.authenticator.asutils.SSOConfigEnvironment;
import com.quaralia.authenticator.asutils.SSOWebUtils;
import com.quaralia.authenticator.factory.ContextBeanFactory;
import com.quaralia.authenticator.identity.Authenticator;
import com.quaralia.authenticator.identity.CasIdentity;
import com.quaralia.authenticator.identity.Identity;
import com.quaralia.authenticator.loginflow.common.BaseConnectorReturnValue;
import com.quaralia.authenticator.loginflow.common.PostBuildReturnValue;
import com.quaralia.authenticator.mgt.LoginInternalInterface;
import com.quaralia.basic.authentication.UserSession;
import com.quaralia.basic.shiro.login.FrametIdentityBuilder;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.log.LogUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.core.utils.web.WebUtil;
import com.quaralia.frame.service.organ.user.api.IUserService;
import com.quaralia.frame.service.organ.user.api.IUserServiceInternal;
import com.quaralia.frame.service.organ.user.entity.FrameUser;
import com.quaralia.frame.service.ui.api.IFrameUiService;
import com.quaralia.frame.service.ui.entity.FrameUi;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Date;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.util.WebUtils;
import org.jasig.cas.client.session.HashMapBackedSessionMappingStorage;
import org.jasig.cas.client.session.SessionMappingStorage;
import org.jasig.cas.client.util.XmlUtils;
import org.slf4j.Logger;

/**
 * login和logout都在此包装
 */
public class CasIdentityBuilderWrapper
{
    private static final Logger log = LogUtil.getSLF4JLog(CasIdentityBuilderWrapper.class);
    /**
     * Shared by all requests and both builders; maps each CAS service ticket to the HTTP session
     * it was received in, so a later back-channel logout naming that ticket can find the session.
     */
    private static SessionMappingStorage SESSION_MAPPING_STORAGE = new HashMapBackedSessionMappingStorage();

    /**
     * 本地会话结束时移除其票据映射
     */
    public static void removeSession(HttpSession session)
    {
        // Drops the mapping by session id so the map does not keep a session that has already
        // ended.
        SESSION_MAPPING_STORAGE.removeBySessionById(session.getId());
    }

    /**
     * 登录：未认证时跳转cas服务端/login，cas服务端登录后带ticket跳转回来
     */
    public static class LoginByCasBuilder extends FrametIdentityBuilder
    {
        /**
         * Has three outcomes: it handles a CAS logout POST, returns false when no redirect is
         * needed, or redirects the browser to CAS login and returns true.
         */
        @Override
        public boolean preBuild(ServletRequest request, ServletResponse response)
        {
            // A non-null hook result such as "true" or "false" is parsed and returned as is; any
            // other text parses as false.
            String result = doPreBuildCustomIdentityBuilder(request, response, "loginbycas");
            if (result != null)
            {
                return Boolean.parseBoolean(result);
            }

            HttpServletRequest servletRequest = (HttpServletRequest) request;
            HttpServletResponse servletResponse = (HttpServletResponse) response;

            // cas服务端发来的登出请求，使对应的本地session失效
            if ("POST".equals(servletRequest.getMethod()))
            {
                // A CAS server signals single logout by POSTing a logoutRequest XML document whose
                // SessionIndex element carries the service ticket issued at login.
                String logoutRequest = WebUtil.getRequestParameterStr(servletRequest, "logoutRequest");
                if (StringUtil.isNotBlank(logoutRequest))
                {

                    // 获取sessionIdentifier
                    String sessionIdentifier = XmlUtils.getTextForElement(logoutRequest, "SessionIndex");
                    // 验证sessionIdentifier是否存在
                    if (StringUtil.isNotBlank(sessionIdentifier))
                    {
                        // Removing the mapping while looking it up means a repeated logoutRequest
                        // for the same ticket finds nothing and falls through to the normal
                        // checks.
                        HttpSession session = SESSION_MAPPING_STORAGE.removeSessionByMappingId(sessionIdentifier);
                        if (session != null)
                        {
                            try
                            {
                                // The session may already have been invalidated locally; that case
                                // raises IllegalStateException and is only logged at debug level.
                                session.invalidate();
                            }
                            catch (IllegalStateException e)
                            {
                                if (log.isDebugEnabled())
                                {
                                    log.debug("cas服务端发出登出请求，但本地已经登出了，属于正常现象--->", e);
                                }
                            }
                            // Returns true, the same value the redirect path uses, without
                            // checking the login state or issuing a redirect.
                            return true;
                        }
                    }
                }
            }

            // An already authenticated request, or one SSOWebUtils treats as a redirect URL, needs
            // no CAS redirect, so false is returned here.
            if (Authenticator.isAuthenticated(new HttpServletRequest[] {}) || SSOWebUtils.isRedirectUrl(servletRequest))
            {
                return false;
            }
            // A leading slash is added when missing, so "pages/x" becomes "/pages/x" before the
            // page-request check.
            String currentUri = WebUtil.getRequestURI(WebUtils.toHttp(request));
            if (!currentUri.startsWith("/"))
            {
                currentUri = "/" + currentUri;
            }
            // 保存页面请求URL
            if (SSOWebUtils.isPageRequest(currentUri) && !SSOWebUtils.isRoot(request) && !SSOWebUtils.isLogin(request))
            {
                if (!SSOWebUtils.isLogin(request) || request.getParameter("client_id") != null)
                {// 不跳转/login页面，否则引起跳转登录页面点返回重复登录的问题
                    // The saved request is what Shiro's redirectToSavedRequest later returns the
                    // user to after CAS login, so only page requests other than the root and login
                    // page are saved.
                    WebUtils.saveRequest(servletRequest);
                }
            }
            String casServerUrlPrefix = SSOConfigEnvironment.CAS_SERVER_LOGINURL;
            String clientApp = SSOConfigEnvironment.CAS_SERVICE;

            // 如果loginUrl以/结尾，移除掉
            if (casServerUrlPrefix.endsWith("/"))
            {
                // Only one trailing slash is removed, so a prefix ending in "cas/" becomes "cas"
                // and joins "/login" without a double slash.
                casServerUrlPrefix = casServerUrlPrefix.substring(0, casServerUrlPrefix.length() - 1);
            }

            // 跳转cas登录，客户端服务地址需URL编码
            try
            {
                // The service address is URL-encoded so its own ':', '/', '?' and '&' characters
                // stay inside the single service parameter.
                WebUtils.issueRedirect(servletRequest, servletResponse, casServerUrlPrefix + "/login?service=" + URLEncoder.encode(clientApp, "utf-8"));
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            // Returns true after the redirect has been attempted, including when issuing it threw
            // IOException.
            return true;
        }

        /**
         * Returns null when the request has no ticket; otherwise returns a CasIdentity holding the
         * ticket for the "loginbycas" flow.
         */
        @Override
        public AuthenticationToken build(ServletRequest request, ServletResponse response)
        {
            dobuildParams(request, response, "loginbycas");
            HttpServletRequest httpRequest = (HttpServletRequest) request;
            String ticket = WebUtil.getRequestParameterStr(httpRequest, "ticket");
            if (StringUtil.isBlank(ticket))
            {
                return null;
            }
            // getSession() creates a session if none exists, so the ticket is always mapped to a
            // live session that a later logoutRequest can invalidate.
            SESSION_MAPPING_STORAGE.addSessionById(ticket, WebUtils.toHttp(request).getSession());
            return new CasIdentity("loginbycas", ticket);

        }

        /**
         * Runs after authentication and decides where the browser goes. An OAuth2 authorize
         * request saved before login is replayed. Otherwise it uses the login slot's page or a
         * landing page, possibly replaced by a password-change page, and then copies user fields
         * into the HTTP session.
         */
        @Override
        public void postBuild(AuthenticationToken token, Subject subject, ServletRequest request,
                ServletResponse response)
        {
            UserSession session = UserSession.getInstance();

            IFrameUiService frameUiService = (IFrameUiService) ContainerFactory.getContainInfo()
                    .getComponent(IFrameUiService.class);
            IUserServiceInternal frameUserService = (IUserServiceInternal) ContainerFactory.getContainInfo()
                    .getComponent(IUserService.class);
            // The user is looked up before the branches, but a missing user only raises an error
            // on the landing-page branch.
            FrameUser user = frameUserService.getUserByUserField("loginId", session.getLoginID());
            HttpServletRequest servletRequest = (HttpServletRequest) request;
            String page;
            try
            {
                String queryStr = "";
                // The saved request exists only if the earlier preBuild saved a page request;
                // without one, queryStr stays empty.
                if (WebUtils.getSavedRequest(servletRequest) != null)
                {
                    queryStr = WebUtils.getSavedRequest(request).getQueryString();
                }
                // A saved query containing redirect_uri marks an OAuth2 authorization that CAS
                // login interrupted, so the flow goes back to /rest/oauth2/authorize instead of a
                // frame page.
                if (StringUtil.isNotBlank(queryStr) && queryStr.contains("redirect_uri"))
                {
                    // The current ticket parameter is excluded so it is not carried into the
                    // authorize URL.
                    String uri = SSOWebUtils.getRequestCompleteUrl(servletRequest, "/rest/oauth2/authorize", false,
                            true, new String[] { "ticket" });
                    if (uri.indexOf(servletRequest.getContextPath()) >= 0)
                    {
                        // Cuts the context path length plus one character from the start; with
                        // context path "/app", "/app/rest/oauth2/authorize" becomes
                        // "rest/oauth2/authorize".
                        uri = uri.substring(servletRequest.getContextPath().length() + 1);
                    }
                    // The saved query is joined with the right separator: "authorize" gets "?q",
                    // "authorize?a=1" gets "&q", and "authorize?a=1&" gets "q" with no extra '&'.
                    if (uri.indexOf('?') >= 0)
                    {
                        if (!uri.endsWith("&"))
                        {
                            uri += "&" + queryStr;
                        }
                        else
                        {
                            uri += queryStr;
                        }
                    }
                    else
                    {
                        uri += "?" + queryStr;
                    }
                    uri = SSOWebUtils.formatUrlForIssueRedirect(uri);
                    WebUtils.issueRedirect(request, response, uri);
                }
                else
                {
                    // 先检测loginchecker 返回特殊页面
                    page = "";
                    // 拿到登陆的插槽
                    LoginInternalInterface login = ContextBeanFactory.getInstance()
                            .getLoginInternalInterface("loginbycas");
                    // With no login slot registered, page stays empty and the landing-page logic
                    // below decides.
                    if (login != null)
                    {
                        page = login.postBuild((Identity) token, request, response);
                    }
                    BaseConnectorReturnValue rv = new PostBuildReturnValue();
                    // When the PostBuildReturnValue check accepts the slot's page, the browser
                    // goes straight there and the landing-page and password checks are skipped.
                    if (rv.isMultiplePossibilties(page))
                    {
                        WebUtils.issueRedirect(request, response, page);
                    }
                    else
                    {
                        // 没有回去首页uri
                        String defaultPage = "frame/fui/pages/themes/grace/grace";
                        // 获取设置的地址
                        String topLevelPage = SSOConfigEnvironment.getConfigValue("success_url");
                        // Landing-page order: the success_url setting; then the user's configured
                        // userUiPageId page; then the first UI page the user has rights to; then
                        // ui_framepage_url; then the built-in default page.
                        if (StringUtil.isBlank(topLevelPage))
                        {
                            // 取用户配置的首页
                            String userUiPageId = session.getFrameUserConfigValue("userUiPageId");
                            String themeUrl = "";
                            if (StringUtil.isNotBlank(userUiPageId))
                            {
                                themeUrl = getTargetThemeUrl(frameUiService.getThemeUrlByPageId(userUiPageId),
                                        userUiPageId);
                            }
                            else
                            {
                                // 如果没有，取页面可以访问的第一个
                                FrameUi ui = frameUiService.getFirstFrameUiHasRight(session.getUserGuid(),
                                        session.getUserRoles(), session.getOuGuid());
                                // A user with no accessible UI page keeps an empty themeUrl, which
                                // triggers the configuration fallbacks below.
                                if (ui != null)
                                {
                                    themeUrl = getTargetThemeUrl(ui.getThemeUrl(), ui.getPageId());
                                }
                            }
                            if (StringUtil.isBlank(themeUrl))
                            {
                                if (StringUtil.isNotBlank(SSOConfigEnvironment.getConfigValue("success_url")))
                                {
                                    page = SSOConfigEnvironment.getConfigValue("success_url")
                                            + ConfigUtil.getPageSuffix();
                                }
                                else
                                {
                                    String FramePageUrl = ConfigUtil.getFrameConfigPropertiesPrior("ui_framepage_url");
                                    // A blank ui_framepage_url, or one starting with
                                    // "jwebui/pages" or "f9ui/pages", is replaced by the default
                                    // page.
                                    if (StringUtil.isBlank(FramePageUrl) || FramePageUrl.startsWith("jwebui/pages")
                                            || FramePageUrl.startsWith("f9ui/pages"))
                                    {
                                        FramePageUrl = defaultPage;
                                    }
                                    page = FramePageUrl;
                                }
                            }
                            else
                            {
                                page = themeUrl;
                            }

                        }
                        else
                        {
                            page = topLevelPage;
                        }

                        String password = null;
                        if (user != null)
                        {
                            password = user.getPassword();
                        }
                        else
                        {
                            // Reached when the CAS login name has no local account; the message
                            // asks the user to retry in a minute.
                            throw new UnknownAccountException("您好【" + token.getPrincipal().toString()
                                    + "】, 您的用户信息还未被同步, 请1分钟后再次尝试访问！");
                        }
                        // The configured default password is encrypted with the user's loginId so
                        // it can be compared to the stored password.
                        String authPassword = frameUserService.encryption(
                                ConfigUtil.getFrameConfigPropertiesPrior("usermanage_user_password_defaultvalue"),
                                user.getLoginId());
                        // Every '?' becomes '&' and one leading '/' is removed, so "/home?a=1"
                        // becomes "home&a=1", which follows "uri=" without a second '?'.
                        String rpage = page.replace("?", "&");
                        if (rpage.startsWith("/"))
                        {
                            rpage = rpage.replaceFirst("/", "");
                        }
                        // Forcing a change needs four things: a stored password,
                        // usermanage_user_password_forcechange set to "1", a stored password equal
                        // to the encrypted default, and session.isPwdModify() true.
                        if (StringUtil.isNotBlank(password) && "1".equals(ConfigUtil
                                .getFrameConfigPropertiesPrior("usermanage_user_password_forcechange"))
                                && password.equals(authPassword) && session.isPwdModify())
                        {
                            page = "frame/pages/basic/personalset/mypasswordmodify" + ConfigUtil.getPageSuffix()
                                    + "?neededit=1&reason=force&uri=" + rpage;
                            // Clearing the saved request makes redirectToSavedRequest below use
                            // page, the password form, rather than the URL saved before login.
                            WebUtils.getAndClearSavedRequest(request);
                        }

                        String validPasswordDays = ConfigUtil
                                .getFrameConfigPropertiesPrior("usermanage_user_password_validdays");
                        // A blank or "0" validdays setting turns off password expiry; a
                        // non-numeric value makes Integer.valueOf throw NumberFormatException.
                        if (StringUtil.isNotBlank(validPasswordDays) && !"0".equals(validPasswordDays))
                        {
                            Integer validDays = Integer.valueOf(validPasswordDays);
                            // With validdays "90", a password last changed 91 days ago is past the
                            // limit and 90 days is not. This check runs after the force check, so
                            // its reason=valid page replaces a reason=force page.
                            if (EpointDateUtil.getIntervalDays(user.getUpdatePwd(), new Date()) > validDays)
                            {
                                page = "frame/pages/basic/personalset/mypasswordmodify" + ConfigUtil.getPageSuffix()
                                        + "?neededit=1&reason=valid&uri=" + rpage;
                                WebUtils.getAndClearSavedRequest(request);
                            }
                        }

                        // Shiro goes to the saved request's URL when one is still stored and to
                        // page otherwise.
                        WebUtils.redirectToSavedRequest(request, response, page);
                    }
                    HttpServletRequest req = ContainerFactory.getContainInfo().getCurrentRequest();
                    // Uses the existing session without creating one and stores the user's
                    // identifiers and admin flags on it.
                    req.getSession(false).setAttribute("userGuid", session.getUserGuid());
                    req.getSession(false).setAttribute("isAdmin", session.isAdmin());
                    req.getSession(false).setAttribute("baseOUGuid", session.getBaseOUGuid());
                    req.getSession(false).setAttribute("ouGuid", session.getOuGuid());
                    req.getSession(false).setAttribute("isOuAdmin", session.isOuAdmin());
                    // 保存用户当前IP
                    session.setIp(WebUtil.getClientIP(req));
                }

            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

        }

        /**
         * 返回值 themeUrl+?+page Id
         */
        private String getTargetThemeUrl(String themeUrl, String pageId) {
            // Only a '?' after the first character counts: "theme?x=1" with pageId "p" gives
            // "theme?x=1&pageId=p", "theme" gives "theme?pageId=p", and a blank themeUrl gives "".
            String url = "";
            if (StringUtil.isNotBlank(themeUrl))
            {
                if (themeUrl.indexOf('?') > 0)
                {
                    url = themeUrl + "&pageId=" + pageId;
                }
                else
                {
                    url = themeUrl + "?pageId=" + pageId;
                }
            }
            return url;
        }

    }

    /**
     * 登出：本地登出后跳转cas服务端/logout
     */
    public static class LogoutByCasBuilder extends FrametIdentityBuilder
    {
        /**
         * Returns true on every path that reaches the default logic; the only difference is
         * whether the local logout and the CAS redirect happen first.
         */
        @Override
        public boolean preBuild(ServletRequest request, ServletResponse response)
        {
            String result = doPreBuildCustomIdentityBuilder(request, response, "logoutbycas");
            if (result != null)
            {
                return Boolean.parseBoolean(result);
            }

            HttpServletRequest servletRequest = WebUtils.toHttp(request);
            // 已认证则本地登出并跳转cas服务端登出
            if (Authenticator.isAuthenticated(new HttpServletRequest[] { servletRequest }))
            {

                // The local login ends before the redirect, so the CAS logout page is reached by a
                // browser that is no longer logged in locally.
                Authenticator.logout();

                // As in login, one trailing slash is removed before "/logout" is appended.
                String casServerUrlPrefix = SSOConfigEnvironment.CAS_SERVER_LOGINURL;
                if (casServerUrlPrefix.endsWith("/"))
                {
                    casServerUrlPrefix = casServerUrlPrefix.substring(0, casServerUrlPrefix.length() - 1);
                }
                try
                {
                    // The encoded service parameter gives the CAS server the client address, the
                    // same one used for login.
                    String url = casServerUrlPrefix + "/logout?service="
                            + URLEncoder.encode(SSOConfigEnvironment.CAS_SERVICE, "UTF-8");
                    WebUtils.issueRedirect(request, response, url);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                return true;
            }
            // 不需要重定向，直接走自己的登出流程
            return true;
        }

    }

}
