/*
 * Declares the lookup of user-to-role link rows by the value of one column, with an optional sort
 * column and sort direction.
 */
package com.quaralia.frame.service.organ.userrole.api;

import com.quaralia.frame.service.organ.userrole.entity.FrameUserRoleRelation;

import java.util.List;

/**
 * 用户与角色的关联
 */
public interface IUserRoleRelationService
{
    List<FrameUserRoleRelation> getRelationListByField(String fieldName, String fieldValue, String sortField,
            String sortOrder);
}
