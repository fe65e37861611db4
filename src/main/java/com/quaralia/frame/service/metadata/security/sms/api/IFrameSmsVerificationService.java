/*
 * Contract for reading sent SMS verification records by mobile number and SMS number, and for
 * saving one record back.
 */
package com.quaralia.frame.service.metadata.security.sms.api;

import com.quaralia.frame.service.metadata.security.sms.entity.FrameSmsVerification;

import java.util.List;

/**
 * 短信验证码
 */
public interface IFrameSmsVerificationService
{
    /**
     * 手机号与短信编号对应的验证码记录（可修改的列表）
     */
    List<FrameSmsVerification> getFrameSmsVerificationList(String mobileNumber, String smsNo);

    void update(FrameSmsVerification record);
}
