/*
 * Adds a direct lookup of any privacy statement by its row guid, published or not.
 */
package com.quaralia.frame.service.organ.privacy.api;

import com.quaralia.frame.service.organ.privacy.entity.FramePrivacy;

/**
 * 隐私声明内部服务
 */
public interface IPrivacyServiceInternal extends IPrivacyService
{
    FramePrivacy getPrivacyByRowGuid(String rowGuid);
}
