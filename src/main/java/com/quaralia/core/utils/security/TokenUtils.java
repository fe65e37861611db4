/*
 * Decides whether an access token is valid by wrapping it in a DTO-type check-token request and
 * handing it to a new CheckTokenHandler. A missing or unsuccessful response means the token is
 * invalid.
 */
package com.quaralia.core.utils.security;

import com.quaralia.authenticator.api.domain.request.OAuthRpcRequest;
import com.quaralia.authenticator.api.domain.response.OAuthRpcResponse;
import com.quaralia.authenticator.handler.checktoken.CheckTokenHandler;
import com.quaralia.authenticator.handler.checktoken.CheckTokenType;
import com.quaralia.core.utils.string.StringUtil;

/**
 * 访问令牌校验：与 777 登录走同一个令牌检查
 */
public class TokenUtils
{
    public static boolean validateToken(String token)
    {
        // Blank covers null, whitespace and the literal text "null", so none of these reach the
        // handler.
        if (StringUtil.isBlank(token)) {
            return false;
        }
        OAuthRpcResponse response = new CheckTokenHandler().doHandlerInternal(
                OAuthRpcRequest.checkTokenRequest().token(token).checkType(CheckTokenType.DTO).buildRequest());
        return response != null && response.success();
    }
}
