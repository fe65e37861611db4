/*
 * Answers chat user lookups from the platform user service: a user's name by guid, and the picture
 * bytes from the extended user info.
 */
package com.quaralia.basic.bizlogic.exun.impl;

import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.frame.service.exun.ExunHandler;
import com.quaralia.frame.service.organ.user.api.IUserService;
import com.quaralia.frame.service.organ.user.entity.FrameUserExtendInfo;

/**
 * 即时通讯默认的用户信息来源：平台用户的显示名与头像
 */
public class ExunDefaultImpl9 implements ExunHandler
{
    /**
     * Resolved once from the container when the handler is constructed.
     */
    private final IUserService userService = ContainerFactory.getContainInfo().getComponent(IUserService.class);

    @Override
    public String getUserInfo(String userGuid)
    {
        return userService.getUserNameByUserGuid(userGuid);
    }

    @Override
    public byte[] getUserPicContent(String userGuid)
    {
        FrameUserExtendInfo info = userService.getUserExtendInfoWithPicContent(userGuid);
        // Never returns null: missing extended info or a missing picture gives an empty array.
        return info == null || info.getPicContent() == null ? new byte[0] : info.getPicContent();
    }
}
