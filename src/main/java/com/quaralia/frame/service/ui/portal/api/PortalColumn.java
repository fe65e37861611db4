/*
 * Carries a name and a value, may be placed on types and methods, and is kept at runtime so it can
 * be read by reflection.
 */
package com.quaralia.frame.service.ui.portal.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记门户数据提供类及其子栏目
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface PortalColumn
{
    String name();

    String value();
}
