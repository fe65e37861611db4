/*
 * Lets the login framework look up beans in a Spring container by name or by type, and reach its
 * ApplicationContext.
 */
package com.quaralia.authenticator.container;

import org.springframework.context.ApplicationContext;

/**
 * 登录框架查看Spring容器的接口
 */
public interface ISpringCloudContainerInfo
{
    <T> T getComponent(String componentName);

    <T> T getComponent(Class<T> cls);

    ApplicationContext getApplicationContext();
}
