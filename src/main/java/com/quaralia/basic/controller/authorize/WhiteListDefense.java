/*
 * Refuses every request that reaches it when whitelist mode is on, and otherwise lets it pass. The
 * ui_whitelist_enable setting is read through the action's config service. A value of "1" throws a
 * SecurityInterceptException with E100027, and any other value returns "true".
 */
package com.quaralia.basic.controller.authorize;

import com.quaralia.basic.authentication.UserSession;
import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.controller.SecurityDefenseLogCode;
import com.quaralia.core.annotation.scan.Authorize;
import com.quaralia.core.dto.Phase;
import com.quaralia.core.dto.RequestContext;
import com.quaralia.core.exception.enums.SecurityDefenseCodeEnum;
import com.quaralia.core.exception.security.SecurityInterceptException;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.metadata.systemparameters.api.IConfigService;

/**
 * 白名单模式发生时前台处理跳转至401页面
 */
@Authorize
public class WhiteListDefense implements IAuthorize
{
    @Override
    public String defense(RequestContext requestContext, UserSession userSession, Object action, String pageUrl) {
        String result = null;
        // The action is cast to BaseController, so an action of any other type throws
        // ClassCastException.
        IConfigService configService = ((BaseController) action).getConfigService();
        String enableWhiteList = configService.getFrameConfigPropertiesPrior("ui_whitelist_enable");
        if (log.isDebugEnabled()) {
            log.debug(SecurityDefenseLogCode.getInstance().format(
                    "=======服务权限整个验证下来没有出结果，需要进行最后的白名单认证==============白名单开启方式为系统参数enableWhiteList："
                            + enableWhiteList + "======="));
        }
        // Only the exact value "1" enables whitelist mode. Null, "0" or any other value lets the
        // request through.
        if ("1".equals(enableWhiteList)) {
            result = "开启了白名单模式,当前服务没有权限访问！;E100027";
        } else {
            result = "true";
        }
        if (StringUtil.isNotBlank(result)) {
            if (!("true".equals(result))) {
                // The message code is the text after the semicolon, E100027.
                throw new SecurityInterceptException(SecurityDefenseCodeEnum.ESD100021,
                        SecurityDefenseLogCode.getInstance().getMsg(result.split(";")[1]));
            }
        }
        return result;
    }

    @Override
    public Phase getPhase() {
        return Phase.RESTOREVIEW_AFTER;
    }
}
