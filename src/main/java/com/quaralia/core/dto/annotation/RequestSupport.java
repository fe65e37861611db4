/*
 * Declares a method annotation kept at runtime, so a caller can read by reflection which
 * RequestType values a cmd method accepts.
 */
package com.quaralia.core.dto.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * cmd 方法允许的请求方式；未标注时只允许 POST
 */
@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RequestSupport
{
    RequestType[] type();
}
