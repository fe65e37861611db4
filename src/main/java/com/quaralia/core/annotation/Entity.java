/*
 * Runtime annotation giving the table and key columns an entity class maps to, read by BaseEntity.
 */
package com.quaralia.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 实体对应的表名与主键列（小写列名）
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Entity
{
    String table();

    String[] id();
}
