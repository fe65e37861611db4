/*
 * Keeps the Spring ApplicationContext in a static field so that code which is not a Spring bean
 * can look beans up by name or type. Spring fills the field through setApplicationContext when it
 * creates this component. Every static lookup must run after that, because before it the field is
 * null and getBean fails with a NullPointerException. getCglibTarget separately unwraps AOP
 * proxies down to the object behind them.
 */
package com.quaralia.frame.spring.util;

import org.springframework.aop.framework.Advised;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 持有 Spring ApplicationContext 的静态入口
 */
@Component
public class SpringContextUtil implements ApplicationContextAware
{
    /**
     * One field is shared by all callers and all instances, so the last context handed to any
     * instance is the one used.
     */
    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException
    {
        setContext(context);
    }

    private static void setContext(ApplicationContext context)
    {
        applicationContext = context;
    }

    public static ApplicationContext getApplicationContext()
    {
        return applicationContext;
    }

    /** 按名称取 bean；没有该名称时为 null */
    @SuppressWarnings("unchecked")
    public static <T> T getBean(String name)
    {
        // containsBean is checked first so that an unknown name yields null instead of the
        // NoSuchBeanDefinitionException that getBean(String) throws; a null name also yields null.
        if (name == null || !applicationContext.containsBean(name)) {
            return null;
        }
        return (T) applicationContext.getBean(name);
    }

    /** 按类型取唯一的 bean */
    public static <T> T getBean(Class<T> cls)
    {
        // Unlike the name lookup, a missing or ambiguous type is not turned into null, and
        // Spring's exception reaches the caller.
        return applicationContext.getBean(cls);
    }

    /** AOP/CGLIB 代理背后的目标对象；不是代理时为其本身，null 为 null */
    public static Object getCglibTarget(Object bean)
    {
        Object current = bean;
        try {
            // Loops because a proxy may wrap another proxy, so a proxy around a proxy around X
            // returns X. It stops at the first object that is not Advised, or when a target source
            // yields null, in which case the last proxy is returned.
            while (current instanceof Advised) {
                Object target = ((Advised) current).getTargetSource().getTarget();
                if (target == null) {
                    break;
                }
                current = target;
            }
        }
        catch (Exception e) {
            // getTarget declares Exception, so any failure is rethrown unchecked with the cause
            // kept.
            throw new IllegalStateException(e);
        }
        return current;
    }
}
