/*
 * Redirects a logged-in user to the password-setting page when forced change is on and the
 * password still equals the configured default, or when the password is older than the configured
 * number of valid days. defense skips the password page, the part-time switch page,
 * password-modify or login actions with no page, and EJS container requests. It then reads
 * settings through the action's config service and the user service. On a redirect, the requested
 * page (or the home page from getHomePageUrl and getTargetThemeUrl) travels URL-encoded in the uri
 * parameter, and "true" is returned; otherwise the result is empty.
 */
package com.quaralia.basic.controller.authorize;

import com.quaralia.authenticator.asutils.SSOWebUtils;
import com.quaralia.basic.authentication.LoginAction;
import com.quaralia.basic.authentication.UserSession;
import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.controller.sysconf.personalset.MyPasswordModifyAction;
import com.quaralia.core.annotation.scan.Authorize;
import com.quaralia.core.dto.Phase;
import com.quaralia.core.dto.RequestContext;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.core.utils.web.WebUtil;
import com.quaralia.frame.service.metadata.systemparameters.api.IConfigService;
import com.quaralia.frame.service.organ.user.api.IUserServiceInternal;
import com.quaralia.frame.service.organ.user.entity.FrameUser;
import com.quaralia.frame.service.ui.api.IFrameUiService;
import com.quaralia.frame.service.ui.entity.FrameUi;

import java.net.URLEncoder;
import java.util.Date;

/**
 * @description 强制修改密码安全切面
 */
@Authorize
public class ForceChangePasswordDefense implements IAuthorize {

    /** 修改密码页面路径 **/
    private static final String DEFAULT_PASSWORD_URL = "frame/pages/basic/personalset/passwordmodify/pwdsetting";
    private static final String SWITCH_PARTTIME_URL = "frame/pages/login/switchparttime";

    @Override
    public String defense(RequestContext requestContext, UserSession userSession, Object action, String pageUrl) {

        String rtnValue = "";
        IUserServiceInternal userService = ContainerFactory.getContainInfo().getComponent(IUserServiceInternal.class);
        // 修改密码页、兼职切换页、修改密码及登录操作不拦截，EJS容器内也不拦截
        if (((StringUtil.isBlank(pageUrl) && !(action instanceof MyPasswordModifyAction)
                && !(action instanceof LoginAction))
                || (StringUtil.isNotBlank(pageUrl) && !pageUrl.contains(DEFAULT_PASSWORD_URL)
                        && !pageUrl.contains(SWITCH_PARTTIME_URL)))
                && !SSOWebUtils.isEjsContainer(requestContext.getReq())) {
            // Everything below runs in one try: a non-BaseController action (ClassCastException),
            // a non-numeric valid-days setting (NumberFormatException) or a null user record all
            // end in the catch block, before any redirect.
            try {
                IConfigService configService = ((BaseController) action).getConfigService();
                // Forced change applies only when the setting is exactly "1"; any other or missing
                // value turns the default-password check off.
                boolean forceChangePassword = "1".equals(
                        configService.getFrameConfigPropertiesPrior("usermanage_user_password_forcechange"));
                String loginid = "";
                boolean isPwdModify = false;
                loginid = userSession.getLoginID();
                isPwdModify = userSession.isPwdModify();
                // Both checks run only for a session with a login ID whose isPwdModify flag is
                // true; other sessions are never redirected.
                if (StringUtil.isNotBlank(loginid) && isPwdModify) {
                    boolean needToPwd = false;

                    // The default-password comparison happens only when forced change is on; when
                    // it is off or the password differs, the age check is used instead.
                    if (forceChangePassword
                            && userService.checkPassword(loginid, configService.getFrameConfigPropertiesPrior(
                                    "usermanage_user_password_defaultvalue"))) {
                        needToPwd = true;
                    }
                    else {
                        FrameUser user = userService.getUserByUserField("loginId", loginid);
                        String validPasswordDays = configService
                                .getFrameConfigPropertiesPrior("usermanage_user_password_validdays");
                        // A blank or "0" setting disables expiry. Example: with "90", a password
                        // last updated 91 days ago gives 91 > 90 and forces the change, while
                        // exactly 90 days does not.
                        if (StringUtil.isNotBlank(validPasswordDays) && !"0".equals(validPasswordDays)) {
                            Integer validDays = Integer.valueOf(validPasswordDays);
                            if (EpointDateUtil.getIntervalDays(user.getDate("updatepwd"), new Date()) > validDays) {
                                needToPwd = true;
                            }
                        }
                    }
                    if (needToPwd) {
                        // The requested page is URL-encoded so its own query string stays inside
                        // the uri parameter. A request with no page falls back to the home page,
                        // which is encoded the same way.
                        String uri = StringUtil.isBlank(pageUrl) ? "" : URLEncoder.encode(pageUrl, "UTF-8");
                        if (StringUtil.isBlank(uri)) {
                            uri = URLEncoder.encode(getHomePageUrl(configService, userSession), "UTF-8");
                        }
                        // The target is the absolute URL of the password page plus the configured
                        // page suffix; neededit=1 and reason=force are fixed flags, and uri holds
                        // the page to return to.
                        String finallUrl = WebUtil.getRequestCompleteUrl(requestContext.getReq(),
                                DEFAULT_PASSWORD_URL) + ConfigUtil.getPageSuffix() + "?neededit=1&reason=force&uri="
                                + uri;
                        BaseController.redirect(finallUrl, requestContext);
                        rtnValue = "true";
                    }
                }

            }
            catch (Exception e) {
                // The exception is only printed; rtnValue keeps its last value, normally empty.
                e.printStackTrace();
            }
        }
        return rtnValue;
    }

    /**
     * 获取首页URL
     */
    private String getHomePageUrl(IConfigService configService, UserSession session) {
        String uri = "";

        final IFrameUiService frameUiService = ContainerFactory.getContainInfo().getComponent(IFrameUiService.class);
        String defaultPage = "frame/fui/pages/themes/grace/grace";
        // A page ID stored in the user's frame config takes priority; without one, the first UI
        // that the user, their roles and their organisation unit have rights to is used.
        String userUiPageId = session.getFrameUserConfigValue("userUiPageId");
        String themeUrl = "";
        if (StringUtil.isNotBlank(userUiPageId)) {
            themeUrl = getTargetThemeUrl(frameUiService.getThemeUrlByPageId(userUiPageId), userUiPageId);
        }
        else {
            FrameUi ui = frameUiService.getFirstFrameUiHasRight(session.getUserGuid(), session.getUserRoles(),
                    session.getOuGuid());
            if (ui != null) {
                themeUrl = getTargetThemeUrl(ui.getThemeUrl(), ui.getPageId());
            }
        }

        if (StringUtil.isBlank(themeUrl)) {
            uri = defaultPage;
        }
        else {
            uri = themeUrl;
        }
        return uri;
    }

    /**
     * Appends the page ID as a query parameter, choosing the separator by whether a '?' appears
     * after the first character. Example: "a/b?x=1" with "p1" gives "a/b?x=1&pageId=p1", while
     * "a/b" gives "a/b?pageId=p1"; a blank theme URL gives "", so the caller falls back to the
     * default page.
     */
    private String getTargetThemeUrl(String themeUrl, String pageId) {
        String url = "";
        if (StringUtil.isNotBlank(themeUrl)) {
            if (themeUrl.indexOf('?') > 0) {
                url = themeUrl + "&pageId=" + pageId;
            }
            else {
                url = themeUrl + "?pageId=" + pageId;
            }
        }
        return url;
    }

    @Override
    public Phase getPhase() {
        // RESTOREVIEW_AFTER is the single phase the inherited getPhases reports for this defense.
        return Phase.RESTOREVIEW_AFTER;
    }

}
