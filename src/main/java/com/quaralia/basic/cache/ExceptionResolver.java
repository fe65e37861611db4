/*
 * Logs an unhandled exception and builds a JSON error answer with code 500 from the first message
 * found along its cause chain.
 */
package com.quaralia.basic.cache;

import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.utils.log.LogUtil;

import org.slf4j.Logger;

/**
 * 把未处理的异常转为框架的 json 错误应答并记录日志
 */
public class ExceptionResolver
{
    private static final Logger log = LogUtil.getSLF4JLog(ExceptionResolver.class);

    /**
     * @return 错误应答 {"status":{"code":500,"text":...,"url":""}}
     */
    public String resolve(Exception e)
    {
        log.error(e.getMessage(), e);
        Throwable cause = e;
        // Stops at the first cause with a message or at the end of the chain. For example, a
        // wrapper with a null message around a cause "disk full" gives "disk full".
        while (cause.getMessage() == null && cause.getCause() != null) {
            cause = cause.getCause();
        }
        String text = cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage();
        // Text from ";E1000" onward is cut off. Because the test is > 0, a marker at index 0 is
        // kept.
        int code = text.indexOf(";E1000");
        if (code > 0) {
            text = text.substring(0, code);
        }
        // true makes the object keep insertion order, so keys come out as code, text, url.
        JSONObject status = new JSONObject(true);
        status.put("code", 500);
        status.put("text", text);
        status.put("url", "");
        JSONObject answer = new JSONObject(true);
        answer.put("status", status);
        return answer.toJSONString();
    }
}
