/*
 * Spring service that reads and writes frame_smsverification through the shared CommonDao
 * singleton.
 */
package com.quaralia.frame.service.metadata.security.sms.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.frame.service.metadata.security.sms.api.IFrameSmsVerificationService;
import com.quaralia.frame.service.metadata.security.sms.entity.FrameSmsVerification;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 短信验证码服务
 */
@Service
public class FrameSmsVerificationServiceImpl implements IFrameSmsVerificationService
{
    @Override
    public List<FrameSmsVerification> getFrameSmsVerificationList(String mobileNumber, String smsNo)
    {
        // Both the mobile number and the SMS number must match exactly, and descending createtime
        // puts the most recently created record at index 0.
        return CommonDao.getInstance().findList(
                "select * from frame_smsverification where mobilenumber = ? and smsno = ? order by createtime desc",
                FrameSmsVerification.class, mobileNumber, smsNo);
    }

    @Override
    public void update(FrameSmsVerification record)
    {
        // Passes the whole entity to CommonDao.update; the entity's declared key is rowguid, so
        // the record should keep the rowguid it was read with.
        CommonDao.getInstance().update(record);
    }
}
