/*
 * Rejects non-DTO REST requests whose last URL path segment contains a dot, by throwing
 * ResourceNotFoundException at FILTER_BEFORE; otherwise it returns null.
 */
package com.quaralia.basic.controller.authorize;

import com.quaralia.basic.authentication.UserSession;
import com.quaralia.core.annotation.scan.Authorize;
import com.quaralia.core.dto.Phase;
import com.quaralia.core.dto.RequestContext;
import com.quaralia.core.exception.servlet.ResourceNotFoundException;
import com.quaralia.core.utils.web.WebUtil;

/**
 * URL地址防御，拒绝最后一段路径中含有.的rest请求地址
 * 
 */
@Authorize
@Rest
public class RestUrlAddressDefense implements IAuthorize
{

    @Override
    public String defense(RequestContext requestContext, UserSession userSession, Object action, String pageUrl) {
        if (!WebUtil.isDtoRequest(requestContext.getReq())) {
            String requestUrl = requestContext.getReq().getRequestURI();
            // 找到最后一个斜杠的位置
            int begin = requestUrl.lastIndexOf('/');

            // lastIndexOf returns -1 when there is no slash, and substring(0) then checks the
            // whole URI. For example, "/api/user.json" yields "user.json" and is rejected.
            String lastPath = requestUrl.substring(begin + 1);
            if (lastPath.indexOf('.') > -1) {
                throw new ResourceNotFoundException("当前rest接口的请求地址中包含了.不符合规范");
            }
        }
        return null;
    }

    @Override
    public Phase getPhase() {
        return Phase.FILTER_BEFORE;
    }

}
