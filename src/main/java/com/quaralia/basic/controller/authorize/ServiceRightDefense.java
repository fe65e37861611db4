/*
 * Decides whether the current user may reach a controller class annotated with RestController and
 * then the command method requested on it. defense builds a trace buffer, reads the isSub request
 * parameter and hands everything to serviceRightDefense. serviceRightDefense runs its checks in a
 * fixed order: the configured custom authorizer first (any non-blank answer throws), then the
 * configured exemptions (which return "true" early), then a service record chosen by
 * getCurrentService. That record grants access through a pageLoad method right or a linked module
 * right, then checks a right on the command itself. Without a record it recurses into the class
 * named by RightRelation, or into a RightAuthTo component, sharing the same trace buffer.
 */
package com.quaralia.basic.controller.authorize;

import com.quaralia.authenticator.identity.Authenticator;
import com.quaralia.basic.authentication.UserSession;
import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.controller.RightAuthTo;
import com.quaralia.basic.controller.RightRelation;
import com.quaralia.basic.controller.SecurityDefenseLogCode;
import com.quaralia.core.annotation.scan.Authorize;
import com.quaralia.core.dto.Phase;
import com.quaralia.core.dto.RequestContext;
import com.quaralia.core.exception.enums.SecurityDefenseCodeEnum;
import com.quaralia.core.exception.security.SecurityInterceptException;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.reflect.ReflectUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.core.utils.web.WebUtil;
import com.quaralia.frame.service.ui.frameservcie.api.IServiceServiceInternal;
import com.quaralia.frame.service.ui.frameservcie.entity.FrameService;
import com.quaralia.frame.service.ui.uiset.module.api.IModuleServiceInternal;
import com.quaralia.frame.spring.util.SpringContextUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.bind.annotation.RestController;

/**
 * 基于RestController规范的权限校验，应用于Application级别的校验和Service级别的校验<br/>
 * 在权限校验过程中，存在递归调用。
 */
@Authorize
public class ServiceRightDefense implements IAuthorize
{

    @Override
    public String defense(RequestContext requestContext, UserSession userSession, Object action, String pageUrl)
    {
        StringBuffer defenseMsgBuilder = new StringBuffer(200);

        // The trace buffer starts with a header naming the user and page; every later check
        // appends its reason, so a rejection message explains the whole chain of decisions.
        defenseMsgBuilder.append(new StringBuilder("\r\n=====用户").append(userSession.getDisplayName()).append("(")
                .append(userSession.getLoginID()).append(")").append("访问页面").append(pageUrl).append("进行权限校验=====")
                .append("\r\n").toString());

        // 获取参数，后面匹配service记录时作为参数使用
        BaseController controller = (BaseController) action;

        // isSub is passed on to getCurrentService, where it decides which of several service
        // records with the same name applies.
        String isSub = controller.getRequestParameter("isSub");
        if ("undefined".equals(isSub))
        {
            // A literal "undefined" sent by the client is turned into blank, so getCurrentService
            // treats it as if no isSub had been sent.
            isSub = "";
        }

        IModuleServiceInternal moduleService = controller.getModuleService();
        IServiceServiceInternal serviceService = controller.getServiceService();

        // The outermost call passes the real command and isPrintMsg true; the recursive calls pass
        // a null command and false, so only this level writes the error log.
        return serviceRightDefense(action.getClass(), requestContext.getCmd(), requestContext, userSession, moduleService,
                serviceService, controller, isSub, true, defenseMsgBuilder);

    }

    @Override
    public Phase getPhase()
    {
        // The phase is a constant, so this check runs at the same point for every request.
        return Phase.RESTOREVIEW_AFTER;
    }

    /**
     * 特殊自定义权限,在普通权限拦截器之前
     * 
     * @param cmd
     *            请求路径
     * @param serviceName
     * @param requestContext
     * @return
     */
    protected String customAuthorize(String cmd, String serviceName, RequestContext requestContext)
    {
        // Stays null when no custom class is configured, and the caller then goes on to the normal
        // checks.
        String result = null;
        // 自定义的权限对象，为空情况下，不做处理;如果不为空，认定为自定义了自己的权限规则，则按照此自定义权限校验规则执行。自定义的写入类名，必须带包路径
        String customActionAuthorize = ConfigUtil.getConfigValue("customActionAuthorize");
        // Any non-blank return from the custom class is taken by serviceRightDefense as a
        // rejection message, not as a grant.
        if (StringUtil.isNotBlank(customActionAuthorize))
        {
            // The configured value must be a fully qualified class name; the instance is created
            // by reflection on every call and its authorize(String, String, RequestContext) method
            // is invoked.
            Object customAuthObj = ReflectUtil.getObjByClassName(customActionAuthorize);
            result = (String) ReflectUtil.invokeMethodWithObjHasParame(customAuthObj, "authorize",
                    new Object[] { cmd, serviceName, requestContext }, new Class[] { String.class, String.class,
                            RequestContext.class });
        }
        return result;
    }

    /**
     * 针对不需要授权的action做检查 1、是否在免授权允许范围内，若允许，返回拦截器成功；支持配置应用名，则此应用下所有请求均允许
     * 2、若不在免授权范围内，是否为已登录状态下，若已登录，是否匹配不需要授权登录即可访问的Action
     * 
     * @param serviceName
     * @param requestContext
     * @return true 代表免授权通过，null不处理，继续走正常流程
     */
    protected String checkConfigAuth(String serviceName, RequestContext requestContext)
    {
        // Returns only "true" or null: "true" means the request is exempt and the caller returns
        // at once, null means the normal checks continue.
        String result = null;
        // 先判断当前应用名在不在免授权允许范围内
        String webContext = ClassPathUtil.getWebContext();
        // The first check is on the whole web context, so listing the application name in
        // noNeedAuthActions exempts every controller in it.
        Boolean hasRight = ConfigUtil.getNoNeedAuthActions().contains(webContext);
        if (log.isDebugEnabled())
        {
            log.debug(SecurityDefenseLogCode.getInstance()
                    .format(new StringBuilder("======noNeedAuthActions中是否配置了应用名：").append(webContext).append("：")
                            .append(hasRight).append("========").toString()));
        }
        // 若应用名不在免授权列表内，则判断当前action在不在免授权允许范围内
        // 若不在免授权允许范围内，则判断是否已登录；若已登录，则判断该action是否配置为登录即可访问（不用进行后续权限校验）；
        // 若未登录，则进行后续权限验证
        if (!hasRight)
        {
            // The second check is on the single controller name. "loginaction" is exempt in any
            // letter case even when it is not listed, so a controller named LoginAction passes
            // before the user has logged in.
            hasRight = ConfigUtil.getNoNeedAuthActions().contains(serviceName)
                    || "loginaction".equalsIgnoreCase(serviceName);
            if (log.isDebugEnabled())
            {
                log.debug(SecurityDefenseLogCode.getInstance().format(new StringBuilder(
                        "======noNeedAuthActions中是否配置了此action:").append(hasRight).append("========").toString()));
            }
            if (!hasRight)
            {
                HttpServletRequest req = requestContext.getReq();
                // The third check happens only for a logged-in user; an anonymous request that
                // fails the first two checks returns null here and goes on to the database checks.
                boolean logined = Authenticator.isAuthenticated(req);
                if (log.isDebugEnabled())
                {
                    log.debug(SecurityDefenseLogCode.getInstance()
                            .format(new StringBuilder("======当前系统是否已登录:").append(logined).append("========").toString()));
                }
                if (logined)
                {
                    // openActions is consulted only after authentication, so a name listed there
                    // still needs a login, unlike a name in noNeedAuthActions.
                    hasRight = ConfigUtil.getOpenActions().contains(serviceName);
                    if (log.isDebugEnabled())
                    {
                        log.debug(SecurityDefenseLogCode.getInstance().format(new StringBuilder(
                                "======已登录状态下,openActions中是否配置了此action:").append(hasRight).append("========")
                                .toString()));
                    }
                }
            }
        }
        if (hasRight)
        {
            result = "true";
        }
        return result;
    }

    /**
     * 校验服务权限
     * 
     * @param cls
     *            当前校验的action类
     * @param cmd
     *            请求的方法
     * @param requestContext
     * @param userSession
     * @param moduleService
     * @param serviceService
     * @param controller
     * @param isSub
     * @param isPrintMsg
     *            未通过时是否输出错误日志
     * @param defenseMsgBuilder
     *            校验过程信息
     * @return
     */
    public String serviceRightDefense(Class<?> cls, String cmd, RequestContext requestContext,
            UserSession userSession, IModuleServiceInternal moduleService, IServiceServiceInternal serviceService,
            BaseController controller, String isSub, boolean isPrintMsg, StringBuffer defenseMsgBuilder)
    {
        // The method only ever returns null or "true"; every denial ends in a
        // SecurityInterceptException.
        String result = null;
        // 记录service表中是否找到了记录
        Boolean hasfsCount = false;
        // 记录是否经过了RightRelation关联校验
        Boolean hasrfsCount = false;

        String serviceName = "";
        // The service name comes only from the RestController value, so the class must carry that
        // annotation with a non-blank value.
        RestController rc = cls.getAnnotation(RestController.class);
        if (rc != null)
        {
            // 用restController的值作为serviceName
            serviceName = rc.value();
        }

        if (StringUtil.isBlank(serviceName))
        {
            // A class with no annotation, or with a blank value, is rejected outright rather than
            // treated as unrestricted.
            throw new SecurityInterceptException(SecurityDefenseCodeEnum.ESD100016,
                    SecurityDefenseLogCode.getInstance().getMsg("E100018", cls.getName()));
        }
        if (log.isDebugEnabled())
        {
            log.debug(SecurityDefenseLogCode.getInstance().format(
                    new StringBuilder("======当前请求的action组件名称:").append(serviceName).append("========").toString()));
        }

        // Recursive calls pass the caller's buffer so that all levels append to one trace; a null
        // buffer from an outside caller is replaced with a fresh one.
        if (defenseMsgBuilder == null)
        {
            defenseMsgBuilder = new StringBuffer(200);
        }

        // 自定义权限，在普通权限校验之前
        result = customAuthorize(cmd, serviceName, requestContext);
        // Here a non-blank result is a rejection reason from the custom authorizer, never a grant,
        // so it always throws.
        if (StringUtil.isNotBlank(result))
        {
            if (isPrintMsg)
            {
                defenseMsgBuilder
                        .append("自定义权限验证未通过,请查看配置文件配置的customActionAuthorize对应的校验逻辑排查问题!");
                log.error(SecurityDefenseLogCode.getInstance()
                        .format(new StringBuilder("=====").append(defenseMsgBuilder.toString()).append("=====")
                                .toString()));
            }
            // The custom result is split at the first occurrence of the marker only (limit 2). For
            // example, "x" + marker + "y" gives "x" appended to the detailed message and "y"
            // passed as the separate message argument of the exception.
            if (result.indexOf("_gtigepoint_") > -1)
            {
                String[] msgs = result.split("_gtigepoint_", 2);
                throw new SecurityInterceptException(SecurityDefenseCodeEnum.ESD100016,
                        SecurityDefenseLogCode.getInstance()
                                .getMsg("E100020",
                                        new StringBuilder(defenseMsgBuilder.toString()).append(msgs[0]).toString()),
                        msgs[1]);
            }
            else
            {
                throw new SecurityInterceptException(SecurityDefenseCodeEnum.ESD100016,
                        SecurityDefenseLogCode.getInstance()
                                .getMsg("E100020",
                                        new StringBuilder(defenseMsgBuilder.toString()).append(result).toString()));
            }
        }

        // 不需要授权的action，进行授权校验之前的配置检查
        result = checkConfigAuth(serviceName, requestContext);
        // An exempt request returns "true" here, which skips the database lookup and the final
        // check that could throw.
        if (StringUtil.isNotBlank(result))
        {
            return result;
        }

        if (log.isDebugEnabled())
        {
            log.debug(SecurityDefenseLogCode.getInstance().format("======开始进行正常的服务权限判断========"));
        }
        // 从数据库中获取service需要的相关信息进行鉴定
        FrameService fs = getCurrentService(serviceName, serviceService, controller, isSub);
        if (fs != null)
        {
            // Once a record is found, this flag makes the final check throw whenever the result is
            // not "true", even if it is still null.
            hasfsCount = true;

            String fsMsg = new StringBuilder("服务管理中找到了").append(serviceName).append("的配置记录：")
                    .append(JsonUtil.objectToJson(fs)).toString();
            defenseMsgBuilder.append(new StringBuilder(fsMsg).append("\r\n").toString());

            if (log.isDebugEnabled())
            {
                log.debug(SecurityDefenseLogCode.getInstance()
                        .format(new StringBuilder("======").append(fsMsg).append("========").toString()));
            }
            // 是否有权限标记
            Boolean hasServiceRight = false;

            // 判断此服务是否存在pageLoad方法，如果存在，则验证pageLoad方法，并将pageLoad的结果作为service的权限结果；否则，继续验证服务关联的模块
            boolean methodExist = serviceService.checkMethodExistByServiceGuid(fs.getServiceGuid(), "pageLoad");
            if (log.isDebugEnabled())
            {
                log.debug(SecurityDefenseLogCode.getInstance().format(new StringBuilder(
                        "======判断此权限记录中有没有单独配置pageLoad方法权限:").append(methodExist).append("========")
                        .toString()));
            }
            if (methodExist)
            {
                // Method-level rights are evaluated from the user's admin flags, organisation,
                // user GUID and role list against the named method of this service.
                hasServiceRight = serviceService.getServiceMethodHasRight(userSession.isAdmin(),
                        userSession.isOuAdmin(), userSession.getBaseOUGuid(), userSession.getOuGuid(),
                        userSession.getUserGuid(), userSession.getUserRoleList(), fs.getServiceGuid(), "pageLoad");
                if (!hasServiceRight)
                {
                    defenseMsgBuilder.append(new StringBuilder("服务").append(serviceName).append("(")
                            .append(fs.getServiceTag()).append(")").append("配置了pageLoad方法权限,此方法权限未校验通过，故拦截;请核对该方法的权限范围")
                            .append("\r\n").toString());
                }

                if (log.isDebugEnabled())
                {
                    log.debug(SecurityDefenseLogCode.getInstance().format(new StringBuilder(
                            "======存在pageLoad方法，认证pageLoad是否有权限,pageLoad方法权限即作为服务权限:")
                                    .append(hasServiceRight).append("========").toString()));
                }
            }
            else
            {
                if (log.isDebugEnabled())
                {
                    log.debug(SecurityDefenseLogCode.getInstance()
                            .format("======没有配置pageLoad方法权限,开始判断是否关联模块========"));
                }
                // 再判断是否有关联模块，有则以模块权限作为服务权限，无则认证不通过
                if (StringUtil.isNotBlank(fs.getModuleGuid()))
                {
                    // With no pageLoad record, the linked module's right for the same user
                    // attributes becomes the service right.
                    hasServiceRight = moduleService.checkModuleHasRight(userSession.isAdmin(),
                            userSession.isOuAdmin(), userSession.getBaseOUGuid(), userSession.getOuGuid(),
                            userSession.getUserGuid(), userSession.getUserRoleList(), fs.getModuleGuid());
                    if (!hasServiceRight)
                    {
                        defenseMsgBuilder.append(new StringBuilder("服务").append(serviceName).append("(")
                                .append(fs.getServiceTag()).append(")的关联模块(").append(fs.getModuleGuid())
                                .append(")的权限校验未通过，\r\n请检查当前人员是否拥有该模块权限 ，模块是否存在，或者关联到了错误的模块;另外配置了多个相同的地址的模块容易出问题，即使要配置一样的地址，")
                                .append("也请模块地址上带上不同的参数以作区分或者删掉多余的模块").append("\r\n").toString());
                    }
                    if (log.isDebugEnabled())
                    {
                        log.debug(SecurityDefenseLogCode.getInstance()
                                .format(new StringBuilder(
                                        "=======有关联模块，验证关联的模块权限结果hasServiceRight:").append(hasServiceRight)
                                                .append("=======").toString()));
                    }
                }
                else
                {
                    // In this branch hasServiceRight is still its initial false, so the message is
                    // always appended and the service is denied.
                    if (!hasServiceRight)
                    {
                        defenseMsgBuilder.append(new StringBuilder("服务").append(serviceName).append("(")
                                .append(fs.getServiceTag()).append(")").append("既未配置pageLoad方法权限也未关联模块权限，故认证不通过;")
                                .append("请为此action的权限记录增加一条pageLoad的方法权限记录，按实际情况进行权限范围设置").append("\r\n").toString());
                    }
                    if (log.isDebugEnabled())
                    {
                        log.debug(SecurityDefenseLogCode.getInstance()
                                .format(new StringBuilder("=======没有关联模块，此").append(serviceName)
                                        .append("没有权限=======").toString()));
                    }
                }
            }

            // 判断当前action的权限确认完成后，开始进行cmd方法权限校验
            if (hasServiceRight)
            {
                // cmd：方法路径
                if (!StringUtil.isBlank(cmd) && !"page_Load".equalsIgnoreCase(cmd))
                {
                    if (log.isDebugEnabled())
                    {
                        log.debug(SecurityDefenseLogCode.getInstance().format(new StringBuilder("=======开始精细化验证")
                                .append(serviceName).append("中的方法：").append(cmd).append("的权限").toString()));
                    }
                    // methodExist is reused, now for the requested command instead of pageLoad.
                    methodExist = serviceService.checkMethodExistByServiceGuid(fs.getServiceGuid(), cmd);
                    if (log.isDebugEnabled())
                    {
                        log.debug(SecurityDefenseLogCode.getInstance().format(new StringBuilder(
                                "=======查询cmd:").append(cmd).append("是否在frame_service_method存在=======")
                                        .append(methodExist).toString()));
                    }
                    // A method record narrows access: if it exists, its own right decides, even
                    // though the service right already passed.
                    if (methodExist)
                    {
                        // 存在记录，校验其权限
                        boolean hasRight = serviceService.getServiceMethodHasRight(userSession.isAdmin(),
                                userSession.isOuAdmin(), userSession.getBaseOUGuid(), userSession.getOuGuid(),
                                userSession.getUserGuid(), userSession.getUserRoleList(), fs.getServiceGuid(), cmd);
                        // On denial result stays null, so the final check throws with the appended
                        // reason.
                        if (hasRight)
                        {
                            result = "true";
                        }
                        else
                        {
                            defenseMsgBuilder.append(new StringBuilder("服务").append(serviceName).append("(")
                                    .append(fs.getServiceTag()).append(")").append("的方法").append(cmd)
                                    .append("有配置权限记录，校验其权限未通过，故当前请求认证不通过").append("\r\n").toString());
                        }

                        if (log.isDebugEnabled())
                        {
                            log.debug(SecurityDefenseLogCode.getInstance().format(new StringBuilder(
                                    "=======cmd:").append(cmd).append("方法存在，验证其权限：").append(hasRight)
                                            .append("=======").toString()));
                        }
                    }
                    else
                    {
                        // 不存在记录，沿用action的权限
                        result = "true";
                        if (log.isDebugEnabled())
                        {
                            log.debug(SecurityDefenseLogCode.getInstance().format(
                                    new StringBuilder("=======此cmd：").append(cmd)
                                            .append("没有单独配置，但是action有权限，即cmd方法整体有权限true=======").toString()));
                        }
                    }
                }
                else
                {
                    // 如果cmd为空或为page_Load，直接沿用action的权限
                    result = "true";
                    if (log.isDebugEnabled())
                    {
                        log.debug(SecurityDefenseLogCode.getInstance().format(new StringBuilder(
                                "=======当前cmd为：").append(cmd).append("======按照规则，直接沿用action的权限：")
                                        .append(serviceName).append(",因为此action具备权限，所以cmd拥有权限").toString()));
                    }
                }
            }
        }
        else
        {
            // 如果没找到对应的配置记录，那么尝试看有没有relation对应的关联验证
            hasfsCount = false;
            // 校验其对应的注解RightRelation，是否有对应的关联权限，若有，则沿用其对应的关联权限
            RightRelation rr = cls.getAnnotation(RightRelation.class);
            if (rr != null)
            {
                hasrfsCount = true;
                if (log.isDebugEnabled())
                {
                    log.debug(SecurityDefenseLogCode.getInstance()
                            .format(new StringBuilder("======未找到服务权限记录，需要验证关联服务权限========")
                                    .append(rr.value().getName()).toString()));
                }

                defenseMsgBuilder.append(new StringBuilder("服务").append(serviceName).append("未配置权限记录，校验其注解RightRelation关联的action ")
                        .append(rr.value().getSimpleName()).append("的权限范围").append("\r\n").toString());

                // If the related class has a record but denies access, the recursive call throws
                // itself, so this line only returns null or "true".
                result = serviceRightDefense(rr.value(), null, requestContext, userSession, moduleService,
                        serviceService, controller, isSub, false, defenseMsgBuilder);
                // A null answer resets the flag, so a relation that found no rule does not on its
                // own cause a denial in the final check.
                if (StringUtil.isBlank(result))
                {
                    hasrfsCount = false;
                }
            }
            else
            {
                hasrfsCount = false;
            }
            // 权限验证不通过，判断有没有配置权限关联的配置
            if (!"true".equals(result))
            {
                String actionName = WebUtil.getRequestParameterStr(requestContext.getReq(), "actionName");
                // A blank or "undefined" actionName is ignored, and so is a name equal to the
                // current service, which would otherwise make the check recurse into itself.
                if (StringUtil.isNotBlank(actionName) && !"undefined".equals(actionName)
                        && !serviceName.equals(actionName))
                {
                    // 当前请求参数传递的关联action名称
                    Object rightAuthService = SpringContextUtil.getCglibTarget(
                            ContainerFactory.getContainInfo().getComponent(actionName));
                    if (rightAuthService != null)
                    {
                        // 校验其注解 RightAuthTo ，是否有对应的界面关联权限，若有，则沿用其对应界面的权限
                        RightAuthTo rTo = rightAuthService.getClass().getAnnotation(RightAuthTo.class);
                        // The linked component must list, in RightAuthTo, either this class or
                        // this class's RightRelation target; otherwise the link is ignored.
                        if (rTo != null && rTo.value() != null && rTo.value().length > 0)
                        {
                            Set<Class<? extends BaseController>> rToSet = new HashSet<>(Arrays.asList(rTo.value()));
                            if (rToSet.contains(cls) || (rr != null && rToSet.contains(rr.value())))
                            {
                                if (log.isDebugEnabled())
                                {
                                    log.debug(SecurityDefenseLogCode.getInstance().format(new StringBuilder(
                                            "======验证页面级别的权限关联========").append(rightAuthService.getClass().getName())
                                                    .toString()));
                                }
                                defenseMsgBuilder.append(new StringBuilder("服务").append(serviceName)
                                        .append("有配置RightAuthTo注解，验证关联的")
                                        .append(rightAuthService.getClass().getName()).append("权限").append("\r\n")
                                        .toString());
                                // The linked page's service right is then checked in its place,
                                // again with a null command and without printing.
                                result = serviceRightDefense(rightAuthService.getClass(), null, requestContext,
                                        userSession, moduleService, serviceService, controller, isSub, false,
                                        defenseMsgBuilder);
                            }
                        }
                    }
                }
            }
        }
        // A denial is raised only when some rule applied: a record was found, a relation granted
        // access, or a result was set. For example, with no record, no RightRelation and no
        // actionName, all three are empty and the method returns null without throwing.
        if (!StringUtil.isBlank(result) || hasfsCount || hasrfsCount)
        {
            if (!"true".equals(result))
            {
                if (isPrintMsg)
                {
                    log.error(SecurityDefenseLogCode.getInstance().format(defenseMsgBuilder.toString()));
                }
                // The detailed trace goes into the logged message, and the plain apology text is
                // the message shown to the user.
                throw new SecurityInterceptException(SecurityDefenseCodeEnum.ESD100016,
                        SecurityDefenseLogCode.getInstance().getMsg("E100020",
                                new StringBuilder("抱歉，您无权限访问此功能!").append(defenseMsgBuilder.toString()).toString()),
                        "抱歉，您无权限访问此功能!");
            }
        }
        return result;
    }

    /**
     * 获取当前的service参数
     * 
     * @param serviceName
     *            实现类名称
     * @param serviceService
     *            获取service的类
     * @param controller
     *            当前controller类
     * @param isSub
     *            请求中的isSub参数
     * @return
     */
    private FrameService getCurrentService(String serviceName, IServiceServiceInternal serviceService,
            BaseController controller, String isSub)
    {
        // Returns null when no row fits, which makes serviceRightDefense try the relation
        // fallbacks.
        FrameService result = null;
        // Several rows may share a name and differ by their tag, a list of ';'-separated
        // request-parameter conditions.
        List<FrameService> serviceList = serviceService.listServiceByName(serviceName);
        if (log.isDebugEnabled())
        {
            log.debug(SecurityDefenseLogCode.getInstance().format(
                    new StringBuilder("======从frame_service表中查询 此服务").append(serviceName).append("的权限记录========").toString()));
        }
        if (serviceList != null && !serviceList.isEmpty())
        {
            // 1、只有一个，且isSub状态符合，就选这个
            if (serviceList.size() == 1)
            {
                // A null or blank tag is replaced by "" so that the contains checks below cannot
                // fail.
                String serviceTag = (StringUtil.isBlank(serviceList.get(0).getServiceTag()))
                        ? ("")
                        : (serviceList.get(0).getServiceTag());
                // 判断请求和记录标记，是不是isSub都同时有，或者都同时没有
                boolean bothHasIsSub = "1".equals(isSub) && serviceTag.contains("isSub:1");
                boolean bothNotHasIsSub = StringUtil.isBlank(isSub) && !serviceTag.contains("isSub");
                // 都有或者都没有
                if (bothHasIsSub || bothNotHasIsSub)
                {
                    if (log.isDebugEnabled())
                    {
                        log.debug(SecurityDefenseLogCode.getInstance()
                                .format("======已配置权限记录，且只有1条,且当前isSub状态符合========"));
                    }
                    result = serviceList.get(0);
                }
                else
                {
                    if (log.isDebugEnabled())
                    {
                        log.debug(SecurityDefenseLogCode.getInstance()
                                .format("======已配置权限记录，且仅有一条，isSub状态不符，需要计算========"));
                    }
                }
            }
            else
            {
                if (log.isDebugEnabled())
                {
                    log.debug(SecurityDefenseLogCode.getInstance()
                            .format("======已配置权限记录，且有多条(或者包含isSub)，需要计算当前是哪条========"));
                }
            }

            // This path is also taken for a single row whose isSub state did not match; that row
            // is still tested against the request parameters.
            if (result == null)
            {
                // 2、按照标记参数与请求参数匹配，标记参数多的记录优先
                if (log.isDebugEnabled())
                {
                    log.debug(SecurityDefenseLogCode.getInstance()
                            .format("======开始判断 serviceList记录中哪条符合当前的请求service========"));
                }
                // Sorts the returned list in place so that rows with more tag segments come first.
                // For example, "a:1;b:2" (2) comes before "a:1" (1), and blank tags (0) come last.
                Collections.sort(serviceList, new Comparator<FrameService>()
                {
                    @Override
                    public int compare(FrameService o1, FrameService o2)
                    {
                        int tag1 = 0;
                        int tag2 = 0;
                        if (StringUtil.isNotBlank(o1.getServiceTag()))
                        {
                            tag1 = o1.getServiceTag().split(";").length;
                        }
                        if (StringUtil.isNotBlank(o2.getServiceTag()))
                        {
                            tag2 = o2.getServiceTag().split(";").length;
                        }
                        // Subtracting the second count from the first gives descending order;
                        // segment counts are small, so the subtraction cannot overflow.
                        return tag2 - tag1;
                    }
                });
                // The first tagged row whose conditions all match wins and ends the loop, so the
                // more specific rows are tried first.
                for (FrameService service : serviceList)
                {
                    // 未配置标记参数
                    if (StringUtil.isBlank(service.getServiceTag()))
                    {
                        // 请求不带isSub时，先记录此条，若无其他匹配的记录，则采用此条
                        if (StringUtil.isBlank(isSub))
                        {
                            // There is no break here: a row without a tag is only remembered as a
                            // default. Because such rows sort last, it is kept only when no tagged
                            // row matched, and it is never chosen while isSub is set.
                            result = service;
                        }
                    }
                    else
                    {
                        // 标记参数需与请求参数全部相等，才采用此条记录
                        Map<String, String> map = serviceService.getTagMap(service.getServiceTag());
                        boolean flag = true;
                        for (Map.Entry<String, String> entry : map.entrySet())
                        {
                            String value = controller.getRequestParameter(entry.getKey());

                            // The URL-encoded form lets configured values stored encoded still
                            // match. For example, a request value "a b" encodes to "a+b", and "/"
                            // encodes to "%2F", which also matches a configured "%2f" because that
                            // comparison ignores case.
                            String encodeValue = value;
                            if (StringUtil.isNotBlank(value))
                            {
                                try
                                {
                                    encodeValue = URLEncoder.encode(value, "utf-8");
                                }
                                catch (UnsupportedEncodingException e)
                                {
                                    e.printStackTrace();
                                    encodeValue = value;
                                }
                            }

                            // 值为空，配置值不空，则不相等
                            // 值不空，值不equals配置值，且编码值和配置值也不equalsignorecase,则不相等
                            if ((StringUtil.isBlank(value) && StringUtil.isNotBlank(entry.getValue()))
                                    || (StringUtil.isNotBlank(value) && !value.equals(entry.getValue())
                                            && !encodeValue.equalsIgnoreCase(entry.getValue())))
                            {
                                flag = false;
                                break;
                            }
                        }
                        // flag stays true only when every entry matched; a row whose tag map is
                        // empty therefore matches any request.
                        if (flag)
                        {
                            // 全部符合此条记录，选定service
                            result = service;
                            break;
                        }
                    }
                }
            }
        }
        // 如果为空，则说明需要判断关联权限
        return result;
    }
}
