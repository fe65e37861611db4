package com.quaralia.frame.service.metadata.saas.lessee.api;

import com.quaralia.frame.service.metadata.saas.lessee.entity.FrameLessee;

/**
 * 租户（登录）
 */
public interface ILesseeService
{
    /**
     * 按登录名 @ 后的系统名查找租户，没有时为 null
     */
    FrameLessee findFrameLesseeByLesseeSysName(String lesseeSysName);
}
