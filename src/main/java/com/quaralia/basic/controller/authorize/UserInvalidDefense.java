/*
 * Logs out an authenticated user who no longer exists or is disabled, and returns an error text
 * for the front end. The user is first looked up by login ID in the frame user service. If absent,
 * a workflow organization service is asked instead, named by the workflow_organ_service setting or
 * the first class found with WorkFlowOrgan. A hit there becomes a FrameUser carrying only its
 * enabled flag. A missing user gives E100025, and an enabled flag other than 1 gives E100026.
 * Either result logs the session out and, when verification is not local, redirects to the SSO
 * logout address.
 */
package com.quaralia.basic.controller.authorize;

import com.quaralia.authenticator.asutils.SSOConfigEnvironment;
import com.quaralia.authenticator.asutils.SSOWebUtils;
import com.quaralia.authenticator.concurrent.VerificationType;
import com.quaralia.authenticator.factory.ContextBeanFactory;
import com.quaralia.authenticator.identity.Authenticator;
import com.quaralia.authenticator.params.OAuth2ParamsHandler;
import com.quaralia.basic.authentication.UserSession;
import com.quaralia.core.annotation.scan.Authorize;
import com.quaralia.core.annotation.scan.WorkFlowOrgan;
import com.quaralia.core.dto.Phase;
import com.quaralia.core.dto.RequestContext;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.reflect.ReflectUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.core.utils.web.SpringScan;
import com.quaralia.core.utils.web.WebUtil;
import com.quaralia.frame.service.organ.user.api.IUserService;
import com.quaralia.frame.service.organ.user.entity.FrameUser;
import com.quaralia.workflow.service.common.entity.organization.WorkflowUser;
import com.quaralia.workflow.service.organ.api.IWFOrganAPI9;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.web.util.WebUtils;

/**
 * 用户无效（用户被删除或者被禁用登陆）防单8发生时直接logout，也需要返回错误信息到前台阻止等待请求
 */
@Authorize
public class UserInvalidDefense implements IAuthorize
{

    @Override
    public String defense(RequestContext requestContext, UserSession userSession, Object action, String pageUrl) {
        // Stays null for a valid or unauthenticated user. A rejected user gets the form
        // message;code.
        String result = null;
        if (Authenticator.isAuthenticated() && StringUtil.isNotBlank(Authenticator.getCurrentIdentity())) {
            IUserService userService = (IUserService) ContainerFactory.getContainInfo().getComponent(IUserService.class);
            FrameUser user = userService.getUserByUserField("loginid", Authenticator.getCurrentIdentity());
            if (user == null) {
                String config = ConfigUtil.getFrameConfigPropertiesPrior("workflow_organ_service");
                // A configured class name takes precedence over scanning. With neither, the
                // workflow lookup is skipped and the user counts as deleted.
                if (StringUtil.isBlank(config)) {
                    List<String> clses = SpringScan.getFitCls(WorkFlowOrgan.class);
                    if (clses != null && !clses.isEmpty()) {
                        config = clses.get(0);
                    }
                }
                if (StringUtil.isNotBlank(config)) {
                    IWFOrganAPI9 organApi = (IWFOrganAPI9) ReflectUtil.getObjByClassName(config);
                    WorkflowUser workflowUser = null;
                    // Prefers the session's user GUID over the login ID when it has one.
                    // userSession is dereferenced here, so this path expects a session.
                    if (StringUtil.isNotBlank(userSession.getUserGuid())) {
                        workflowUser = organApi.getUserByUserGuid(userSession.getUserGuid());
                    }
                    else {
                        workflowUser = organApi.getUserByUserField("loginid",
                                Authenticator.getCurrentIdentity());
                    }
                    // A workflow user without a GUID counts as not found. One whose enabled flag
                    // is null yields a FrameUser with a null flag, which later passes as enabled.
                    if (workflowUser != null && StringUtil.isNotBlank(workflowUser.getUserGuid())) {
                        user = new FrameUser();
                        if (workflowUser.getIsEnabled() != null) {
                            user.setIsEnabled(workflowUser.getIsEnabled());
                        }
                    }
                }

            }
            if (user == null) {
                result = "当前用户已被删除，禁止访问。（如果是修改了当前用户的登录名，请重新登录）;E100025";
            }
            else if (user.getIsEnabled() != null && user.getIsEnabled().intValue() != 1) {
                result = "当前用户已被禁用，禁止访问;E100026";
            }
            if (StringUtil.isNotBlank(result)) {
                if (result != null) {
                    // The local session is ended for every rejected user. The SSO redirect below
                    // is added only when verification is not local.
                    Authenticator.logout();
                    if (SSOConfigEnvironment.VERIFICATION_TYPE != VerificationType.LOCAL) {
                        try {
                            String redirectUrl = SSOConfigEnvironment.LOGOUT_URL;
                            HttpServletRequest servletRequest = requestContext.getReq();
                            // A logout URL that begins with the web context gets a /@ prefix
                            // before completion, and the /@ is removed afterwards. Other URLs are
                            // completed directly.
                            if(redirectUrl.startsWith("/" + ClassPathUtil.getWebContext()) || redirectUrl.startsWith(ClassPathUtil.getWebContext())) {
                                redirectUrl = "/@" + redirectUrl;
                                redirectUrl = SSOWebUtils.getRequestCompleteUrl(servletRequest, redirectUrl);
                                redirectUrl = redirectUrl.replace("/@", "");
                            } else {
                                redirectUrl = SSOWebUtils.getRequestCompleteUrl(servletRequest,redirectUrl);
                            }
                            OAuth2ParamsHandler paramsHandler = ContextBeanFactory.getInstance().getSSOParamsHandler();
                            // The Ajax check reads the request held by Authenticator, while the
                            // redirect uses the context's request. The logout parameters join the
                            // completed redirect URL, a comma and the client ID.
                            if (!WebUtil.isAjax((HttpServletRequest) Authenticator.getRequest())) {
                                WebUtils.issueRedirect(servletRequest, requestContext.getRes(), paramsHandler
                                        .buildLogoutParams(
                                                SSOWebUtils.getRequestCompleteUrl(servletRequest,
                                                        redirectUrl)
                                                        + "," + SSOConfigEnvironment.CLIENT_ID,
                                                paramsHandler.resolveLogoutPath(servletRequest))
                                        .getLocationUri());

                            }
                            else {
                                SSOWebUtils.redirectWithAjax(
                                        paramsHandler
                                                .buildLogoutParams(
                                                        SSOWebUtils.getRequestCompleteUrl(servletRequest,
                                                                redirectUrl)
                                                                + "," + SSOConfigEnvironment.CLIENT_ID,
                                                        paramsHandler.resolveLogoutPath(servletRequest))
                                                .getLocationUri(),
                                        requestContext.getRes(), false);
                            }
                        }
                        catch (Exception e) {
                            // Redirect failures are only printed, and the error text is still
                            // returned after the logout.
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public Phase getPhase() {
        return Phase.RESTOREVIEW_AFTER;
    }

}
