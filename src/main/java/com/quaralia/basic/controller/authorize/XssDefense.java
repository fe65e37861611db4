/*
 * Checks incoming request data against HTML-attribute rules once the view has been restored, as an
 * @Authorize hook whose phase comes from getPhase. defense first runs component, which has each
 * component's query validate itself and checks every hidden field's value. It then runs cmdParams,
 * which checks the command parameter string and each URL parameter value. Both steps return null
 * and change no data. The only rejection thrown directly here is a ParamCheckException for a value
 * containing Content-Type.
 */
package com.quaralia.basic.controller.authorize;

import com.quaralia.basic.authentication.UserSession;
import com.quaralia.core.annotation.scan.Authorize;
import com.quaralia.core.dto.Component;
import com.quaralia.core.dto.CoreUtil;
import com.quaralia.core.dto.Phase;
import com.quaralia.core.dto.RequestContext;
import com.quaralia.core.exception.paramcheck.ParamCheckException;
import com.quaralia.core.utils.log.LogUtil;
import com.quaralia.core.utils.security.SafeUtil;
import com.quaralia.core.utils.security.validate.Validate;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.core.utils.web.WebUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;

@Authorize
public class XssDefense implements IAuthorize
{
    protected static final transient Logger log = LogUtil.getSLF4JLog(XssDefense.class);

    @Override
    public String defense(RequestContext requestContext, UserSession userSession, Object action, String pageUrl) {
        // If a component check throws, the URL parameters are never examined.
        component(requestContext, pageUrl);
        cmdParams(requestContext, pageUrl);
        return null;
    }

    public String component(RequestContext requestContext, String pageUrl) {
        for(Component item : requestContext.getComponents()) {
            item.getQuery().validate();

            // The type match ignores case, so HIDDEN and hidden are both checked; other component
            // types get only the query validation above.
            if("hidden".equalsIgnoreCase(item.getType())) {
                if(log.isDebugEnabled()) {
                    log.debug(new StringBuilder("隐藏域的值为：").append(item.getValue()).toString());
                }
                SafeUtil.validateInput(item.getValue(), Validate.ValidateType.ATTRIBUTE);
            }
        }
        return null;
    }

    @Override
    public Phase getPhase() {
        return Phase.RESTOREVIEW_AFTER;
    }

    public String cmdParams(RequestContext requestContext, String pageUrl) {
        String cmdparams = CoreUtil.getCmdParams(requestContext);
        SafeUtil.validateInput(cmdparams, Validate.ValidateType.ATTRIBUTE);

        Map<String, String> paramsMap = WebUtil.getUrlParamsMap(requestContext.getReq());
        Collection<String> values = paramsMap.values();
        for(String value : values) {
            // Every value is checked raw, blank ones included; the decoding and Content-Type
            // checks below run only for non-blank values.
            SafeUtil.validateInput(value, Validate.ValidateType.ATTRIBUTE);
            if(StringUtil.isNotBlank(value)) {
                // A value containing a percent sign is checked again after UTF-8 URL decoding, so
                // %3C reaches the validator as <.
                if(value.contains("%")) {
                    try {
                        SafeUtil.validateInput(URLDecoder.decode(value, "utf-8"), Validate.ValidateType.ATTRIBUTE);
                    }
                    catch(UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                // The match is case-sensitive on the literal text Content-Type; a hit is logged
                // and rejected whatever validateInput did with the value.
                if(value.contains("Content-Type")) {
                    log.error("请求cmdparams中包含Content-Type");

                    throw new ParamCheckException(new StringBuilder("您输入的").append(value).append("不满足html属性规则的校验!").toString());
                }
            }
        }
        return null;
    }

}
