/*
 * Eagerly created singleton that turns login message codes into display text.
 */
package com.quaralia.authenticator.log;

import java.util.HashMap;
import java.util.Map;

/**
 * 单点登录的提示文字
 */
public class SSOLogCode
{
    private static final SSOLogCode INSTANCE = new SSOLogCode();

    private final Map<String, String> messages = new HashMap<>();

    private SSOLogCode()
    {
        messages.put("E100010", "系统不能完成您的登录请求，用户不存在或已被删除！");
    }

    public static SSOLogCode getInstance()
    {
        return INSTANCE;
    }

    public String getMsg(String code)
    {
        String msg = messages.get(code);
        // A known code gives its message followed by the code, e.g. "E100010" yields the text plus
        // "(E100010)"; any unknown code is returned unchanged.
        return msg == null ? code : msg + "(" + code + ")";
    }
}
