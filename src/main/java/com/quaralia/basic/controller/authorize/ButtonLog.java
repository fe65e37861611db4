/*
 * Writes one debug line per non-"get" command through a dedicated SLF4J logger during the
 * INVOKEAPPLICATION_BEFORE phase, and never blocks a request. The line records the user, URL,
 * command, parameters, IP, MAC and commondto. Actions in the configured exclusion list, and open
 * actions that still need auth, are never logged.
 */
package com.quaralia.basic.controller.authorize;

import com.quaralia.basic.authentication.UserSession;
import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.annotation.scan.Authorize;
import com.quaralia.core.dto.CoreUtil;
import com.quaralia.core.dto.Phase;
import com.quaralia.core.dto.RequestContext;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.log.LogUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.metadata.systemparameters.api.IConfigService;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

@Authorize
public class ButtonLog implements IAuthorize
{

    protected static final transient Logger buttonlog = LogUtil
            .getSLF4JLog("com.quaralia.frame.util.ButtonLog");

    /**
     * Filled once at class load with the open actions minus the no-auth actions, so later config
     * changes are not picked up here.
     */
    private static final List<String> openActions = new ArrayList<String>();

    static
    {
        openActions.addAll(ConfigUtil.getOpenActions());
        openActions.removeAll(ConfigUtil.getNoNeedAuthActions());
    }

    @Override
    public String defense(RequestContext requestContext, UserSession userSession,
            Object action, String pageUrl)
    {
        // Casts the action to BaseController, because the exclusion list is read through its
        // config service.
        buttonLog(requestContext, userSession, (BaseController) action);
        return null;
    }

    @Override
    public Phase getPhase()
    {
        return Phase.INVOKEAPPLICATION_BEFORE;
    }

    public void buttonLog(RequestContext requestContext, UserSession userSession,
            BaseController controller)
    {

        // Returning early when debug is off skips the config lookup and the message building.
        if (buttonlog.isDebugEnabled() == false)
        {
            return;
        }
        // Example: cmd "getDataGridData" is not logged while "save" is; a blank cmd is not logged
        // either.
        if (StringUtil.isNotBlank(requestContext.getCmd()) &&
                !requestContext.getCmd().startsWith("get"))
        {
            // 排除配置中无需记录按钮日志的action
            List<String> setList = getNoNeedButtionLog(controller);
            if (!setList.contains(requestContext.getActionName()))
            {
                StringBuffer sb = new StringBuffer(100);
                sb.append("用户");
                if (StringUtil.isNotBlank(userSession.getDisplayName()))
                {
                    sb.append("姓名：");
                    sb.append(userSession.getDisplayName());
                }
                sb.append(" guid：");
                sb.append(userSession.getUserGuid());
                sb.append(" 操作地址：");
                sb.append(requestContext.getReq().getRequestURL());
                sb.append(" 操作方法：");
                sb.append(requestContext.getCmd());
                sb.append(" 参数值：");
                sb.append(CoreUtil.getCmdParams(requestContext));
                sb.append(" IP地址：");
                sb.append(userSession.getIp());
                sb.append(" MAC地址：");
                sb.append(userSession.getMac());
                sb.append(" commondto：");
                sb.append(requestContext.getCommondto());
                buttonlog.debug(sb.toString());
            }
        }
    }

    protected List<String> getNoNeedButtionLog(BaseController controller)
    {
        return getNoNeedButtionLog(controller.getConfigService());
    }

    /**
     * Variant for callers without a controller; it takes IConfigService from the container.
     */
    protected List<String> getNoNeedButtionLog()
    {
        IConfigService configService = (IConfigService) ContainerFactory.getContainInfo()
                .getComponent(IConfigService.class);
        return getNoNeedButtionLog(configService);
    }

    private List<String> getNoNeedButtionLog(IConfigService configService)
    {

        List<String> result = null;
        // "a;b" gives [a, b] plus the open actions. When the value is blank, the shared static
        // list itself is returned rather than a copy.
        String noNeedButtonLogActions = configService.getFrameConfigPropertiesPrior("log_buttion_exclude");
        if (StringUtil.isNotBlank(noNeedButtonLogActions))
        {
            result = new ArrayList<String>();
            for (String item : noNeedButtonLogActions.split(";"))
            {
                result.add(item);
            }
            result.addAll(openActions);
            return result;
        }
        else
        {
            result = openActions;
            return result;
        }
    }

}
