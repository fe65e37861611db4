/*
 * Checks that encrypted URL parameters belong to the current session and name a controller this
 * action may serve. defense collects the loginId and actionName values from each URL parameter
 * whose value starts with paramsEnc and passes them to validate. If validate returns a failure
 * text and the token parameter does not validate, defense throws a SecurityInterceptException.
 * validate compares the login IDs with the session. It compares the action names with the
 * RestController value of the action's class, or of the classes listed in its RightFromAction
 * annotation.
 */
package com.quaralia.basic.controller.authorize;

import com.quaralia.basic.authentication.UserSession;
import com.quaralia.basic.controller.RightFromAction;
import com.quaralia.basic.controller.SecurityDefenseLogCode;
import com.quaralia.core.annotation.scan.Authorize;
import com.quaralia.core.dto.Phase;
import com.quaralia.core.dto.RequestContext;
import com.quaralia.core.exception.enums.SecurityDefenseCodeEnum;
import com.quaralia.core.exception.security.SecurityInterceptException;
import com.quaralia.core.utils.security.TokenUtils;
import com.quaralia.core.utils.security.crypto.ParamEncryptUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.core.utils.web.WebUtil;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.web.bind.annotation.RestController;

/**
 * 服务名的防单8 根据action的属性里注解的属性和加密串中的内容进行校验
 */
@Authorize
public class ServiceParamsDefense implements IAuthorize
{

    /**
     * Base failure text. validate returns it alone when the URL carries more than one login ID,
     * and appends it to its other failure texts.
     */
    public static final String DEFENSE_DESCRIPTION = "身份信息不符合";

    @Override
    public String defense(RequestContext requestContext, UserSession userSession, Object action, String pageUrl) {
        String rtnValue = "";
        Map<String, String> urlParamMap = WebUtil.getUrlParamsMap(requestContext.getReq());
        // The sets collapse duplicates, so several encrypted parameters carrying the same login ID
        // still count as one for validate's single-identity check.
        Set<String> loginIdSet = new HashSet<>();
        Set<String> actionSet = new HashSet<>();
        for (String param : urlParamMap.values()) {
            // Only parameter values are inspected, not parameter names, and every matching value
            // is decrypted in full.
            if (StringUtil.isNotBlank(param) && param.startsWith("paramsEnc")) {
                Map<String, String> decryptMap = ParamEncryptUtil.decryptAll(param);
                loginIdSet.add(decryptMap.get("loginId"));
                actionSet.add(decryptMap.get("actionName"));
            }
        }
        rtnValue = validate(loginIdSet, actionSet, userSession, action);
        // The token is checked only after validate has failed, and a valid token clears that
        // failure.
        if (StringUtil.isNotBlank(rtnValue) && TokenUtils.validateToken(WebUtil.getRequestParameterStr(requestContext.getReq(), "token"))) {
            rtnValue = "";
        }
        if (StringUtil.isNotBlank(rtnValue)) {
            // The E100019 message is formatted with the failure text from validate.
            throw new SecurityInterceptException(SecurityDefenseCodeEnum.ESD100015,
                    SecurityDefenseLogCode.getInstance().getMsg("E100019", new Object[] { rtnValue }));
        }
        // Any non-blank text has thrown above, so this returns the empty string.
        return rtnValue;
    }

    /**
     * Returns an empty string when the identities and action names match, otherwise a failure
     * text. An empty loginIdSet means no encrypted parameter was found, and it passes without
     * checks.
     */
    public String validate(Set<String> loginIdSet, Set<String> actionSet, UserSession userSession,
            Object action) {
        String rtnValue = "";

        if (!loginIdSet.isEmpty()) {
            // Two different login IDs in one request, e.g. {user1, user2}, fail at once without
            // looking at the session.
            if (loginIdSet.size() > 1) {
                rtnValue = DEFENSE_DESCRIPTION;
            }
            else {
                // The single login ID must equal the session's login ID exactly, with case
                // counted. A null session also fails. Action names are checked only after this
                // passes.
                if (userSession == null || !loginIdSet.iterator().next().equals(userSession.getLoginID())) {
                    rtnValue = "无session,或者和当前session中身份不一致," + DEFENSE_DESCRIPTION;
                }
                else if (actionSet != null && !actionSet.isEmpty()) {
                    Class<?> cls = action.getClass();
                    String serviceName = getActionName(cls);
                    // An action class without a RestController value aborts with E100018 instead
                    // of returning a failure text, so the token in defense cannot excuse it.
                    if (StringUtil.isBlank(serviceName)) {
                        throw new SecurityInterceptException(SecurityDefenseCodeEnum.ESD100015,
                                SecurityDefenseLogCode.getInstance().getMsg("E100018", new Object[] { cls.getName() }));
                    }
                    Class<?>[] rfActionNames = null;
                    // With RightFromAction, every decrypted action name must be the service name
                    // of one of the listed classes. The action's own service name is not added to
                    // the allowed set.
                    RightFromAction rf = cls.getAnnotation(RightFromAction.class);
                    if (rf != null) {
                        rfActionNames = rf.value();
                        // A RightFromAction with an empty value skips the action-name check, and
                        // the request passes.
                        if (rfActionNames != null && rfActionNames.length > 0) {
                            Set<String> rfSet = new HashSet<>();
                            for (Class<?> rfCls : rfActionNames) {
                                String rfName = getActionName(rfCls);
                                if (StringUtil.isNotBlank(rfName)) {
                                    rfSet.add(rfName);
                                }
                            }
                            boolean isContains = true;
                            for (String actionName : actionSet) {
                                if (!rfSet.contains(actionName)) {
                                    isContains = false;
                                    break;
                                }
                            }
                            if (!isContains) {
                                rtnValue = "RightFromAction权限范围不符合,".concat(DEFENSE_DESCRIPTION);
                            }
                        }
                    }
                    else if (!(actionSet.size() == 1 && actionSet.contains(serviceName))) {
                        rtnValue = "服务名不符合,".concat(DEFENSE_DESCRIPTION);
                    }
                }
            }
        }
        return rtnValue;
    }

    /**
     * 根据类得到服务名
     */
    protected String getActionName(Class<?> cls) {
        // A class without the annotation yields the empty string, which callers treat as having no
        // service name.
        String serviceName = "";
        RestController rc = cls.getAnnotation(RestController.class);
        if (rc != null) {
            serviceName = rc.value();
        }
        return serviceName;
    }

    @Override
    public Phase getPhase() {
        return Phase.RESTOREVIEW_AFTER;
    }

}
