/*
 * Declares lookups of the published privacy statement, untyped or by type, and of one user's
 * agreement to one statement version.
 */
package com.quaralia.frame.service.organ.privacy.api;

import com.quaralia.frame.service.organ.privacy.entity.FramePrivacy;
import com.quaralia.frame.service.organ.privacy.entity.FramePrivacyAgree;

/**
 * 隐私声明
 */
public interface IPrivacyService
{
    /**
     * 已发布的无类别隐私声明
     */
    FramePrivacy getPublicPrivacy();

    /**
     * The latest published statement of the given type.
     */
    FramePrivacy getPublicPrivacy(String privacyType);

    /**
     * Found by statement row guid together with user guid.
     */
    FramePrivacyAgree getUsedPrivacyAgreeByGuid(String privacyRowGuid, String userGuid);
}
