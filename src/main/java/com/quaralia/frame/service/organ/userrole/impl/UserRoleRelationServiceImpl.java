package com.quaralia.frame.service.organ.userrole.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.organ.userrole.api.IUserRoleRelationService;
import com.quaralia.frame.service.organ.userrole.entity.FrameUserRoleRelation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

/**
 * 用户角色关联，基于 Frame_UserRoleRelation
 */
@Service
public class UserRoleRelationServiceImpl implements IUserRoleRelationService
{
    private static final Pattern COLUMN = Pattern.compile("[a-z_][a-z0-9_]*");

    @Override
    public List<FrameUserRoleRelation> getRelationListByField(String fieldName, String fieldValue, String sortField,
            String sortOrder)
    {
        String column = fieldName == null ? "" : fieldName.toLowerCase(Locale.ROOT);
        if (!COLUMN.matcher(column).matches()) {
            return new ArrayList<>();
        }
        return CommonDao.getInstance().findPage("select * from frame_userrolerelation where " + column + " = ?",
                FrameUserRoleRelation.class, 0, -1, StringUtil.isBlank(sortField) ? null : sortField, sortOrder,
                fieldValue).getList();
    }
}
