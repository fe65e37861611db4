/*
 * Looks up public methods on a class after ClassUtils.getUserClass replaces a CGLIB subclass with
 * the class it was generated from.
 */
package com.quaralia.core.utils.reflect;

import java.lang.reflect.Method;

import org.springframework.util.ClassUtils;

/**
 * 方法查找；CGLIB 代理类取其原始类（以便读取方法上的注解）
 */
public class MethodUtils
{
    private MethodUtils()
    {
    }

    /** 名为 methodName 的公共无参方法，没有时为 null */
    public static Method getAccessibleMethod(Class<?> cls, String methodName)
    {
        try {
            // getMethod includes inherited public methods, so one declared on a superclass is
            // found too.
            return ClassUtils.getUserClass(cls).getMethod(methodName);
        }
        catch (NoSuchMethodException e) {
            return null;
        }
    }

    /** 第一个名为 methodName 的公共方法（不论参数），没有时为 null */
    public static Method getMethodByName(Class<?> cls, String methodName)
    {
        // getMethods returns methods in no particular order, so with overloads the one returned is
        // not predictable.
        for (Method m : ClassUtils.getUserClass(cls).getMethods()) {
            if (m.getName().equals(methodName)) {
                return m;
            }
        }
        return null;
    }
}
