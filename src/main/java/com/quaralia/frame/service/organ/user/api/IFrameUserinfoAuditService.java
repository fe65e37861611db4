/*
 * Converts in both directions between a user plus its extension record and the editable form
 * object for personal-information changes. One method builds a new form from the current data. The
 * other copies the form's values back onto entities the caller supplies.
 */
package com.quaralia.frame.service.organ.user.api;

import com.quaralia.frame.service.organ.user.entity.FrameUser;
import com.quaralia.frame.service.organ.user.entity.FrameUserExtendInfo;
import com.quaralia.frame.service.organ.user.entity.FrameUserinfoAudit;

/**
 * “修改个人信息”表单与用户、扩展信息之间的转换
 */
public interface IFrameUserinfoAuditService
{
    FrameUserinfoAudit convertFrameUserToAudit(FrameUser user, FrameUserExtendInfo extendInfo);

    void convertToFrameUserAndExtend(FrameUserinfoAudit audit, FrameUser user, FrameUserExtendInfo extendInfo);
}
