/*
 * Reads privacy statements with SQL built from two shared fragments: a published-rows prefix that
 * ends in "and", to which each query appends its type condition, and a newest-first ordering by
 * publish time. Agreement lookups go straight to Frame_Privacy_Agree by statement and user.
 */
package com.quaralia.frame.service.organ.privacy.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.organ.privacy.api.IPrivacyServiceInternal;
import com.quaralia.frame.service.organ.privacy.entity.FramePrivacy;
import com.quaralia.frame.service.organ.privacy.entity.FramePrivacyAgree;

import org.springframework.stereotype.Service;

/**
 * 隐私声明，基于 Frame_Privacy 与 Frame_Privacy_Agree；取最近发布的版本
 */
@Service
public class PrivacyServiceImpl implements IPrivacyServiceInternal
{
    /**
     * Ends with "and", so every use must append a condition or the statement is incomplete.
     */
    private static final String PUBLISHED = "select * from frame_privacy where ispublish = 1 and ";

    private static final String LATEST = " order by publishtime desc";

    @Override
    public FramePrivacy getPublicPrivacy()
    {
        // Untyped means privacytype is null or an empty string; both are checked.
        return CommonDao.getInstance().find(PUBLISHED + "(privacytype is null or privacytype = '')" + LATEST,
                FramePrivacy.class);
    }

    @Override
    public FramePrivacy getPublicPrivacy(String privacyType)
    {
        // Equality only, so a null type matches no row here, unlike the no-argument form.
        return CommonDao.getInstance().find(PUBLISHED + "privacytype = ?" + LATEST, FramePrivacy.class, privacyType);
    }

    @Override
    public FramePrivacy getPrivacyByRowGuid(String rowGuid)
    {
        return StringUtil.isBlank(rowGuid) ? null : CommonDao.getInstance().find(FramePrivacy.class, rowGuid);
    }

    @Override
    public FramePrivacyAgree getUsedPrivacyAgreeByGuid(String privacyRowGuid, String userGuid)
    {
        // Matches privacyguid to one statement version's row guid, so an agreement to an older
        // version is not returned when asking about a newer one.
        return CommonDao.getInstance().find("select * from frame_privacy_agree where privacyguid = ? and userguid = ?",
                FramePrivacyAgree.class, privacyRowGuid, userGuid);
    }
}
