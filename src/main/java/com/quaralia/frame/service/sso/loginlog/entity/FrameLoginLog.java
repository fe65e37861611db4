/*
 * Maps a frame_login_log row keyed by rowguid, with its columns read only through the generic
 * BaseEntity accessors.
 */
package com.quaralia.frame.service.sso.loginlog.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 登录日志（每次成功或计入的失败登录一行）
 */
@Entity(table = "frame_login_log", id = {"rowguid" })
public class FrameLoginLog extends BaseEntity
{
    private static final long serialVersionUID = 1L;
}
