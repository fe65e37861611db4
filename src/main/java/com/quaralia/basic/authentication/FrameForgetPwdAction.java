/*
 * Drives a forgotten-password reset in steps: pageLoad resolves the typed account name to a user
 * and extended info, checkLoginInfo checks an image captcha, checkIdentity checks the identity
 * card number and an SMS code, and resetPassword stores the new password. The user, extendInfo and
 * complexity fields are per-request state that pageLoad fills and the later methods read. The
 * session attribute "forgetpwdverifieduserguid" links the steps: checkIdentity sets it after a
 * passing SMS code, and resetPassword refuses unless it matches the loaded user, clearing it after
 * a reset. Passwords arrive SM2-encrypted and are decrypted with the shared client instance before
 * they are checked and saved.
 */
package com.quaralia.basic.authentication;

import com.quaralia.authenticator.asutils.SSOConfigEnvironment;
import com.quaralia.authenticator.identity.Authenticator;
import com.quaralia.authenticator.mgt.IShortMessage;
import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.annotation.scan.SendShortMessageOutClass;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.reflect.ReflectUtil;
import com.quaralia.core.utils.regex.RegexValidateUtil;
import com.quaralia.core.utils.security.SafeUtil;
import com.quaralia.core.utils.security.crypto.sm.sm2.SM2ClientUtil;
import com.quaralia.core.utils.security.desensitized.SensitiveTypeEnum;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.core.utils.web.SpringScan;
import com.quaralia.frame.service.organ.user.api.IUserPasswordModifyLogService;
import com.quaralia.frame.service.organ.user.api.IUserServiceInternal;
import com.quaralia.frame.service.organ.user.entity.FrameUser;
import com.quaralia.frame.service.organ.user.entity.FrameUserExtendInfo;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 忘记登录密码action
 */
@RestController("frameforgetpwdaction")
@Scope("request")
public class FrameForgetPwdAction extends BaseController
{

    @Autowired
    private IUserServiceInternal userService;
    @Autowired
    private IUserPasswordModifyLogService passwordModifyLogService;
    /**
     * Copy of user exposed to the page through getFrameUser; it is set only once the lookup
     * succeeds and the desensitized fields have been added.
     */
    private FrameUser frameUser;
    private FrameUser user;
    private FrameUserExtendInfo extendInfo;
    /**
     * Password regex from configuration; checkPasswordComplex replaces a blank value with a
     * built-in rule.
     */
    private String complexPassWord;
    private String complexPassWordMsg;
    private String userName;
    private String codeinput;
    private String cardnum;
    private String smscodeinput;
    private String password;
    private SM2ClientUtil util;

    @Override
    public void pageLoad() {
        // checkPasswordComplex and resetPassword both decrypt through util, which is set only
        // here.
        if (util == null) {
            util = SM2ClientUtil.getInstance();
        }
        complexPassWord = configService.getFrameConfigPropertiesPrior("usermanage_user_password_complex");
        addCallbackParam("smsTimeOut", ConfigUtil.getFrameConfigPropertiesPrior("smsverificationcode_timeout"));
        // The name comes from the commonDto request parameter, a JSON list of bind/value records;
        // the first record whose bind is userName, ignoring case, wins.
        List<Record> commonDtoList = JsonUtil.jsonToList(getRequestParameterMap().get("commonDto").toString(),
                Record.class);
        for (Record commonDto : commonDtoList) {
            if ("userName".equalsIgnoreCase(commonDto.getStr("bind"))) {
                userName = commonDto.getStr("value");
                break;
            }
        }
        if (StringUtil.isNotBlank(userName)) {
            // 手机号
            if (RegexValidateUtil.checkCellphone(userName)) {
                user = userService.getUserByUserField("mobile", userName);
                if (user != null) {
                    extendInfo = userService.getUserExtendInfoByUserGuid(user.getUserGuid());
                }
            }
            // 身份证号
            else if (RegexValidateUtil.checkIdentityNumber(userName)) {
                extendInfo = userService.getUserExtendInfoByIdentityCard(userName);
                if (extendInfo != null) {
                    user = userService.getUserByUserField("userguid", extendInfo.getUserGuid());
                }
            }
            // 账号
            else {
                user = userService.getUserByUserField("loginid", userName);
                // An unknown login id ends pageLoad here, leaving user null, so each later step
                // answers with the wrong-account message.
                if (StringUtil.isBlank(user)) {
                    return;
                }
                extendInfo = userService.getUserExtendInfoByUserGuid(user.getUserGuid());
            }
        }
        if (user != null) {
            // 账号脱敏
            user.set("loginidsafe", SafeUtil.getDesensitizedInput(user.getLoginId(), SensitiveTypeEnum.LOGINID));
            // 手机号脱敏
            user.set("mobilesafe",
                    SafeUtil.getDesensitizedInput(user.getMobile(), SensitiveTypeEnum.MOBILE_PHONE));
            // 身份证脱敏
            if (extendInfo != null && StringUtil.isNotBlank(extendInfo.getIdentityCardNum())) {
                user.set("identitycardnumsafe",
                        SafeUtil.getDesensitizedInput(extendInfo.getIdentityCardNum(), SensitiveTypeEnum.ID_CARD));
            }
            frameUser = user;
        }
    }

    public void checkLoginInfo() {
        HttpSession session = Authenticator.getSession();
        if (user == null) {
            addCallbackParam("msg", l("你输入的账号/手机号码/身份证号码错误，请重新输入！"));
            return;
        }
        // The typed code is compared, ignoring case, with the one stored in the session under the
        // captcha key; a blank input falls through to the prompt at the end.
        if (StringUtil.isNotBlank(codeinput)) {
            Object cipher = session.getAttribute("verifycodevaluepasswordverifycode");
            if (cipher == null || !codeinput.equalsIgnoreCase(String.valueOf(cipher))) {
                addCallbackParam("msg", l("您输入的验证码不正确，请重试！"));
                return;
            }
            // Removing the code after a match means each captcha value passes only once; after a
            // mismatch it stays, so the user can retry.
            session.removeAttribute("verifycodevaluepasswordverifycode");
            addCallbackParam("msg", l("验证成功"));
            addCallbackParam("success", "1");
            return;
        }
        addCallbackParam("msg", l("请输入验证码！"));
    }

    public void checkIdentity() {
        if (user == null) {
            addCallbackParam("msg", l("你输入的账号/手机号码/身份证号码错误，请重新输入！"));
            return;
        }

        // The card number is demanded only when the account has one on record; accounts without
        // one go straight to the SMS check. The comparison is exact and case-sensitive.
        if (extendInfo != null && StringUtil.isNotBlank(extendInfo.getIdentityCardNum())) {
            if (!StringUtil.isNotBlank(cardnum)) {
                addCallbackParam("msg", l("你的账号存在身份证号信息，请输入证件号！"));
                return;
            }
            if (!cardnum.equals(extendInfo.getIdentityCardNum())) {
                addCallbackParam("msg", l("你输入的身份证号不正确，请重新输入！"));
                return;
            }
        }

        // The SMS checker class is the first class found by the SendShortMessageOutClass
        // annotation scan, falling back to the class named in SSOConfigEnvironment when the scan
        // finds none.
        String messageOutClass = "";
        if (StringUtil.isBlank(messageOutClass)) {
            List<String> cacheCls = SpringScan.getFitCls(SendShortMessageOutClass.class);
            if (cacheCls != null && !cacheCls.isEmpty()) {
                messageOutClass = String.valueOf(cacheCls.get(0));
            }
            if (StringUtil.isBlank(messageOutClass)) {
                messageOutClass = SSOConfigEnvironment.SEND_SHORTMESSAGE_OUT_CLASS;
            }
        }

        IShortMessage objByClassName = (IShortMessage) ReflectUtil.getObjByClassName(messageOutClass);
        // The checker returns a message when the code for this user's mobile is wrong, and a blank
        // value when it passes.
        String alert = objByClassName.checkShortMessageForgetPwd(user.getMobile(), smscodeinput);
        // 验证短信验证码是否正确
        if (StringUtil.isNotBlank(alert)) {
            addCallbackParam("msg", l(alert));
            return;
        }
        else {
            // This session value is the proof resetPassword looks for; it ties the verification to
            // this user guid.
            Authenticator.getSession().setAttribute("forgetpwdverifieduserguid", user.getUserGuid());
            addCallbackParam("msg", l("验证成功"));
            addCallbackParam("success", "1");
            return;
        }
    }

    public void resetPassword() {
        HttpSession session = Authenticator.getSession();
        // The loaded user must be the same one verified in this session, so the reset goes only to
        // the account that checkIdentity passed.
        if (user == null || !user.getUserGuid().equals(session.getAttribute("forgetpwdverifieduserguid"))) {
            addCallbackParam("msg", l("请先完成身份验证！"));
            return;
        }
        String msg = checkPasswordComplex(password);
        if (StringUtil.isBlank(msg)) {
            // A blank message from checkPasswordComplex means the password is accepted; it is
            // decrypted again here because the check works on its own decrypted copy.
            String pwd = util.decrypt(password);
            userService.updateUserPassWord(user.getUserGuid(), pwd);
            // Clearing the marker means another reset needs a fresh identity check.
            session.removeAttribute("forgetpwdverifieduserguid");
            addCallbackParam("msg", l("密码已重置，请重新登录！"));
            addCallbackParam("success", "success");
            return;
        }
        else {
            addCallbackParam("msg", l(msg));
            return;
        }
    }

    /**
     * Returns null when the new password passes and a display message otherwise. Checks run in
     * order: blank input, reuse in recent history, then the regex.
     */
    public String checkPasswordComplex(String password) {
        if (StringUtil.isBlank(password)) {
            return "未获取到密码，请确认";
        }
        try {
            // A decryption failure is only logged, and the checks go on with the text as received.
            password = util.decrypt(password);
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        if (StringUtil.isBlank(complexPassWord)) {
            // Default rule: at least 8 characters, with a digit, a lowercase letter, an uppercase
            // letter and one of !@#$%^&*_-. For example, Abcdef1! matches, while abcdef12 fails
            // for lack of an uppercase letter and a special character.
            complexPassWord = "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[!@#$%^&*_-])(.{8,})$";
            complexPassWordMsg = "默认长度不小于8位，且拥有小写、大写字母、数字、特殊字符";
        }
        else if (StringUtil.isBlank(complexPassWordMsg)) {
            complexPassWordMsg = "密码过于简单，请尝试增加位数或复杂度";
        }
        // History depth defaults to 5 and is replaced by the usermanage_user_password_modifytimes
        // setting when present; a value of 0 skips the reuse check. With 3, a password used in any
        // of the last three changes is refused.
        int times = 5;
        // 配置用户密码修改次数限制
        String timesConfig = configService
                .getFrameConfigPropertiesPrior("usermanage_user_password_modifytimes");
        if (StringUtil.isNotBlank(timesConfig)) {
            times = Integer.valueOf(timesConfig);
        }
        // 判断密码在最近几次修改密码时是否使用过
        if (times != 0 && passwordModifyLogService.checkPassword(user.getUserGuid(), password, times)) {
            complexPassWordMsg = new StringBuilder("新密码在最近").append(times)
                    .append("次修改密码时已经使用过，不能再次使用").toString();
            return complexPassWordMsg;
        }
        Pattern p = Pattern.compile(complexPassWord);
        Matcher matcher = p.matcher(password);
        // matches() requires the whole password to fit the pattern, not just a part of it.
        if (matcher.matches()) {
            return null;
        }
        return complexPassWordMsg;
    }

    /**
     * 获取用户名
     *
     * @return
     */
    public String getUserName() {
        return userName;
    }

    /**
     * 设置用户名
     *
     * @param userName
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * 获取输入的验证码
     *
     * @return
     */
    public String getCodeinput() {
        return codeinput;
    }

    /**
     * 设置输入的验证码
     *
     * @param codeinput
     */
    public void setCodeinput(String codeinput) {
        this.codeinput = codeinput;
    }

    /**
     * 获取用户信息
     *
     * @return
     */
    public FrameUser getFrameUser() {
        // Lazily gives the page an empty user when no account was resolved, so binding never sees
        // null.
        if (frameUser == null) {
            frameUser = new FrameUser();
        }
        return frameUser;
    }

    /**
     * 设置用户信息
     *
     * @param frameUser
     */
    public void setFrameUser(FrameUser frameUser) {
        this.frameUser = frameUser;
    }

    /**
     * 获取cardnum
     *
     * @return
     */
    public String getCardnum() {
        return cardnum;
    }

    /**
     * 设置cardnum
     *
     * @param cardnum
     */
    public void setCardnum(String cardnum) {
        this.cardnum = cardnum;
    }

    /**
     * 获取用户输入的短信验证码
     *
     * @return
     */
    public String getSmscodeinput() {
        return smscodeinput;
    }

    /**
     * 设置用户输入的短信验证码
     *
     * @param smscodeinput
     */
    public void setSmscodeinput(String smscodeinput) {
        this.smscodeinput = smscodeinput;
    }

    /**
     * 获取新密码
     *
     * @return
     */
    public String getPassword() {
        return password;
    }

    /**
     * 设置新密码
     *
     * @param password
     */
    public void setPassword(String password) {
        this.password = password;
    }

}
