/*
 * Static shortcuts that return SLF4J loggers by class or by name; the private constructor limits
 * callers to these methods.
 */
package com.quaralia.core.utils.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日志工厂
 */
public class LogUtil
{
    private LogUtil()
    {
    }

    public static Logger getSLF4JLog(Class<?> cls)
    {
        return LoggerFactory.getLogger(cls);
    }

    public static Logger getSLF4JLog(String name)
    {
        return LoggerFactory.getLogger(name);
    }
}
