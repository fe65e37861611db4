/*
 * Rejects requests whose URL identity parameters do not match the logged-in user, or that reach
 * listed addresses without them. Checks run only when URL parameter encoding is enabled and the
 * client IP is not on the skip list. A request with complexUrlSecretParam must carry a
 * frameLoginID equal to the current identity. A request without it must not hit any address on the
 * URL copy defense list. Each failure records a message code. A valid token parameter, as sent or
 * URL-decoded as UTF-8, clears it, and a code that remains throws a SecurityInterceptException.
 */
package com.quaralia.basic.controller.authorize;

import com.quaralia.authenticator.identity.Authenticator;
import com.quaralia.basic.authentication.UserSession;
import com.quaralia.basic.controller.SecurityDefenseLogCode;
import com.quaralia.core.annotation.scan.Authorize;
import com.quaralia.core.dto.Phase;
import com.quaralia.core.dto.RequestContext;
import com.quaralia.core.dto.security.URLCopyDefense;
import com.quaralia.core.exception.enums.SecurityDefenseCodeEnum;
import com.quaralia.core.exception.security.SecurityInterceptException;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.security.TokenUtils;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.core.utils.web.WebUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;

/**
 * 对多种规则组合防单8,添加参数进行身份校验至地址栏
 */
@Authorize
public class URLAuthorizeDefense implements IAuthorize
{

    @Override
    public String defense(RequestContext requestContext, UserSession userSession, Object action, String pageUrl) {
        HttpServletRequest request = requestContext.getReq();
        // Holds a message code (E100028, E100029 or E100030) on failure, and is empty otherwise.
        String defense = "";
        String enableEncodeParam = ConfigUtil.getFrameConfigPropertiesPrior("security_urlparam_encode_enable");
        // Only an exact "0" disables the checks, so an unset value keeps them on.
        if (!"0".equals(enableEncodeParam))
        {
            if (!URLCopyDefense.getUrlCopyDefenseSkipIpList().contains(WebUtil.getClientIP(request))) {
                if (StringUtil.isNotBlank(WebUtil.getRequestParameterStr(request, "complexUrlSecretParam"))) {
                    // Falls back to the session's login ID when the authenticator has no identity,
                    // so this path expects a non-null userSession.
                    String loginIDServer = Authenticator.getCurrentIdentity();
                    if (StringUtil.isBlank(loginIDServer)) {
                        loginIDServer = userSession.getLoginID();
                    }
                    if (StringUtil.isBlank(loginIDServer)) {
                        defense = "E100028";
                    }
                    else {
                        // Case-insensitive match. A missing frameLoginID fails, because
                        // equalsIgnoreCase returns false for null.
                        if (!loginIDServer
                                .equalsIgnoreCase(WebUtil.getRequestParameterStr(request, "frameLoginID"))) {
                            defense = "E100029";
                        }
                    }
                }
                else {
                    for (String defenseUrl : URLCopyDefense.getUrlCopyDefenseList()) {
                        // Substring match: a list entry such as /admin/ blocks any URI that
                        // contains it.
                        if (request.getRequestURI().contains(defenseUrl)) {
                            defense = "E100030";
                            break;
                        }
                    }
                }
            }
        }

        String token = WebUtil.getRequestParameterStr(request, "token");
        if (StringUtil.isNotBlank(defense)) {
            // A token that validates as sent clears the failure. Otherwise a non-blank token is
            // URL-decoded and tried again, e.g. %2B becomes +.
            if (TokenUtils.validateToken(token)) {
                defense = "";
            }
            else if (StringUtil.isNotBlank(token)) {
                try {
                    String tokenDecode = URLDecoder.decode(token, "utf-8");
                    if(TokenUtils.validateToken(tokenDecode)) {
                        defense = "";
                    }
                }
                catch (UnsupportedEncodingException e) {
                    // UTF-8 is a charset every Java platform must support, so this branch is not
                    // expected to run.
                    e.printStackTrace();
                }
            }
        }

        if (StringUtil.isNotBlank(defense)) {
            throw new SecurityInterceptException(SecurityDefenseCodeEnum.ESD100018,
                    SecurityDefenseLogCode.getInstance().getMsg(defense, new Object[] { "您访问的资源身份验证不通过，无法继续访问，抱歉！" }));
        }
        // Always empty here, because a remaining code throws above.
        return defense;
    }

    @Override
    public Phase getPhase() {
        return Phase.RESTOREVIEW_AFTER;
    }

}
