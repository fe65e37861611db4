package com.quaralia.frame.service.sso.onetimepassword.api;

import com.quaralia.frame.service.sso.onetimepassword.entity.FrameOneTimePwd;

/**
 * 动态口令
 */
public interface IOneTimePwdService
{
    /**
     * 该用户的该口令；没有时为null
     */
    FrameOneTimePwd getOneTimePwdinfo(String loginId, String oneTimePassword);

    /**
     * 删除（用过的）口令
     */
    void delOneTimePassword(String loginId, String oneTimePassword);
}
