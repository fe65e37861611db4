/*
 * Holds the outcome of a token check, made through ok for a resolved login or through error for a
 * failure. success decides from the fields rather than from code, so an ok response with an empty
 * login name still counts as failed.
 */
package com.quaralia.authenticator.api.domain.response;

/**
 * 令牌校验应答：成功时为登录名、客户端和租户，失败时为错误
 */
public class OAuthRpcResponse
{
    private String loginId;

    private String clientId;

    private String lesseeSysName;

    private String error;

    private String errorDescription;

    /**
     * Starts at 200, which ok leaves untouched; only error sets another value.
     */
    private int code = 200;

    public static OAuthRpcResponse ok(String loginId, String clientId, String lesseeSysName)
    {
        OAuthRpcResponse r = new OAuthRpcResponse();
        r.loginId = loginId;
        r.clientId = clientId;
        r.lesseeSysName = lesseeSysName;
        return r;
    }

    public static OAuthRpcResponse error(int code, String error, String errorDescription)
    {
        OAuthRpcResponse r = new OAuthRpcResponse();
        r.code = code;
        r.error = error;
        r.errorDescription = errorDescription;
        return r;
    }

    public boolean success()
    {
        // Example: ok("", "c1", "t1") has no error, yet fails here because the login name is
        // empty.
        return error == null && loginId != null && !loginId.isEmpty();
    }

    public String getLoginId()
    {
        return loginId;
    }

    public String getClientId()
    {
        return clientId;
    }

    public String getLesseeSysName()
    {
        return lesseeSysName;
    }

    public String getError()
    {
        return error;
    }

    public String getErrorDescription()
    {
        return errorDescription;
    }

    public int getCode()
    {
        return code;
    }
}
