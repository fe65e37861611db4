package com.quaralia.basic.controller.authorize;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @Description: 远程命令安全防护白名单，适用于防护接口的参数中可能包含一些特殊字符，不会引起命令攻击
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface IgnoreCMDDefense {

}
