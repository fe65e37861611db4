/*
 * Resolves an access token to the client id of the OAuth client it was issued to, through a
 * server-side check by CheckTokenHandler.
 */
package com.quaralia.basic.bizlogic.orga.sync.service;

import com.quaralia.authenticator.api.domain.request.OAuthRpcRequest;
import com.quaralia.authenticator.api.domain.response.OAuthRpcResponse;
import com.quaralia.authenticator.handler.checktoken.CheckTokenHandler;
import com.quaralia.authenticator.handler.checktoken.CheckTokenType;
import com.quaralia.core.utils.string.StringUtil;

/**
 * 由访问令牌找到所属应用的 appKey
 */
public class AppTokenImpl
{
    /**
     * 令牌所属 OAuth 客户端（即应用）的 appKey；令牌无效时为空
     */
    public String getAppKeyByToken(String token)
    {
        if (StringUtil.isBlank(token)) {
            return "";
        }
        // The check is a server-type check built from the token alone. A null response and an
        // unsuccessful one both give an empty string, so callers never get null.
        OAuthRpcResponse response = new CheckTokenHandler().doHandlerInternal(
                OAuthRpcRequest.checkTokenRequest().token(token).checkType(CheckTokenType.SERVER).buildRequest());
        return response != null && response.success() ? response.getClientId() : "";
    }
}
