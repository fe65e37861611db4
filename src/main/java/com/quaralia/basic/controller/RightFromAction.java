package com.quaralia.basic.controller;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标示是从哪个Controller里面取的权限
 */

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RightFromAction {

    /**
     * 取权限的BaseController子类
     */
    public Class<? extends BaseController>[] value();

}
