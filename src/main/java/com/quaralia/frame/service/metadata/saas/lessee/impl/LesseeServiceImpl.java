/*
 * Looks up a login tenant through CommonDao by its system name.
 */
package com.quaralia.frame.service.metadata.saas.lessee.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.frame.service.metadata.saas.lessee.api.ILesseeService;
import com.quaralia.frame.service.metadata.saas.lessee.entity.FrameLessee;

import org.springframework.stereotype.Service;

/**
 * 租户（登录）服务
 */
@Service
public class LesseeServiceImpl implements ILesseeService
{
    @Override
    public FrameLessee findFrameLesseeByLesseeSysName(String lesseeSysName)
    {
        // Exact match on lesseesysname with no status condition, so disabled tenants are returned
        // too.
        return CommonDao.getInstance().find("select * from frame_tenant where lesseesysname = ?", FrameLessee.class,
                lesseeSysName);
    }
}
