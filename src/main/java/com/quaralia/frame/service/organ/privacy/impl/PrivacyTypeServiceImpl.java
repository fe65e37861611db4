/*
 * Finds the default privacy statement type, a row of Frame_Privacy_Type whose isdefault column is
 * 1, through a single CommonDao query.
 */
package com.quaralia.frame.service.organ.privacy.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.frame.service.organ.privacy.api.IPrivacyTypeService;
import com.quaralia.frame.service.organ.privacy.entity.FramePrivacyType;

import org.springframework.stereotype.Service;

/**
 * 隐私声明类别，基于 Frame_Privacy_Type
 */
@Service
public class PrivacyTypeServiceImpl implements IPrivacyTypeService
{
    @Override
    public FramePrivacyType getdefaultPrivacy()
    {
        return CommonDao.getInstance().find("select * from frame_privacy_type where isdefault = 1",
                FramePrivacyType.class);
    }
}
