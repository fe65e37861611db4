package com.quaralia.frame.service.organ.privacy.api;

import com.quaralia.frame.service.organ.privacy.entity.FramePrivacyType;

/**
 * 隐私声明类别
 */
public interface IPrivacyTypeService
{
    /**
     * 标为默认的类别，无则 null
     */
    FramePrivacyType getdefaultPrivacy();
}
