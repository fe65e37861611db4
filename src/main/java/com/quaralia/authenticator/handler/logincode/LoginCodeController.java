/*
 * Serves the two login verification codes over REST. The image endpoint stores each captcha answer
 * in the session under an id chosen by the client, and checkImageCode later consumes it once. The
 * SMS endpoint checks that captcha when a mobile number is supplied; otherwise it uses the number
 * left in the session by the long-inactivity check. It then keeps the code and its expiry in the
 * session, records it in the database and sends it through the configured gateway.
 */
package com.quaralia.authenticator.handler.logincode;

import com.alibaba.fastjson.JSONObject;
import com.quaralia.authenticator.asutils.CommonUtils;
import com.quaralia.authenticator.asutils.SSOConfigEnvironment;
import com.quaralia.authenticator.mgt.IShortMessage;
import com.quaralia.basic.faces.verifycode.VerifyCode;
import com.quaralia.core.annotation.scan.SendShortMessageOutClass;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.reflect.ReflectUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.core.utils.web.SpringScan;
import com.quaralia.frame.service.metadata.security.sms.entity.FrameSmsVerification;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 登录用验证码：图形验证码图片（答案存入会话 verifycodevalue+标识），登录短信验证码（存入会话 verificationInfo，
 * 并记入 frame_smsverification，应答其短信编号）
 */
@RestController
@RequestMapping("/logincode")
public class LoginCodeController
{
    @GetMapping("/image")
    public void image(@RequestParam(defaultValue = "") String id, HttpSession session, HttpServletResponse response)
            throws IOException
    {
        VerifyCode code = new VerifyCode();
        // The id lets several captcha images coexist in one session; requesting the same id again
        // overwrites the earlier answer.
        session.setAttribute("verifycodevalue" + id, code.getCode());
        response.setContentType("image/png");
        // no-store makes each request fetch a new image instead of a cached one.
        response.setHeader("Cache-Control", "no-store");
        code.encode(response.getOutputStream());
    }

    /**
     * 发送登录短信验证码；给了手机号时须带上图形验证码（verifycode 为 输入#任意#图片标识，同登录）；
     * 未给手机号时发给长时间未登录校验中记下的号码（会话 verificationInfo_mobile）
     */
    @SuppressWarnings("unchecked")
    @PostMapping(value = "/sms", produces = MediaType.APPLICATION_JSON_VALUE)
    public String sms(@RequestParam(defaultValue = "") String mobile,
            @RequestParam(defaultValue = "") String verifycode, HttpSession session)
    {
        if (StringUtil.isNotBlank(mobile)) {
            // A captcha is required only when the caller names the number; the stored number needs
            // none. A matched captcha is consumed even if a later step fails.
            if (!checkImageCode(session, verifycode)) {
                return status("0", "请输入正确的图形验证码！").toJSONString();
            }
        }
        else {
            Map<String, Object> pending = (Map<String, Object>) session.getAttribute("verificationInfo_mobile");
            // Without pending verification data, the number stays empty and the request is refused
            // below.
            mobile = pending == null ? "" : String.valueOf(pending.get("mobile"));
        }
        IShortMessage sender = sender();
        // A missing number is reported before a missing gateway; in either case nothing is stored
        // or sent.
        if (StringUtil.isBlank(mobile) || sender == null) {
            return status("0", StringUtil.isBlank(mobile) ? "请输入手机号码！" : "未找到手机验证码发送实现类，短信验证码发送失败")
                    .toJSONString();
        }
        String code = CommonUtils.getVerificationCode();
        Date now = new Date();
        // The timeout is configured in seconds, so 300 gives an expiry 300000 ms after now; a
        // missing or non-numeric value throws NumberFormatException.
        Date expiredTime = new Date(now.getTime()
                + Integer.parseInt(ConfigUtil.getFrameConfigPropertiesPrior("smsverificationcode_timeout")) * 1000L);
        Map<String, Object> info = new HashMap<>();
        info.put("mobile", mobile);
        info.put("verificationCode", code);
        info.put("expiredTime", expiredTime);
        // The session holds only the latest code, which replaces any earlier one.
        session.setAttribute("verificationInfo", info);
        FrameSmsVerification record = new FrameSmsVerification();
        record.setRowguid(UUID.randomUUID().toString());
        record.setMobilenumber(mobile);
        record.setSmscode(code);
        // The SMS number is a UUID with its hyphens removed, 32 hex characters, and it is returned
        // to the client as smsno.
        record.setSmsno(UUID.randomUUID().toString().replace("-", ""));
        record.setCreatetime(now);
        record.setIsuesed(0);
        CommonDao.getInstance().insert(record);
        // The row is inserted before the gateway is called, so it exists even when sending throws.
        sender.sendShortMessageForgetPwd(mobile, code, expiredTime);
        return status("1", "发送短信验证码成功！").fluentPut("smsno", record.getSmsno()).toJSONString();
    }

    /**
     * 校验图形验证码：verifycode 为 输入#任意#图片标识，与会话中该图片的答案相同（不分大小写）时为true，
     * 且答案用过即从会话中移除
     */
    public static boolean checkImageCode(HttpSession session, String verifycode)
    {
        // For "ab12#x#7" the parts are ab12, x and 7, so the answer is read from verifycodevalue7
        // and compared with AB12; any other number of parts, including empty input, fails.
        String[] code = verifycode.split("#");
        Object answer = code.length == 3 ? session.getAttribute("verifycodevalue" + code[2]) : null;
        if (answer == null || !answer.equals(code[0].toUpperCase())) {
            return false;
        }
        // Removing the answer after a match makes each captcha usable only once.
        session.removeAttribute("verifycodevalue" + code[2]);
        return true;
    }

    private static JSONObject status(String code, String text)
    {
        // The true argument keeps keys in insertion order, so the output lists code before text.
        return new JSONObject(true).fluentPut("status", new JSONObject(true).fluentPut("code", code).fluentPut("text",
                text));
    }

    /**
     * 短信网关：带 @SendShortMessageOutClass 的类，否则为配置 SEND_SHORTMESSAGE_OUT_CLASS
     */
    private static IShortMessage sender()
    {
        List<String> classes = SpringScan.getFitCls(SendShortMessageOutClass.class);
        // When several classes carry the annotation, only the first one is used; the configured
        // class name is the fallback when none do.
        String className = classes.isEmpty() ? SSOConfigEnvironment.SEND_SHORTMESSAGE_OUT_CLASS : classes.get(0);
        return (IShortMessage) ReflectUtil.getObjByClassName(className);
    }
}
