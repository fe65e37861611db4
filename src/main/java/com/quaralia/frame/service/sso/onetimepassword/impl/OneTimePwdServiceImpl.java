/*
 * Finds and deletes one-time passwords by exact match on both login name and password text through
 * CommonDao. Neither query checks the expiry time.
 */
package com.quaralia.frame.service.sso.onetimepassword.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.frame.service.sso.onetimepassword.api.IOneTimePwdService;
import com.quaralia.frame.service.sso.onetimepassword.entity.FrameOneTimePwd;

import org.springframework.stereotype.Service;

@Service
public class OneTimePwdServiceImpl implements IOneTimePwdService
{
    @Override
    public FrameOneTimePwd getOneTimePwdinfo(String loginId, String oneTimePassword)
    {
        return CommonDao.getInstance().find(
                "select * from frame_onetimepwd where loginid = ? and onetimepassword = ?", FrameOneTimePwd.class,
                loginId, oneTimePassword);
    }

    @Override
    public void delOneTimePassword(String loginId, String oneTimePassword)
    {
        // The delete removes every row with this pair, not only the one find returned, so
        // duplicates are removed together.
        CommonDao.getInstance().execute("delete from frame_onetimepwd where loginid = ? and onetimepassword = ?",
                loginId, oneTimePassword);
    }
}
