/*
 * Finishes the login flow for the "login" type: it builds the authentication token, then answers
 * either a failed login with an ajax message or a successful one with a redirect to the page the
 * user should land on. preBuild and build pass the request to the parent's custom-builder hooks.
 * The failure postBuild turns the exception and the request's remaining-attempts attribute into a
 * message. The success postBuild asks afterSuccessLogin for a target page and sends it as a plain
 * or an ajax redirect. afterSuccessLogin picks that page in priority order: OAuth authorize URL,
 * login-type hook, saved request, personal UI theme, configured pages, a forced password change,
 * and last a local "service" parameter.
 */
package com.quaralia.basic.shiro.login;

import com.quaralia.authenticator.asutils.SSOConfigEnvironment;
import com.quaralia.authenticator.asutils.SSOWebUtils;
import com.quaralia.authenticator.factory.ContextBeanFactory;
import com.quaralia.authenticator.identity.Authenticator;
import com.quaralia.authenticator.identity.Identity;
import com.quaralia.authenticator.loginflow.identitybuilder.AbstractIdentityBuilder;
import com.quaralia.authenticator.mgt.LoginInternalInterface;
import com.quaralia.basic.authentication.UserSession;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.security.DataEncryptionUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.core.utils.web.WebUtil;
import com.quaralia.frame.service.organ.user.api.IUserService;
import com.quaralia.frame.service.organ.user.api.IUserServiceInternal;
import com.quaralia.frame.service.organ.user.entity.FrameUser;
import com.quaralia.frame.service.ui.api.IFrameUiService;
import com.quaralia.frame.service.ui.entity.FrameUi;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.util.SavedRequest;
import org.apache.shiro.web.util.WebUtils;

/**
 * 认证参数构造抽象类
 * 该抽象类实现页面访问url拦截，设置认证前参数构造，认证后参数构造，并调用相应模块login接口。
 */
public abstract class FrametIdentityBuilder extends AbstractIdentityBuilder {

    /**
     * 认证构建预处理操作，自定义认证实体对象预处理
     * 
     * 执行认证构建前操作
     */
    @Override
    public boolean preBuild(ServletRequest request, ServletResponse response) {
        // A null hook result means "do not continue" and yields false. Otherwise
        // Boolean.parseBoolean is used, so any text other than "true" (in any letter case) also
        // yields false.
        String result = doPreBuildCustomIdentityBuilder(request, response, "login");
        if (result == null) {
            return false;
        }
        else {
            return Boolean.parseBoolean(result);
        }
    }

    @Override
    public AuthenticationToken build(ServletRequest request, ServletResponse response) {
        // The token is built by the parent's parameter builder, using the same "login" type as
        // preBuild.
        return dobuildParams(request, response, "login");
    }

    /**
     * 认证失败操作
     * 登录失败时给用户提示，并采用ajax请求方式返回。
     * 获取剩余登录次数，当剩余次数不大于0时，提示用户账号锁定。
     */
    @Override
    public void postBuild(AuthenticationToken token, AuthenticationException e, ServletRequest request, ServletResponse response)
    {
        Identity identity = (Identity) token;
        // A true result from the custom hook means it has already answered the request, so the
        // default message handling below is skipped.
        if (doPostBuildCustomIdentityBuilder(token, e, request, response, identity.getName()))
        {
            return;
        }
        // The cause's message is preferred when a cause exists, because the wrapping exception's
        // message may be generic.
        String message = StringUtil.isBlank(e.getCause())
                ? e.getMessage()
                : e.getCause().getMessage();
        // locknum is the number of remaining attempts, placed on the request by earlier login
        // handling; when it is absent, the message is sent unchanged.
        Object locknum = request.getAttribute("locknum");

        if (locknum != null) {
            // The attribute must hold an integer string, or Integer.valueOf throws
            // NumberFormatException. A value of 0 or less replaces any message with the lock
            // notice.
            if (Integer.valueOf(locknum.toString()) > 0) {
                // 以下部分异常拼接需要剩余次数
                if (!"您登录过于频繁，您的账号已暂时被锁定，请稍后再试！".equals(message) && !"您连续登录失败过多，您的账号已暂时被锁定，请稍后再试！".equals(message)
                        && !"系统不能完成您的登录请求，请检查验证码是否填写正确！".equals(message)
                        && !"系统不能完成您的登录请求，您的用户已经被禁用！".equals(message)
                        && !"该租户已被停用，请联系主平台管理员询问情况！".equals(message)
                        && !"该租户不存在，请联系主平台管理员询问情况！".equals(message)
                        && !(StringUtil.isNotBlank(message) && message.contains("IsDefaultOU?"))
                        && !(StringUtil.isNotBlank(message) && message.contains("IsSecurityVerification?"))) {
                    // For example, with locknum "2", a plain password error gets the remaining
                    // count of 2 appended; the lock, captcha, disabled, tenant and marker messages
                    // listed above are left as they are.
                    message = message + "还剩下" + locknum.toString() + "次机会!";
                }
            }
            else {
                message = "您连续登录失败过多，您的账号已暂时被锁定，请稍后再试！";
            }
        }
        abnormalRemind(message, e);
        Map<String, String> params = new HashMap<>();
        params.put("systemMessages", message);
        // isFailureLogin in the session tells the page whether to show a verification code; when
        // it is absent, an empty string is sent.
        HttpSession session = Authenticator.getSession();
        Object attribute = session.getAttribute("isFailureLogin");
        params.put("showVerifyCode", attribute == null ? "" : attribute.toString());
        addCallBackMessageWithAjax(params, WebUtils.toHttp(response));
    }

    /**
     * 认证成功操作
     */
    @Override
    public void postBuild(AuthenticationToken token, Subject subject, ServletRequest request, ServletResponse response)
    {

        // 集群模式下登录成功后更换session
        if (SSOConfigEnvironment.isEnableCluster) {
            // The session is swapped before the target page is computed, so the later steps run
            // against the new session.
            SSOWebUtils.changeSession((HttpServletRequest) Authenticator.getRequest());
        }
        Identity identity = (Identity) token;
        // The page is computed first because both the plain redirect and the ajax reply need it.
        String page = afterSuccessLogin(token, request, response);

        if (!WebUtil.isAjax((HttpServletRequest)Authenticator.getRequest())) {
            try {
                // issueRedirect needs a path that starts with "/", so for example "frame/main"
                // becomes "/frame/main"; an IOException is only printed.
                if (!page.startsWith("/")) {
                    page = "/".concat(page);
                }
                WebUtils.issueRedirect(request, response, page);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        else {
            //快速换人登录
            if ("499".equals(identity.getLoadType()) || "498".equals(identity.getLoadType())) {
                // Quick re-login applies only to load types "499" and "498". The encrypted loginId
                // in the token's extvalue names the account that was signed in before.
                Map<String, String> params = new HashMap<>();
                Map<String, String> extvalueInfo = identity.getExtvalue();
                String loginId = extvalueInfo.get("loginId");
                if (StringUtil.isNotBlank(loginId)) {
                    DataEncryptionUtil impl = DataEncryptionUtil.getInstanceReversible();
                    String loginIdBefore = impl.decryption(loginId);
                    String loginIdNow = identity.getPrincipal().toString();
                    //账户不一致时重载页面，一致时仅返回空提示信息
                    if (!loginIdNow.equals(loginIdBefore)) {
                        DataEncryptionUtil dataEncryptImpl = DataEncryptionUtil.getInstanceReversible();

                        ((HttpServletResponse) response).addHeader("quickNew", dataEncryptImpl.encryption(loginIdNow));
                        // The quickNew header carries the new account's login id, encrypted with
                        // the same reversible scheme that decrypted the earlier one.
                        redirectWithAjax(page, (HttpServletResponse) response);
                    }
                    else {
                        // The same account logged in again, so an empty message is sent and no
                        // redirect happens.
                        params.put("systemMessages", "");

                        addCallBackMessageWithAjax(params, WebUtils.toHttp(response));
                    }
                }
                else {

                    // Without a previous loginId there is nothing to compare, so the client is
                    // redirected as in a normal login.
                    redirectWithAjax(page, (HttpServletResponse) response);
                }
            }
            else {
                redirectWithAjax(page, (HttpServletResponse) response);
            }
        }
    }

    /**
     * Accepts the URL only if it has no control characters, does not start with a double slash or
     * backslash pair, and has no scheme-style colon.
     */
    private boolean isLocalPath(String url) {
        for (int i = 0; i < url.length(); i++) {
            // Characters below 0x20 and DEL (0x7f) are rejected before trimming, so a leading tab
            // or newline cannot hide a prefix.
            if (url.charAt(i) < 0x20 || url.charAt(i) == 0x7f) {
                return false;
            }
        }
        String path = url.trim();
        // These four prefixes are rejected whatever mix of forward and back slashes is used.
        if (path.startsWith("//") || path.startsWith("\\\\") || path.startsWith("/\\") || path.startsWith("\\/")) {
            return false;
        }
        // A colon counts only when it comes before the first '/', '\\', '?' or '#'.
        int colon = path.indexOf(':');
        if (colon >= 0) {
            int end = path.length();
            for (char c : new char[] {'/', '\\', '?', '#' }) {
                int idx = path.indexOf(c);
                if (idx >= 0 && idx < end) {
                    end = idx;
                }
            }
            if (colon < end) {
                return false;
            }
        }
        return true;
    }

    /**
     * A blank theme URL returns "", which the caller treats as "no theme".
     */
    private String getTargetThemeUrl(String themeUrl, String pageId) {
        String url = "";
        if (StringUtil.isNotBlank(themeUrl)) {
            // For example, "a/b?x=1" with page id "p1" gives "a/b?x=1&pageId=p1", while "a/b"
            // gives "a/b?pageId=p1".
            if (themeUrl.indexOf('?') > 0) {
                url = themeUrl + "&pageId=" + pageId;
            }
            else {
                url = themeUrl + "?pageId=" + pageId;
            }
        }
        return url;
    }

    /**
     * 认证成功后参数构造
     */
    @Override
    protected String afterSuccessLogin(AuthenticationToken token, ServletRequest request, ServletResponse response) {
        // Returns a relative page path with no leading slash, or an absolute authorize URL when
        // client_id is present.
        HttpServletRequest servletRequest = WebUtils.toHttp(request);

        IUserServiceInternal userService = (IUserServiceInternal) ContainerFactory.getContainInfo().getComponent(
                IUserService.class);
        IFrameUiService frameUiService = (IFrameUiService) ContainerFactory.getContainInfo().getComponent(
                IFrameUiService.class);
        String back = "";
        String clientId = WebUtil.getParameter(servletRequest, "client_id");
        // With client_id present, back is filled here and the whole block below is skipped.
        if (StringUtil.isNotBlank(clientId)) {
            // 如果存在client_id参数则优先授权
            String uri = SSOWebUtils.getRequestCompleteUrl(servletRequest, "/rest/oauth2/authorize", false, true, "isCommondto");
            // The context path is cut off, because getRequestURIPrefix is prepended next.
            if (uri.indexOf(servletRequest.getContextPath()) >= 0) {
                uri = uri.substring(servletRequest.getContextPath().length());
            }
            back = SSOWebUtils.getRequestURIPrefix(servletRequest) + uri;
        }

        Identity identity = (Identity) token;
        if (StringUtil.isBlank(back)) {
            UserSession session = UserSession.getInstance();

            String page = "";
            // 登录类型
            LoginInternalInterface login = ContextBeanFactory.getInstance().getLoginInternalInterface(
                    identity.getName());
            // A login-type hook may choose the page; inside an Ejs container the hook is not
            // called.
            if (login != null && !SSOWebUtils.isEjsContainer(servletRequest)) {
                page = login.postBuild(identity, request, response);
                back = page;
            }

            // If no user matches the session's login id, back keeps whatever the hook returned, or
            // "".
            FrameUser user = userService.getUserByUserField("loginId", session.getLoginID());

            // The saved-request and theme lookups run only when the hook chose no page.
            if (StringUtil.isBlank(page) && user != null) {
                userService.clearPwdEditStatus(user.getLoginId());
                // The saved request is cleared as it is read, so it is used for a single login
                // only.
                SavedRequest saveRequest = WebUtils.getAndClearSavedRequest(request);
                if (saveRequest != null) {
                    // For example, URI "/ctx/frame/main" with context "/ctx" and query "a=1" gives
                    // "frame/main?a=1".
                    page = saveRequest.getRequestURI().replace(servletRequest.getContextPath(), "");
                    if (page.startsWith("/") || page.startsWith("\\")) {
                        page = page.substring(1);
                    }
                    if (saveRequest.getQueryString() != null) {
                        page += "?" + saveRequest.getQueryString();
                    }
                }
                else {
                    // This default page is kept only when no theme, framepage URL or SUCCESS_URL
                    // is found.
                    page = "frame/fui/pages/themes/grace/grace";
                    String userUiPageId = session.getFrameUserConfigValue("userUiPageId");
                    String themeUrl = "";
                    // 如果用户已经指定个人界面配置，加载配置的该个人界面
                    if (StringUtil.isNotBlank(userUiPageId)) {
                        themeUrl = getTargetThemeUrl(frameUiService.getThemeUrlByPageId(userUiPageId), userUiPageId);
                    }
                    else {
                        // 获取第一个有权限的个人界面配置
                        FrameUi ui = frameUiService.getFirstFrameUiHasRight(session.getUserGuid(),
                                session.getUserRoles(), session.getOuGuid());
                        if (ui != null) {
                            themeUrl = getTargetThemeUrl(ui.getThemeUrl(), ui.getPageId());
                        }
                    }
                    // Fallback order when no theme is found: ui_framepage_url first, then
                    // SUCCESS_URL plus the page suffix.
                    if (StringUtil.isBlank(themeUrl)) {
                        // 判断框架首页是否配置
                        String framePageUrl = ConfigUtil.getFrameConfigPropertiesPrior("ui_framepage_url");
                        if (StringUtil.isNotBlank(framePageUrl)) {
                            page = framePageUrl;
                        }
                        else {
                            if (StringUtil.isNotBlank(SSOConfigEnvironment.SUCCESS_URL)) {
                                page = SSOConfigEnvironment.SUCCESS_URL + ConfigUtil.getPageSuffix();
                            }
                        }
                    }
                    else {
                        page = themeUrl;
                    }
                }
            }
            // 默认密码强制修改或密码过期时跳转到密码修改页面
            if (user != null) {
                String password = user.getPassword();
                // Every condition must hold for the forced change: the user has a password, the
                // config flag is "1", the session is flagged, the password still equals the
                // configured default, and the request is outside an Ejs container.
                if (StringUtil.isNotBlank(password) && "1".equals(ConfigUtil.getFrameConfigPropertiesPrior("usermanage_user_password_forcechange"))
                        && session.isPwdModify()
                        && userService.checkPassword(user.getLoginId(),
                        ConfigUtil.getFrameConfigPropertiesPrior("usermanage_user_password_defaultvalue"))
                        && !SSOWebUtils.isEjsContainer(servletRequest)) {
                    if (page.startsWith("frame/pages/basic/personalset/passwordmodify/pwdsetting")) {
                        back = page;
                    }
                    else {
                        // '?' is turned into '&' so the original query stays in the single uri
                        // parameter. For example, "a/b?x=1" gives
                        // "...pwdsetting<suffix>?neededit=1&reason=force&uri=a/b&x=1".
                        String rpage = page.replace("?", "&");
                        back = "frame/pages/basic/personalset/passwordmodify/pwdsetting" + ConfigUtil.getPageSuffix()
                                + "?neededit=1&reason=force&uri=" + rpage;
                    }
                }
                else {
                    String validPasswordDays = ConfigUtil
                            .getFrameConfigPropertiesPrior("usermanage_user_password_validdays");
                    // A blank or "0" setting turns off expiry; any other value must be numeric, or
                    // Integer.valueOf throws.
                    if (StringUtil.isNotBlank(validPasswordDays) && !"0".equals(validPasswordDays)) {
                        Integer validDays = Integer.valueOf(validPasswordDays);
                        // With validdays "90", a password last changed 100 days ago (100 > 90) is
                        // sent to the change page; at exactly 90 days it is not.
                        if (EpointDateUtil.getIntervalDays(user.getUpdatePwd(), new Date()) > validDays.intValue()) {
                            if (page.startsWith("frame/pages/basic/personalset/passwordmodify/pwdsetting")) {
                                back = page;
                            }
                            else {
                                String rpage = page.replace("?", "&");
                                back = "frame/pages/basic/personalset/passwordmodify/pwdsetting"
                                        + ConfigUtil.getPageSuffix() + "?neededit=1&reason=valid&uri=" + rpage;
                            }
                        }
                        else {
                            back = page;
                        }
                    }
                    else {
                        back = page;
                    }
                }
                // 优先使用service参数指定的地址，并进行地址映射
                String targetUrl = identity.getExtvalue().get("service");
                // The service parameter overrides every choice above, including the
                // password-change page, but only when isLocalPath accepts it.
                if (StringUtil.isNotBlank(targetUrl) && isLocalPath(targetUrl)) {
                    back = targetUrl;
                }
                back = ConfigUtil.urlMapping(back);
                // 去除路径前{/|\}为相对路径
                while (back.startsWith("/") || back.startsWith("\\")) {
                    // Leading slashes are stripped after URL mapping, for example "/frame/x"
                    // becomes "frame/x", so the caller can add exactly one.
                    back = back.substring(1);
                }
            }
        }

        // back is "" when there is no client_id, the hook chose nothing and no user was found.
        return back;
    }

}
