package com.quaralia.frame.service.exun;

/**
 * 即时通讯的用户信息来源（实现类由配置 ExunImplClass9 或 @ExunImpl 指定，需有公共无参构造）
 */
public interface ExunHandler
{
    /**
     * 用户显示名，空表示用户不存在
     */
    String getUserInfo(String userGuid);

    /**
     * 用户头像
     */
    byte[] getUserPicContent(String userGuid);
}
