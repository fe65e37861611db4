package com.quaralia.basic.controller;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标示是从哪个Controller授权到的
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RightAuthTo {

    /**
     * 授权所对应的BaseController子类
     * 
     * @return 授权的BaseController
     */
    public Class<? extends BaseController>[] value();

}
