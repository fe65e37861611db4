/*
 * Rejects non-POST calls to action methods unless the method carries RequestSupport listing GET
 * among its request types. The check can be switched off by a setting and skips actions in the set
 * BindDefense reads from config; POST requests and commands that resolve to no method are never
 * checked.
 */
package com.quaralia.basic.controller.authorize;

import com.quaralia.basic.authentication.UserSession;
import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.controller.SecurityDefenseLogCode;
import com.quaralia.core.annotation.scan.Authorize;
import com.quaralia.core.dto.Phase;
import com.quaralia.core.dto.RequestContext;
import com.quaralia.core.dto.annotation.RequestSupport;
import com.quaralia.core.dto.annotation.RequestType;
import com.quaralia.core.exception.enums.SecurityDefenseCodeEnum;
import com.quaralia.core.exception.security.SecurityInterceptException;
import com.quaralia.core.utils.reflect.MethodUtils;
import com.quaralia.frame.service.metadata.systemparameters.api.IConfigService;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Set;

/**
 * @Description: 接口操作方式防护
 * 
 */
@Authorize
public class MethodTypeDefense implements IAuthorize {

	@Override
	public String defense(RequestContext requestContext, UserSession userSession, Object action, String pageUrl) {
		IConfigService configService = ((BaseController) action).getConfigService();
		// Only an explicit "0" (any case) disables the check; a missing setting leaves it on.
		if (!"0".equalsIgnoreCase(configService.getFrameConfigPropertiesPrior("security_request_methodintercept"))) {
			if (!"post".equalsIgnoreCase(requestContext.getReq().getMethod())) {
				// The request's command name is looked up as a method of the action's class; an
				// unknown name passes.
				Method method = MethodUtils.getMethodByName(action.getClass(), requestContext.getCmd());
					if (method != null) {
						BindDefense skipDefense = new BindDefense();
						Set<String> skipActionSet = skipDefense.getSkipActionSet(configService);
						if (!skipActionSet.contains(requestContext.getActionName())) {
							if (method.isAnnotationPresent(RequestSupport.class)) {
								RequestSupport requestMapping = method.getAnnotation(RequestSupport.class);
								RequestType[] requestTypes = requestMapping.type();
								// Three rejections, each with its own message: types declared
								// without GET (E100012, naming the first declared type), an empty
								// type list (E100011), and no RequestSupport annotation (E100013).
								if (requestTypes != null && requestTypes.length > 0) {
									// Any declared request type may allow GET.
									if (!Arrays.asList(requestTypes).contains(RequestType.GET)) {
										throw new SecurityInterceptException(SecurityDefenseCodeEnum.ESD100010,
												SecurityDefenseLogCode.getInstance().getMsg("E100012",new Object[] { requestTypes[0] }));
									}
								} else {
									throw new SecurityInterceptException(SecurityDefenseCodeEnum.ESD100010,
											SecurityDefenseLogCode.getInstance().getMsg("E100011"));
								}
							} else {
								throw new SecurityInterceptException(SecurityDefenseCodeEnum.ESD100010,
										SecurityDefenseLogCode.getInstance().getMsg("E100013"));
							}
						}
					}
				
			}
		}

		// Null for every allowed request; refusals surface only as exceptions.
		return null;
	}

	@Override
	public Phase getPhase() {
		return Phase.RESTOREVIEW_AFTER;
	}

}
