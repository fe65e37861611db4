package com.quaralia.core.utils.convert;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 类型转换
 */
public class ConvertUtil
{
    private ConvertUtil()
    {
    }

    /** "true"（不区分大小写）或 "1" 为 true */
    public static boolean convertStringToBoolean(String value)
    {
        return value != null && ("true".equalsIgnoreCase(value.trim()) || "1".equals(value.trim()));
    }

    /** 完整堆栈文本，换行统一为 \r\n */
    public static String getStackTrace(Throwable e)
    {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw, true));
        return sw.toString().replace("\r\n", "\n").replace("\n", "\r\n");
    }
}
