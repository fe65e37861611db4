/*
 * Resolves classes by name, instantiates them through their no-argument constructor, and invokes
 * public methods chosen by name and arguments. The by-name invokers scan the target's public
 * methods for the first whose name, arity and argument types fit. Every call funnels through
 * invoke, which rethrows exceptions raised by the called method.
 */
package com.quaralia.core.utils.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.lang3.ClassUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 反射工具：按类名建新实例、按名称和参数调用公共方法
 */
public class ReflectUtil
{
    private static final Logger log = LoggerFactory.getLogger(ReflectUtil.class);

    private ReflectUtil()
    {
    }

    /** 每次用公共无参构造建一个新实例；类名为空时为 null，类不存在或无法实例化时记日志并返回 null */
    public static Object getObjByClassName(String className)
    {
        if (className == null || className.trim().isEmpty()) {
            return null;
        }
        try {
            // getDeclaredConstructor also finds a non-public no-arg constructor, but newInstance
            // then throws IllegalAccessException, which is logged and yields null like a missing
            // class.
            return Class.forName(className.trim()).getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException | LinkageError e) {
            log.error("cannot instantiate " + className, e);
            return null;
        }
    }

    /**
     * Class.forName also runs the static initializer, and a failing initializer is reported as
     * absent because ExceptionInInitializerError is a LinkageError.
     */
    public static boolean exist(String className)
    {
        try {
            Class.forName(className);
            return true;
        }
        catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    public static Object invokeMethodWithObj(Object target, String methodName)
    {
        return invokeMethodWithObjHasParame(target, methodName, new Object[0]);
    }

    /** 按方法名和参数个数选公共方法，实参类型须可赋值（null 可赋给非基本类型） */
    public static Object invokeMethodWithObjHasParame(Object target, String methodName, Object[] args)
    {
        // A null argument array is treated as a zero-argument call.
        Object[] a = args == null ? new Object[0] : args;
        for (Method m : target.getClass().getMethods()) {
            // The first match in getMethods order wins, so when two overloads both fit the
            // arguments either may be chosen.
            if (m.getName().equals(methodName) && m.getParameterCount() == a.length && fits(m.getParameterTypes(), a)) {
                return invoke(m, target, a);
            }
        }
        throw new IllegalArgumentException("no method " + methodName + " with " + a.length + " arguments on "
                + target.getClass().getName());
    }

    /**
     * Exact lookup by parameter types, for when null arguments or overloads would make the
     * name-and-arity search ambiguous; a missing method becomes IllegalArgumentException.
     */
    public static Object invokeMethodWithObjHasParame(Object target, String methodName, Object[] args,
            Class<?>[] paramTypes)
    {
        try {
            return invoke(target.getClass().getMethod(methodName, paramTypes), target, args);
        }
        catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** 先实例化 className，再调用其方法 */
    public static Object invokeMethodHasParame(String className, String methodName, Object[] args)
    {
        Object target = getObjByClassName(className);
        if (target == null) {
            throw new IllegalArgumentException("cannot instantiate " + className);
        }
        return invokeMethodWithObjHasParame(target, methodName, args);
    }

    private static boolean fits(Class<?>[] types, Object[] args)
    {
        for (int i = 0; i < types.length; i++) {
            // ClassUtils.isAssignable with autoboxing on lets an Integer argument fit an int
            // parameter; null fits only reference types, since a primitive cannot receive it.
            if (args[i] == null ? types[i].isPrimitive() : !ClassUtils.isAssignable(args[i].getClass(), types[i], true)) {
                return false;
            }
        }
        return true;
    }

    /** 调用方法；方法抛出的运行时异常和 Error 原样抛出，其他异常包装为 IllegalStateException */
    public static Object invoke(Method m, Object target, Object... args)
    {
        try {
            // trySetAccessible lets public methods declared in non-public classes be called; its
            // result is ignored, so a refused request surfaces as IllegalAccessException.
            m.trySetAccessible();
            return m.invoke(target, args);
        }
        catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            if (t instanceof Error) {
                throw (Error) t;
            }
            throw new IllegalStateException(t);
        }
        catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
