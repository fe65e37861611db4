/*
 * Keeps one process-wide registry of login plugins, looked up by flow name and created lazily from
 * class names in configuration. Each getter prefixes the flow name with its kind and calls bean.
 * bean reads the class name for that key, prefers a single matching bean from the Spring container
 * reached through containerinfo, and otherwise instantiates the class with its no-argument
 * constructor. Results are cached per key for the life of the process, including the absence of an
 * entry, so later configuration changes are not seen. The security manager, log manager and
 * parameter handler are fixed implementations created along with the singleton.
 */
package com.quaralia.authenticator.factory;

import com.quaralia.authenticator.asutils.SSOConfigEnvironment;
import com.quaralia.authenticator.container.ISpringCloudContainerInfo;
import com.quaralia.authenticator.datamgt.ILogManager;
import com.quaralia.authenticator.datamgt.ILoginSecurityManager;
import com.quaralia.authenticator.loginflow.authenticationlistener.NamedAuthenticationListener;
import com.quaralia.authenticator.loginflow.credentialsmatcher.NamedCredentialsMatcher;
import com.quaralia.authenticator.loginflow.identitybuilder.AbstractIdentityBuilder;
import com.quaralia.authenticator.loginflow.userservice.NamedUserService;
import com.quaralia.authenticator.mgt.LoginInternalInterface;
import com.quaralia.authenticator.params.OAuth2ParamsHandler;
import com.quaralia.sso.frame.mgt.FrameLogManagerImpl;
import com.quaralia.sso.frame.mgt.FrameLoginSecurityManagerImpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 登录框架插件工厂。各登录流程的组件按配置（sso.properties）登记，键为
 * identitybuilder.&lt;流程名&gt;、userservice.&lt;流程名&gt;、credentialsmatcher.&lt;流程名&gt;、
 * authenticationlistener.&lt;流程名&gt;、logininternal.&lt;流程名&gt;，自定义钩子在前面加 custom.，值为类名。
 */
public class ContextBeanFactory
{
    private static final ContextBeanFactory INSTANCE = new ContextBeanFactory();

    /**
     * Marker cached for keys with no configured class, because ConcurrentHashMap cannot store
     * null; it lets an unconfigured key be answered without reading configuration again.
     */
    private static final Object NONE = new Object();

    private final ILoginSecurityManager loginSecurityManager = new FrameLoginSecurityManagerImpl();

    private final ILogManager logManager = new FrameLogManagerImpl();

    private final OAuth2ParamsHandler paramsHandler = new OAuth2ParamsHandler();

    /**
     * Maps each configuration key to its created plugin or to NONE; it is concurrent so request
     * threads can share it.
     */
    private final Map<String, Object> beans = new ConcurrentHashMap<>();

    private ContextBeanFactory()
    {
    }

    public static ContextBeanFactory getInstance()
    {
        return INSTANCE;
    }

    public ILoginSecurityManager getLoginSecurityManager()
    {
        return loginSecurityManager;
    }

    public ILogManager getLogManager()
    {
        return logManager;
    }

    public OAuth2ParamsHandler getSSOParamsHandler()
    {
        return paramsHandler;
    }

    public LoginInternalInterface getLoginInternalInterface(String flowName)
    {
        return bean("logininternal." + flowName);
    }

    public AbstractIdentityBuilder getIdentityBuilder(String flowName)
    {
        return bean("identitybuilder." + flowName);
    }

    public NamedUserService getUserService(String flowName)
    {
        return bean("userservice." + flowName);
    }

    public NamedCredentialsMatcher getCredentialsMatcher(String flowName)
    {
        return bean("credentialsmatcher." + flowName);
    }

    public NamedAuthenticationListener getAuthenticationListener(String flowName)
    {
        return bean("authenticationlistener." + flowName);
    }

    public AbstractIdentityBuilder getCustomIdentityBuilder(String flowName)
    {
        return bean("custom.identitybuilder." + flowName);
    }

    public NamedUserService getCustomUserService(String flowName)
    {
        return bean("custom.userservice." + flowName);
    }

    public NamedCredentialsMatcher getCustomCredentialsMatcher(String flowName)
    {
        return bean("custom.credentialsmatcher." + flowName);
    }

    public NamedAuthenticationListener getCustomAuthenticationListener(String flowName)
    {
        return bean("custom.authenticationlistener." + flowName);
    }

    /**
     * 登录框架看到的容器（配置 containerinfo 为 ISpringCloudContainerInfo 实现类名）；未配置时为null
     */
    public ISpringCloudContainerInfo getContainerInfo()
    {
        return bean("containerinfo");
    }

    /**
     * 插件类在容器中恰有一个 bean 时用它
     */
    private Object containerBean(Class<?> cls)
    {
        // Resolving containerinfo itself goes through bean, so the container lookup is skipped for
        // ISpringCloudContainerInfo types; without this, getContainerInfo would call back into
        // itself.
        ISpringCloudContainerInfo container = ISpringCloudContainerInfo.class.isAssignableFrom(cls) ? null
                : getContainerInfo();
        if (container == null || container.getApplicationContext() == null) {
            return null;
        }
        String[] names = container.getApplicationContext().getBeanNamesForType(cls);
        // Zero or several beans of the type give null, and the caller then creates a new instance;
        // with exactly one name, for example ["x"], that bean is returned.
        return names.length == 1 ? container.getComponent(names[0]) : null;
    }

    /**
     * 按配置的类名创建（并缓存）插件，容器中有该类的 bean 时取 bean；未配置时为null
     */
    @SuppressWarnings("unchecked")
    private <T> T bean(String key)
    {
        // Fast path: a cached plugin or NONE is returned without touching configuration or
        // reflection.
        Object bean = beans.get(key);
        if (bean == null) {
            String className = SSOConfigEnvironment.getConfigValue(key);
            if (className == null || className.isEmpty()) {
                // A missing or empty class name is cached as NONE and reported to callers as null.
                bean = NONE;
            }
            else {
                try {
                    Class<?> cls = Class.forName(className);
                    bean = containerBean(cls);
                    if (bean == null) {
                        bean = cls.getDeclaredConstructor().newInstance();
                    }
                }
                catch (ReflectiveOperationException e) {
                    // Any reflective failure, such as an unknown class, no no-argument
                    // constructor, or a constructor that throws, becomes IllegalStateException
                    // naming the key and class; nothing is cached, so the next call tries again.
                    throw new IllegalStateException("登录插件 " + key + " = " + className + " 无法创建", e);
                }
            }
            // Two threads may create the plugin at the same time; putIfAbsent keeps whichever
            // object was stored first, and both callers return that one.
            Object prev = beans.putIfAbsent(key, bean);
            if (prev != null) {
                bean = prev;
            }
        }
        // The cast is unchecked, so a configured class of the wrong type fails with
        // ClassCastException in the typed getter that called bean.
        return bean == NONE ? null : (T) bean;
    }
}
