/*
 * Adapts the authenticator's container lookup interface to Spring by passing each request straight
 * to SpringContextUtil: beans by name or by type, and the application context itself, with no
 * caching here.
 */
package com.quaralia.basic.shiro.containerinfo;

import com.quaralia.authenticator.container.ISpringCloudContainerInfo;
import com.quaralia.frame.spring.util.SpringContextUtil;

import org.springframework.context.ApplicationContext;

public class SpringCloudContainerInfoImpl implements ISpringCloudContainerInfo
{
    @Override
    public <T> T getComponent(String componentName) {
        return SpringContextUtil.getBean(componentName);
    }

    @Override
    public <T> T getComponent(Class<T> cls) {
        return SpringContextUtil.getBean(cls);
    }

    @Override
    public ApplicationContext getApplicationContext() {
        return SpringContextUtil.getApplicationContext();
    }
}
