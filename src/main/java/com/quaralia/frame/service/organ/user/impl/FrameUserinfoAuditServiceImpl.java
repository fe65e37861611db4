/*
 * Copies a fixed set of editable columns in both directions between a user with its extension
 * record and the form object. Two static column-name arrays drive both methods. A new form gets a
 * random row guid and the user's guid, and copying back only changes the entities passed in.
 */
package com.quaralia.frame.service.organ.user.impl;

import com.quaralia.frame.service.organ.user.api.IFrameUserinfoAuditService;
import com.quaralia.frame.service.organ.user.entity.FrameUser;
import com.quaralia.frame.service.organ.user.entity.FrameUserExtendInfo;
import com.quaralia.frame.service.organ.user.entity.FrameUserinfoAudit;

import java.util.UUID;

import org.springframework.stereotype.Service;

/**
 * “修改个人信息”表单与用户、扩展信息之间按列复制可编辑字段，不写库
 */
@Service
public class FrameUserinfoAuditServiceImpl implements IFrameUserinfoAuditService
{
    /**
     * Columns copied to and from FrameUser. A name added here applies to both directions.
     */
    private static final String[] USER_FIELDS = {"mobile", "telephoneoffice", "telephonehome", "email",
        "pinyininitials" };

    /**
     * Columns copied to and from FrameUserExtendInfo, also in both directions.
     */
    private static final String[] EXTEND_FIELDS = {"identitycardnum", "carnum", "postaladdress", "qqnumber" };

    @Override
    public FrameUserinfoAudit convertFrameUserToAudit(FrameUser user, FrameUserExtendInfo extendInfo)
    {
        FrameUserinfoAudit audit = new FrameUserinfoAudit();
        // Each conversion makes a new form identity, so two calls for the same user give different
        // row guids.
        audit.set("rowguid", UUID.randomUUID().toString());
        audit.set("userguid", user.getUserGuid());
        for (String field : USER_FIELDS) {
            audit.set(field, user.get(field));
        }
        for (String field : EXTEND_FIELDS) {
            // When there is no extension record, these form fields are set to null instead of
            // failing.
            audit.set(field, extendInfo == null ? null : extendInfo.get(field));
        }
        return audit;
    }

    @Override
    public void convertToFrameUserAndExtend(FrameUserinfoAudit audit, FrameUser user, FrameUserExtendInfo extendInfo)
    {
        // Every listed user column is overwritten with whatever the form holds for it.
        for (String field : USER_FIELDS) {
            user.set(field, audit.get(field));
        }
        // When there is no extension record, the form's extension values are not applied.
        if (extendInfo != null) {
            for (String field : EXTEND_FIELDS) {
                extendInfo.set(field, audit.get(field));
            }
        }
    }
}
