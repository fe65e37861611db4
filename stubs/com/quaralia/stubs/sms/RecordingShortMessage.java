// Stand-in for the SMS gateway: records each message to the log and the table frame_sms_outbox instead of sending it.
package com.quaralia.stubs.sms;

import com.quaralia.authenticator.mgt.IShortMessage;
import com.quaralia.core.annotation.scan.SendShortMessageOutClass;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.grammar.Record;

import java.util.Date;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 短信网关替身：验证码短信只记入日志和 frame_sms_outbox，校验时比对最近一条发给该号码的验证码
 */
@SendShortMessageOutClass
public class RecordingShortMessage implements IShortMessage
{
    private static final Logger log = LoggerFactory.getLogger(RecordingShortMessage.class);

    @Override
    public void sendShortMessageForgetPwd(String mobile, String code, Date expiredTime)
    {
        String content = "您的验证码是" + code + "，请在有效期内使用。";
        CommonDao.getInstance().execute(
                "insert into frame_sms_outbox (rowguid, mobile, content, smscode, expiredtime, sendtime)"
                        + " values (?, ?, ?, ?, ?, ?)",
                UUID.randomUUID().toString(), mobile, content, code, expiredTime, new Date());
        log.info("短信（未发送）至 {}：{}", mobile, content);
    }

    @Override
    public String checkShortMessageForgetPwd(String mobile, String code)
    {
        Record last = CommonDao.getInstance().find(
                "select smscode, expiredtime from frame_sms_outbox where mobile = ? order by sendtime desc",
                Record.class, mobile);
        if (last == null) {
            return "请先获取短信验证码！";
        }
        if (code == null || !code.equals(last.getStr("smscode"))) {
            return "短信验证码不正确！";
        }
        Date expired = last.getDate("expiredtime");
        return expired != null && expired.before(new Date()) ? "短信验证码已过期，请重新获取！" : null;
    }
}
