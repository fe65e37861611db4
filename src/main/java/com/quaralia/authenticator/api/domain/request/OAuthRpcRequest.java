/*
 * Carries a token and the kind of check to run on it. The constructor is private, so a request
 * comes only from the nested builder. Both fields are final, so a request cannot change after
 * buildRequest.
 */
package com.quaralia.authenticator.api.domain.request;

import com.quaralia.authenticator.handler.checktoken.CheckTokenType;

/**
 * 令牌校验请求
 */
public class OAuthRpcRequest
{
    private final String token;

    private final CheckTokenType checkType;

    private OAuthRpcRequest(String token, CheckTokenType checkType)
    {
        this.token = token;
        this.checkType = checkType;
    }

    public String getToken()
    {
        return token;
    }

    public CheckTokenType getCheckType()
    {
        return checkType;
    }

    public static CheckTokenRequestBuilder checkTokenRequest()
    {
        return new CheckTokenRequestBuilder();
    }

    public static class CheckTokenRequestBuilder
    {
        private String token;

        /**
         * Defaults to SERVER, so a builder whose checkType is never called still yields a request
         * with a check type.
         */
        private CheckTokenType checkType = CheckTokenType.SERVER;

        public CheckTokenRequestBuilder token(String token)
        {
            this.token = token;
            return this;
        }

        public CheckTokenRequestBuilder checkType(CheckTokenType checkType)
        {
            this.checkType = checkType;
            return this;
        }

        public OAuthRpcRequest buildRequest()
        {
            // No field is validated here, so the token may still be null in the built request.
            return new OAuthRpcRequest(token, checkType);
        }
    }
}
