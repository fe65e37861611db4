/*
 * Redirects an authenticated user to the privacy agreement page when the privacy switch is on and
 * the user has not agreed to the current published privacy text. A static block creates at most
 * one custom IPrivacySelector found by class scanning. defense asks it for a privacy type first,
 * then falls back to the default type and finally to the unclassified published version. The
 * chosen privacy row guid goes into the session, and an existing agreement by the user for it
 * suppresses the redirect. Otherwise defense redirects to the agreement page, passing the original
 * page or the home page from getHomePageUrl as uri, and returns "true"; all other paths return an
 * empty string.
 */
package com.quaralia.basic.controller.authorize;

import com.quaralia.authenticator.asutils.SSOWebUtils;
import com.quaralia.authenticator.identity.Authenticator;
import com.quaralia.basic.authentication.LoginAction;
import com.quaralia.basic.authentication.UserSession;
import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.controller.sysconf.personalset.MyPasswordModifyAction;
import com.quaralia.core.annotation.scan.Authorize;
import com.quaralia.core.annotation.scan.PrivacySelectorOutClass;
import com.quaralia.core.dto.Phase;
import com.quaralia.core.dto.RequestContext;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.log.LogUtil;
import com.quaralia.core.utils.reflect.ReflectUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.core.utils.web.SpringScan;
import com.quaralia.core.utils.web.WebUtil;
import com.quaralia.frame.service.metadata.systemparameters.api.IConfigService;
import com.quaralia.frame.service.organ.privacy.api.IPrivacyService;
import com.quaralia.frame.service.organ.privacy.api.IPrivacyTypeService;
import com.quaralia.frame.service.organ.privacy.entity.FramePrivacy;
import com.quaralia.frame.service.organ.privacy.entity.FramePrivacyAgree;
import com.quaralia.frame.service.organ.privacy.entity.FramePrivacyType;
import com.quaralia.frame.service.ui.api.IFrameUiService;
import com.quaralia.frame.service.ui.entity.FrameUi;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;

@Authorize
public class PrivacyAgreeDefense implements IAuthorize {

    /**
     * 获取log日志
     */
    public static transient Logger log = LogUtil.getSLF4JLog(PrivacyAgreeDefense.class);
    /**
     * Requests whose pageUrl contains this path are not intercepted, so the agreement page does
     * not redirect to itself; the same path is the redirect target.
     */
    private static final String AGREE_PROVACY_URL = "framemanager/orga/orga/privacy/frameprivacyagree";
    /**
     * Holds the selector created in the static block, or null when no annotated class is found; it
     * is shared by all instances.
     */
    private static IPrivacySelector objByClassName = null;
    static {
        // Only the first scanned class is used; having more than one is logged as an error but not
        // rejected, and which one wins depends on the order the scan returns.
        List<String> cacheCls = SpringScan.getFitCls(PrivacySelectorOutClass.class);
        if (cacheCls != null && !cacheCls.isEmpty()) {
            String privacySelectorOutClass = String.valueOf(cacheCls.get(0));
            if (cacheCls.size() > 1) {
                log.error("隐私条款个性化接口只能配置一个！！生效的为：" + privacySelectorOutClass);
            }
            if (StringUtil.isNotBlank(privacySelectorOutClass)) {
                // The class is created reflectively and cast to IPrivacySelector, so an annotated
                // class that does not implement it makes class initialization fail.
                objByClassName = (IPrivacySelector) ReflectUtil.getObjByClassName(privacySelectorOutClass);
            }
        }
    }

    @Override
    public String defense(RequestContext requestContext, UserSession userSession, Object action, String pageUrl) {
        String rtnValue = "";//返回判断结果，true表示已跳转到隐私授权页面
        String rowGuid = "";
        boolean isshow = true;//默认都会显示隐私授权页面
        // Nothing is checked unless the privacy switch is on and the request is authenticated;
        // otherwise the empty string is returned.
        if (ConfigUtil.isOpenPrivacy()) {//隐私开关开启
            if (Authenticator.isAuthenticated(requestContext.getReq())) {
                if (log.isDebugEnabled()) {
                    log.debug("隐私条款开关已开启");
                }
                //如果是移动端打开pc页面，不做拦截
                if (SSOWebUtils.isEjsContainer(requestContext.getReq())) {
                    log.debug("移动端打开pc端页面，不需要隐私拦截");
                }
                else if ((StringUtil.isBlank(pageUrl) && !(action instanceof MyPasswordModifyAction)
                        && !(action instanceof LoginAction))
                        || (StringUtil.isNotBlank(pageUrl)
                                && !pageUrl.contains(PrivacyAgreeDefense.AGREE_PROVACY_URL))) {//不是请求隐私同意界面才会真正判断是否需要跳转
                    // Interception applies to a pageUrl that does not contain the agreement path,
                    // or to a request with no pageUrl whose action is neither a password-change
                    // nor a login action.
                    if (log.isDebugEnabled()) {
                        log.debug("进入隐私条款是否展示逻辑判断中");
                    }
                    IPrivacyTypeService privacyTypeService = (IPrivacyTypeService) ContainerFactory.getContainInfo()
                            .getComponent(IPrivacyTypeService.class);
                    IPrivacyService privacyService = (IPrivacyService) ContainerFactory.getContainInfo()
                            .getComponent(IPrivacyService.class);
                    FramePrivacy privacy = null;
                    //判断是否有自定义的隐私类型
                    if (StringUtil.isNotBlank(objByClassName)) {
                        // The selector gets the request context and user session and may return a
                        // blank type, in which case lookup moves on to the default type.
                        String privacyTypeCustom = objByClassName.getPrivacySelector(requestContext, userSession);
                        if (StringUtil.isNotBlank(privacyTypeCustom)) {
                            privacy = privacyService.getPublicPrivacy(privacyTypeCustom);
                        }
                        if (log.isDebugEnabled()) {
                            log.debug("个性化隐私类型为：" + privacyTypeCustom);
                        }
                    }
                    //有自定义的隐私类型，但是未能获取到隐私，则通过默认隐私重新获取（采用默认版本的隐私内容）
                    if (privacy == null) {
                        FramePrivacyType defaultprivacy = privacyTypeService.getdefaultPrivacy();
                        if (defaultprivacy != null && StringUtil.isNotBlank(defaultprivacy.getPrivacyType())) {
                            privacy = privacyService.getPublicPrivacy(defaultprivacy.getPrivacyType());
                        }
                        if (log.isDebugEnabled()) {
                            log.debug("默认的隐私类型为：" + defaultprivacy);
                        }
                    }
                    //当前没有获取到有分类的隐私内容，则通过without default来补偿（都采用无分类版本的隐私内容）
                    if (privacy == null) {
                        privacy = privacyService.getPublicPrivacy();
                        if (log.isDebugEnabled()) {
                            log.debug("查询出无分类下的已发布的版本");
                        }
                    }
                    if (privacy != null) {
                        rowGuid = privacy.getRowGuid();//获取隐私内容
                        HttpSession session = ContainerFactory.getContainInfo().getCurrentRequest().getSession();
                        // The row guid is stored in the session attribute privacyrowguid before
                        // the agreement check, so it is set even when no redirect follows;
                        // changeSession then receives the updated session.
                        session.setAttribute("privacyrowguid", rowGuid);
                        WebUtil.changeSession(session);
                        // Only an agreement found for this row guid and the current user's guid
                        // suppresses the page.
                        FramePrivacyAgree agree = privacyService.getUsedPrivacyAgreeByGuid(rowGuid,
                                userSession.getUserGuid());
                        if (agree != null) {
                            isshow = false;
                            if (log.isDebugEnabled()) {
                                log.debug("已被授权过，不展示隐私确认页面");
                            }
                        }
                    }
                    else {
                        isshow = false;
                        if (log.isDebugEnabled()) {
                            log.debug("所有版本都没有被查处，不展示隐私确认页面");
                        }
                    }
                    if (isshow) {
                        String uri = "";
                        //需要进行授权
                        try {
                            if (StringUtil.isNotBlank(pageUrl)) {
                                // The target page is URL-encoded as UTF-8 so it can travel as the
                                // uri query parameter.
                                uri = URLEncoder.encode(pageUrl, "UTF-8");
                            }
                        }
                        catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        // action is cast to BaseController to reach the config service, so this
                        // path expects a controller action.
                        IConfigService configService = ((BaseController) action).getConfigService();
                        if (StringUtil.isBlank(uri)) {
                            //传递系统首页地址参数
                            try {
                                // Without a pageUrl the user is sent to the home page after
                                // agreeing.
                                uri = URLEncoder.encode(getHomePageUrl(configService, userSession), "UTF-8");
                            }
                            catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                        // Example: rowGuid r1 and uri a%2Fb give the agreement page URL plus the
                        // page suffix and ?neededit=1&reason=force&rowguid=r1&uri=a%2Fb.
                        String finallUrl = WebUtil.getRequestCompleteUrl(requestContext.getReq(), AGREE_PROVACY_URL)
                                + ConfigUtil.getPageSuffix() + "?neededit=1&reason=force&rowguid=" + rowGuid + "&uri="
                                + uri;
                        BaseController.redirect(finallUrl, requestContext);
                        // The "true" result tells the caller that a redirect was issued.
                        rtnValue = "true";
                    }
                }
            }
        }
        return rtnValue;
    }

    /**
     * 获取首页地址，然后跳转到真实框架首页
     * 
     * @param configService
     * @param session
     * @return
     */
    private String getHomePageUrl(IConfigService configService, UserSession session) {
        // The home page is the page id saved in the user's config, else the first UI the user has
        // rights to by guid, roles and ou guid, else the fixed default page whenever the chosen
        // theme URL is blank.
        String uri = "";
        IFrameUiService frameUiService = (IFrameUiService) ContainerFactory.getContainInfo()
                .getComponent(IFrameUiService.class);
        // 默认页面地址
        String defaultPage = "frame/fui/pages/themes/grace/grace";
        // 根据该用户的配置，获取首页配置ID
        String userUiPageId = session.getFrameUserConfigValue("userUiPageId");
        String themeUrl = "";
        // A saved page id whose theme URL is blank goes straight to the default page rather than
        // to the first permitted UI.
        if (StringUtil.isNotBlank(userUiPageId)) {
            themeUrl = getTargetThemeUrl(frameUiService.getThemeUrlByPageId(userUiPageId), userUiPageId);
        }
        else {
            // 获取当前用户有权限的第一个页面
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
     * Appends pageId as a query parameter, with "&" when themeUrl has a '?' after its first
     * character and "?" otherwise: "a/b?x=1" with page "p" gives "a/b?x=1&pageId=p", "a/b" gives
     * "a/b?pageId=p", and a blank themeUrl gives an empty string.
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
        return Phase.RESTOREVIEW_AFTER;
    }

}
