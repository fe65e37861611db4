/*
 * Row entity mapped to Frame_App_RoleRelation and keyed by rowguid, with no typed accessors of its
 * own.
 */
package com.quaralia.frame.service.organ.app.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 应用与角色或角色分类的关联
 */
@Entity(table = "Frame_App_RoleRelation", id = {"rowguid"})
public class AppRoleRelation extends BaseEntity
{
    private static final long serialVersionUID = 1L;
}
