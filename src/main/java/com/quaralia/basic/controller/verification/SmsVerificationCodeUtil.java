/*
 * Checks SMS verification codes during login and starts the phone verification step, reporting
 * every failure as a Shiro AuthenticationException. invokeSmsVerification always throws. When a
 * mobile number is known, it first saves that number in the HTTP session for a later step, then
 * throws a marker message that carries the user guid and a masked number. authentication looks up
 * the user, takes the newest matching SMS record, and checks it against the configured timeout. On
 * success it marks the record used.
 */
package com.quaralia.basic.controller.verification;

import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.container.ContainerFactory;

import com.quaralia.core.utils.security.SafeUtil;
import com.quaralia.core.utils.security.desensitized.SensitiveTypeEnum;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.core.utils.web.SessionUtil;
import com.quaralia.core.utils.web.WebUtil;
import com.quaralia.frame.service.metadata.security.sms.api.IFrameSmsVerificationService;
import com.quaralia.frame.service.metadata.security.sms.entity.FrameSmsVerification;
import com.quaralia.frame.service.organ.user.api.IUserServiceInternal;
import com.quaralia.frame.service.organ.user.entity.FrameUser;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.shiro.authc.AuthenticationException;

public class SmsVerificationCodeUtil
{
    /**
     * Both services are looked up once from the container when the class loads, and all calls
     * share them.
     */
    private static IUserServiceInternal userService = (IUserServiceInternal) ContainerFactory.getContainInfo()
            .getComponent(IUserServiceInternal.class);
    private static IFrameSmsVerificationService smsVerificationService = (IFrameSmsVerificationService) ContainerFactory
            .getContainInfo().getComponent(IFrameSmsVerificationService.class);

    /**
     * Session attribute key. Its value is a map whose only entry is "mobile".
     */
    public static final String VERIFICATIONINFO_MOBILE = "verificationInfo_mobile";

    public static void invokeSmsVerification(String userguid, String mobile, String errorMsg) {
        HttpSession session = WebUtil.getSession();

        // With no mobile number the user cannot get a code, so both branches below stop the login
        // with a message. A non-blank errorMsg is put in front of the standard text.
        if (StringUtil.isNotBlank(mobile)) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("mobile", mobile);
            session.setAttribute(VERIFICATIONINFO_MOBILE, map);
            // The session is handed to WebUtil.changeSession only after the attribute is set, so
            // the stored number goes with it.
            WebUtil.changeSession(session);
            // The message has the form "IsSecurityVerification?<userguid>&<masked mobile>", so the
            // caller can recognise this case and read the guid out of it.
            throw new AuthenticationException("IsSecurityVerification?" + userguid + "&"
                    + SafeUtil.getDesensitizedInput(mobile, SensitiveTypeEnum.MOBILE_PHONE));
        }
        else {
            if (StringUtil.isNotBlank(errorMsg))
                throw new AuthenticationException(
                        errorMsg + "，需要进行手机验证流程，请先和管理员联系，填写您的手机号码！");
            else
                throw new AuthenticationException("系统现在需要进行手机验证流程，请先和管理员联系，填写您的手机号码！");
        }

    }
    /**
     * 短信验证码验证
     * 
     * @param userGuid
     * @param smsCode
     * @param smsNo
     * @return true: 短信验证成功  false: 用户不存在
     */
    public static boolean authentication(String userGuid, String smsCode, String smsNo) {
        // 短信验证失败
        boolean authenticationFlag = false;
        // 根据用户guid查询用户
        FrameUser user = null;
        // A blank guid skips the lookup and leaves user null, which gives false. False is returned
        // only when no user is found. Every other failure throws.
        if (StringUtil.isNotBlank(userGuid)) {
            user = userService.getUserByUserField("userGuid", userGuid);
        }
        if (user == null) {
            return authenticationFlag;
        }
        // SMS表里该手机号和短信编号的记录，取最新一条
        List<FrameSmsVerification> frameSmsVerificationList = smsVerificationService
                .getFrameSmsVerificationList(user.getMobile(), smsNo);
        if (frameSmsVerificationList != null && !frameSmsVerificationList.isEmpty()) {
            // Records are ordered newest first. nullsFirst followed by reversed() puts records
            // with no createtime last.
            Collections.sort(frameSmsVerificationList, Comparator
                    .comparing(FrameSmsVerification::getCreatetime, Comparator.nullsFirst(Date::compareTo)).reversed());
            FrameSmsVerification frameSmsVerification = frameSmsVerificationList.get(0);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(frameSmsVerification.getCreatetime());
            // The timeout property is read as seconds. For example, createtime 10:00:00 with a
            // value of "300" gives a deadline of 10:05:00.
            calendar.add(Calendar.SECOND,
                    Integer.parseInt(ConfigUtil.getFrameConfigPropertiesPrior("smsverificationcode_timeout")));
            // after() is strict, so a code checked exactly at the deadline counts as expired.
            if(calendar.getTime().after(new Date())){
                // Only an isuesed of exactly 1 counts as used, so a null value is treated as
                // unused. The code, the SMS number and the stored mobile must all match the user's
                // current number.
                if(!Integer.valueOf(1).equals(frameSmsVerification.getIsuesed()) &&
                        frameSmsVerification.getSmscode().equals(smsCode) &&
                        frameSmsVerification.getSmsno().equals(smsNo) &&
                        frameSmsVerification.getMobilenumber().equals(user.getMobile())){
                    // The record is marked used and saved, so the same code cannot pass a second
                    // time.
                    frameSmsVerification.setIsuesed(1);
                    frameSmsVerification.setVerifytime(new Date());
                    // The verifying IP is taken from the user session value "ip" and may be null
                    // if that value was never set.
                    String ip = (String) SessionUtil.getUserSessionValue("ip");
                    frameSmsVerification.setVerifyip(ip);
                    smsVerificationService.update(frameSmsVerification);
                    authenticationFlag=true;
                }
                else{
                    throw new AuthenticationException("短信验证码错误！");
                }
               
            }
            else{
                throw new AuthenticationException("短信验证码已过期，请重新获取短信验证码！");
            }
        }else{
            throw new AuthenticationException("请获取短信验证码！");
        }

        return authenticationFlag;
    }

}
