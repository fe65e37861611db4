/*
 * Reports how much of the JVM's currently allocated heap is in use.
 */
package com.quaralia.core.utils.runtime;

/**
 * 运行时信息
 */
public class RuntimeHelper
{
    private RuntimeHelper()
    {
    }

    /** 已用堆内存（字节） */
    public static long usedMemory()
    {
        Runtime rt = Runtime.getRuntime();
        // The result includes garbage that has not yet been collected.
        return rt.totalMemory() - rt.freeMemory();
    }
}
