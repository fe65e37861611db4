/*
 * Loads the signed-in user's base record and extended info (including picture content) when the
 * "modify my info" page loads, and exposes both to the page through getters and setters. Both
 * lookups use the session's user guid, so the two objects describe the same user. The controller
 * is request-scoped and carries a RightRelation annotation that points at MyInfoModifyAction.
 */
package com.quaralia.basic.controller.sysconf.personalset;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.controller.RightRelation;
import com.quaralia.frame.service.organ.user.api.IUserServiceInternal;
import com.quaralia.frame.service.organ.user.entity.FrameUser;
import com.quaralia.frame.service.organ.user.entity.FrameUserExtendInfo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * “我的首页-修改我的信息”页面对应的后台
 */
@RestController("myinfomodifydetailaction")
@Scope("request")
@RightRelation(MyInfoModifyAction.class)
public class MyInfoModifyDetailAction extends BaseController
{
    /**
     * Stays null until pageLoad runs.
     */
    private FrameUser frameUser;

    private FrameUserExtendInfo userExtendInfo;

    @Autowired
    private IUserServiceInternal userService;

    @Override
    public void pageLoad() {
        // Looks the user up by the "userguid" field. The extended-info call below uses the same
        // guid so that its data matches this record.
        frameUser = userService.getUserByUserField("userguid", userSession.getUserGuid());
        userExtendInfo = userService.getUserExtendInfoWithPicContent(userSession.getUserGuid());
    }

    public FrameUser getFrameUser() {
        return frameUser;
    }

    public void setFrameUser(FrameUser frameUser) {
        this.frameUser = frameUser;
    }

    public FrameUserExtendInfo getUserExtendInfo() {
        return userExtendInfo;
    }

    public void setUserExtendInfo(FrameUserExtendInfo userExtendInfo) {
        this.userExtendInfo = userExtendInfo;
    }
}
