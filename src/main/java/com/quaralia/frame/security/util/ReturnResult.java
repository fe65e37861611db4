/*
 * Immutable outcome of a parameter check that can only be built through ok or fail. A success has
 * a null code and null messages.
 */
package com.quaralia.frame.security.util;

/**
 * 参数安全检查的结果：失败时带错误码、日志文字和给用户的提示
 */
public class ReturnResult
{
    private final boolean success;

    private final String errorCode;

    /**
     * Text meant for logs; ParamCheck puts the offending value in it.
     */
    private final String errorLogInfo;

    /**
     * Message meant for display to the user, without the raw value.
     */
    private final String errorShowInfo;

    private ReturnResult(boolean success, String errorCode, String errorLogInfo, String errorShowInfo)
    {
        this.success = success;
        this.errorCode = errorCode;
        this.errorLogInfo = errorLogInfo;
        this.errorShowInfo = errorShowInfo;
    }

    public static ReturnResult ok()
    {
        // Each call creates a new object, so test results with getSuccess rather than by identity.
        return new ReturnResult(true, null, null, null);
    }

    public static ReturnResult fail(String errorCode, String errorLogInfo, String errorShowInfo)
    {
        return new ReturnResult(false, errorCode, errorLogInfo, errorShowInfo);
    }

    public boolean getSuccess()
    {
        return success;
    }

    public String getErrorCode()
    {
        return errorCode;
    }

    public String getErrorLogInfo()
    {
        return errorLogInfo;
    }

    public String getErrorShowInfo()
    {
        return errorShowInfo;
    }
}
