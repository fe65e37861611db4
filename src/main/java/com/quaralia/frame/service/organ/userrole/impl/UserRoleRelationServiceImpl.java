/*
 * Implements the relation lookup by splicing only the column name that OrganSqlUtil has checked
 * and lower-cased into the SQL text. The caller's value goes in as a bound parameter, so only the
 * column name is ever concatenated.
 */
package com.quaralia.frame.service.organ.userrole.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.organ.userrole.api.IUserRoleRelationService;
import com.quaralia.frame.service.organ.userrole.entity.FrameUserRoleRelation;
import com.quaralia.frame.service.organ.util.OrganSqlUtil;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 用户角色关联，基于 Frame_UserRoleRelation
 */
@Service
public class UserRoleRelationServiceImpl implements IUserRoleRelationService
{
    @Override
    public List<FrameUserRoleRelation> getRelationListByField(String fieldName, String fieldValue, String sortField,
            String sortOrder)
    {
        String column = OrganSqlUtil.column(fieldName);
        // A field name that fails the column check gives an empty list and no query is run.
        if (column == null) {
            return new ArrayList<>();
        }
        // Offset 0 and page size -1 go straight to findPageList, and a blank sort field is passed
        // as null.
        return CommonDao.getInstance().findPageList("select * from frame_userrolerelation where " + column + " = ?",
                FrameUserRoleRelation.class, 0, -1, StringUtil.isBlank(sortField) ? null : sortField, sortOrder,
                fieldValue);
    }
}
