package com.quaralia.basic.controller;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 与其他BaseController相关联。
 * <p>
 * 在控制类上加@RightRelation(FormDomainController.class)
 */

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RightRelation {

    /**
     * 所关联的Controller
     */
    public Class<? extends BaseController> value();

}
