/*
 * Validates an access token by calling the configured token check service and turns the result
 * into an RPC response. Blank tokens and a missing service URL are rejected before any remote
 * call. The parameters handler chooses the check path from the current HTTP request and builds the
 * call parameters, including the check type; OAuth2Client makes the call.
 */
package com.quaralia.authenticator.handler.checktoken;

import com.quaralia.authenticator.api.domain.request.OAuthRpcRequest;
import com.quaralia.authenticator.api.domain.response.OAuthRpcResponse;
import com.quaralia.authenticator.asutils.SSOConfigEnvironment;
import com.quaralia.authenticator.factory.ContextBeanFactory;
import com.quaralia.authenticator.identity.Authenticator;
import com.quaralia.authenticator.module.OAuthCheckTokenInfo;
import com.quaralia.authenticator.params.OAuth2ParamsHandler;
import com.quaralia.authenticator.utils.OAuth2Client;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 校验访问令牌，应答登录名、客户端和租户，或错误
 */
public class CheckTokenHandler
{
    private static final Logger log = LoggerFactory.getLogger(CheckTokenHandler.class);

    public OAuthRpcResponse doHandlerInternal(OAuthRpcRequest request)
    {
        String token = request.getToken();
        // A whitespace-only token counts as empty and gets 400 invalid_request.
        if (token == null || token.trim().isEmpty()) {
            return OAuthRpcResponse.error(400, "invalid_request", "令牌不能为空！");
        }
        // An empty server URL gets 401 without any remote call.
        if (SSOConfigEnvironment.OAUTH_SERVER_URL.isEmpty()) {
            return OAuthRpcResponse.error(401, "invalid_token", "未配置令牌校验服务（OAUTH_SERVER_URL）！");
        }
        HttpServletRequest httpRequest = Authenticator.getRequest();
        OAuth2ParamsHandler handler = ContextBeanFactory.getInstance().getSSOParamsHandler();
        try {
            String path = handler.resolveCheckTokenPath(httpRequest);
            // Outside an HTTP request, the request URL passed on is an empty string.
            String requestUrl = httpRequest == null ? "" : httpRequest.getRequestURL().toString();
            OAuthCheckTokenInfo info = OAuth2Client
                    .checkToken(handler.buildCheckTokenParams(requestUrl, token, path, request.getCheckType()));
            // A reply without a login name means the token was not accepted, and it is reported as
            // 401 invalid_token.
            if (info.getLoginid() == null || info.getLoginid().isEmpty()) {
                return OAuthRpcResponse.error(401, "invalid_token", "令牌无效或已过期！");
            }
            return OAuthRpcResponse.ok(info.getLoginid(), info.getClientId(), info.getLesseeSysName());
        }
        catch (Exception e) {
            // Any failure in path resolution, parameter building or the remote call is logged and
            // answered as 500, with the exception message in the text.
            log.error("令牌校验失败", e);
            return OAuthRpcResponse.error(500, "server_error", "令牌校验失败：" + e.getMessage());
        }
    }
}
