/*
 * Decides whether a submitted login token is accepted, as a Shiro-style credentials matcher that
 * runs a fixed chain of checks and throws an exception with a user-facing message at the first one
 * that fails. doCredentialsMatch first applies request-level gates: the allowed IP pattern, the IP
 * ban, the lockout after failed logins, the image verify code and the login frequency. When the
 * looked-up info carries a non-blank primary principal, it then runs account checks chosen by the
 * token's load type. These cover the password, the USB key policy, the disabled flag, the
 * timestamp, the SMS code, the one-time password and long-inactivity phone verification. The
 * private helpers share state through the HTTP session attributes verificationInfo and
 * isFailureLogin and through SSOConfigEnvironment settings. The method never reports failure by
 * returning false; it either returns true or throws.
 */
package com.quaralia.basic.shiro.login;

import com.quaralia.authenticator.asutils.SSOConfigEnvironment;
import com.quaralia.authenticator.datamgt.ILogManager;
import com.quaralia.authenticator.datamgt.ILoginSecurityManager;
import com.quaralia.authenticator.factory.ContextBeanFactory;
import com.quaralia.authenticator.handler.logincode.LoginCodeController;
import com.quaralia.authenticator.identity.AuthenticationMapInfo;
import com.quaralia.authenticator.identity.Authenticator;
import com.quaralia.authenticator.identity.Identity;
import com.quaralia.authenticator.log.SSOLogCode;
import com.quaralia.authenticator.loginflow.credentialsmatcher.NamedCredentialsMatcher;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.httpclient.HttpUtil;
import com.quaralia.core.utils.security.SafeUtil;
import com.quaralia.core.utils.security.desensitized.SensitiveTypeEnum;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.metadata.systemparameters.api.IConfigService;
import com.quaralia.frame.service.organ.user.api.IUserService;
import com.quaralia.frame.service.organ.user.api.IUserServiceInternal;
import com.quaralia.frame.service.organ.user.entity.FrameUser;
import com.quaralia.frame.service.sso.onetimepassword.api.IOneTimePwdService;
import com.quaralia.frame.service.sso.onetimepassword.entity.FrameOneTimePwd;
import com.quaralia.sso.frame.mgt.FrameLoginSecurityManagerImpl;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.DisabledAccountException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.config.ConfigurationException;

/**
 * Inherits the doCustomCredentialsMatcher hook, which runs before the built-in account checks and
 * can skip them entirely.
 */
public class FrameCredentialsMatcher extends NamedCredentialsMatcher {
    public boolean checkSecondLogin = true;

    /**
     * 登录安全管理类
     */
    protected ILoginSecurityManager securityManger = new FrameLoginSecurityManagerImpl();

    /**
     * 如果IP被禁用，则给出提示<br>
     */
    public static final String IP_FORBIDDEN_MESSAGE = "您的IP被禁用或者不在允许访问的名单中！";

    /**
     * 如果当前用户登录过于频繁，则给出提示信息。<br>
     */
    public static final String LOGIN_FREQUENCY_MESSAGE = "您登录过于频繁，您的账号已暂时被锁定，请稍后再试！";

    /**
     * 如果验证码验证失败，则给出提示信息。<br>
     */
    public static final String VERIFY_CODE_FAILED_MESSAGE = "系统不能完成您的登录请求，请检查验证码是否填写正确！";

    /**
     * 如果当前用户验证成功，但是已经被禁用，则给出提示信息。<br>
     */
    public static final String DISABLE_USER_FAILED_MESSAGE = "系统不能完成您的登录请求，您的用户已经被禁用！";

    /**
     * 该租户已被停用，请联系主平台管理员询问情况
     */
    public static final String DISABLE_ZUSER_UNUSED_MESSAGE = "该租户已被停用，请联系主平台管理员询问情况！";

    /**
     * 该租户不存在，请联系主平台管理员询问情况
     */
    public static final String DISABLE_ZUSER_NOTFOUND_MESSAGE = "该租户不存在，请联系主平台管理员询问情况！";

    public FrameCredentialsMatcher() {
        super();
    }

    /**
     * Order matters: the IP, lockout, verify-code and frequency gates all run before any password
     * comparison, so a banned IP or a locked account is rejected without its password being
     * checked.
     */
    public boolean doCredentialsMatch(AuthenticationToken token, AuthenticationInfo info) {
        // The component registered under IUserService is cast to the internal interface, which is
        // the one whose checkPassword and getUserByUserField methods are used below.
        IUserServiceInternal userService = (IUserServiceInternal) ContainerFactory.getContainInfo().getComponent(
                IUserService.class);
        IConfigService configService = ContainerFactory.getContainInfo().getComponent(
                IConfigService.class);

        // 普通用户名和密码
        Identity identity = (Identity) token;
        // Calling toString on the principal and credentials requires both to be non-null;
        // formLoginId may later be replaced for load types 31 and 40.
        String formLoginId = identity.getPrincipal().toString();
        String formPassword = identity.getCredentials().toString();
        /**
         * 检测当前IP段是否被允许访问单点系统
         */
        String clientIp = identity.getClientIp();
        // A blank ALLOWIP setting disables this pattern check; the per-IP ban below still applies.
        checkClientIPLimit(clientIp);

        /**
         * 检测当前IP是否被禁用。
         */
        if (!securityManger.checkIP(identity.getClientIp())) {
            throw new AuthenticationException(IP_FORBIDDEN_MESSAGE);
        }

        /**
         * 判断该用户当前是否被锁定
         */
        if (!securityManger.beforeCheckLoginFailed(identity.getPrincipal().toString(), "pc")) {
            // The lockout is keyed on the submitted principal with the channel "pc", so it applies
            // even when that name matches no account.
            throw new AuthenticationException("您连续登录失败过多，您的账号已暂时被锁定，请稍后再试！");
        }

        /**
         * 检测用户输入的验证码是否正确
         */
        if ("10".equals(identity.getLoadType()) || "0".equals(identity.getLoadType())) {
            // Only load types 10 and 0 face the image code, and checkVerifyCode enforces it only
            // after the session has recorded a failed login.
            checkVerifyCode(identity);
        }
        /**
         * 检测用户当前登录的频率是否超过限制。
         */
        if (!securityManger.checkLoginFrequency(identity.getPrincipal().toString(), "pc")) {
            throw new AuthenticationException(LOGIN_FREQUENCY_MESSAGE);
        }

        /**
         * 用户名密码校验规则开始
         */
        if (info.getPrincipals() != null && (!info.getPrincipals().isEmpty())
                && !StringUtil.isBlank(info.getPrincipals().getPrimaryPrincipal())) {
            // This branch is reached only when the realm's info holds a non-blank primary
            // principal, and the cast requires that info to be an AuthenticationMapInfo.
            AuthenticationMapInfo mapInfo = (AuthenticationMapInfo) info;

            /**
             * 自定义用户名密码校验逻辑，优先于系统默认
             */
            boolean ignoreDefaultValidation = false;
            // When the hook returns true, every built-in check in the block below is skipped and
            // user stays null. Because of that, the inactivity phone check is also skipped, and
            // the method returns true on the hook's result alone.
            ignoreDefaultValidation = doCustomCredentialsMatcher(identity, info,
                    identity.getName());

            FrameUser user = null;
            if (!ignoreDefaultValidation) {
                /**
                 * 用户主帐号存在性、密码和禁用性检测
                 */
                Object loginid = mapInfo.getPrincipals();
                if (StringUtil.isNotBlank(loginid)) {
                    // The lookup uses the string form of the info's principals, not the name typed
                    // into the form.
                    user = userService.getUserByUserField("loginid", loginid.toString());
                }
                if (user == null) {
                    // A missing user surfaces as a ConfigurationException carrying the E100010
                    // message rather than as an AuthenticationException.
                    throw new ConfigurationException(SSOLogCode.getInstance().getMsg("E100010"));
                }

                /**
                 * 用户校验失败时的异常，不为空则登录失败
                 */
                AuthenticationException failure = null;
                boolean isSuperAdmin = false;
                // An unset loginType defaults to 2, which imposes no restriction; a non-numeric
                // value makes parseInt throw NumberFormatException.
                String loginTypeConfig = ConfigUtil.getConfigValue("loginType");
                if (StringUtil.isBlank(loginTypeConfig)) {
                    loginTypeConfig = "2";
                }
                // 登录类型 0：只允许普通登录；1：只允许CA；2：不设置登录类型
                Integer loginType = Integer.parseInt(loginTypeConfig);

                if (null == failure) {
                    // With loginType 1, load type 0 is refused; with loginType 0, load types 1 and
                    // 10 are refused; loginType 2 lets every load type through.
                    if ("0".equals(identity.getLoadType())) {
                        if (loginType != null && loginType == 1) {
                            failure = new AuthenticationException(
                                    "系统不能完成您的登录请求，您的用户登录方式只允许使用CA登录！");
                        }
                    } else if ("1".equals(identity.getLoadType()) || "10".equals(identity.getLoadType())) {
                        if (loginType != null && loginType == 0) {
                            failure = new AuthenticationException(
                                    "系统不能完成您的登录请求，您的用户登录方式只允许使用普通登录！");
                        }
                    }
                }
                /** 如果为普通登录验证 */
                if (failure == null) {
                    /**
                     * 当登录类型需要校验密码时，则判断用户密码是否匹配
                     */
                    if ("0".equals(identity.getLoadType()) || "10".equals(identity.getLoadType())
                            || "499".equals(identity.getLoadType()) || "498".equals(identity.getLoadType())
                            || "77".equals(identity.getLoadType()) || "31".equals(identity.getLoadType()) || "40".equals(identity.getLoadType())) {
                        // 这两种登录方式使用主帐号校验密码
                        if("31".equals(identity.getLoadType()) || "40".equals(identity.getLoadType())){
                            // For load types 31 and 40 the submitted principal is not the account
                            // name, so the password is checked against the string form of info's
                            // principals instead.
                            formLoginId = info.getPrincipals().toString();
                        }
                        
                        // The load type is passed along, so any per-type password handling lives
                        // in the user service. For example, load type 0 with a wrong password sets
                        // failure, while load type 1 never reaches this call.
                        boolean ok = userService.checkPassword(formLoginId, formPassword,
                                identity.getLoadType());
                        if (!ok) {
                            failure = new AuthenticationException("系统不能完成您的登录请求，请检查您的用户名和密码是否匹配！");
                        }
                    }
                }
                if (failure == null) {
                    userService.getUserExtendInfoByUserGuid(user.getUserGuid());
                    // With ForceUSB set to 1, every load type other than 1 and 10 fails here, even
                    // after its password matched.
                    if ("1".equals(configService.getFrameConfigValue("ForceUSB"))
                            && !("1".equals(identity.getLoadType()) || "10".equals(identity.getLoadType()))) {
                        failure = new UnknownAccountException("您已配置强制使用锁方式登录，请使用USB Key登录");
                    }
                    // This check runs after the ForceUSB check and overwrites its failure, so a
                    // disabled user always sees the disabled message. A null isEnabled counts as
                    // enabled.
                    if (user.getIsEnabled() != null && user.getIsEnabled() == 0) {
                        failure = new DisabledAccountException(
                                DISABLE_USER_FAILED_MESSAGE);
                    }
                }
                if (failure != null) {
                    // Only the last failure recorded is thrown; none is thrown if every check
                    // passed.
                    throw failure;
                }
                if ("55".equals(identity.getLoadType()) || "56".equals(identity.getLoadType())) {
                    // Load types 55 and 56 additionally go through the inherited
                    // checkUserByTimestamp, which is given the submitted principal and password.
                    checkUserByTimestamp(identity.getPrincipal().toString(), formPassword);
                }
                // 如果指定了部门，则设置到用户上
                String ouguid = identity.getExtvalue().get("ouguid");
                if (StringUtil.isNotBlank(ouguid)) {
                    user.setOuGuid(ouguid);
                }

                // 如果是手机验证码验证方式
                if ("30".equals(identity.getLoadType()) || "31".equals(identity.getLoadType())) {
                    // Load types 30 and 31 must match the SMS code held in the session, after the
                    // password and disabled checks have passed.
                    checkShortMessageLogin(identity);
                }

                // 如果是动态口令验证方式
                if ("77".equals(identity.getLoadType()) || "66".equals(identity.getLoadType())) {
                    // Load types 77 and 66 look up the one-time password by principal and the
                    // submitted otp. The entry is deleted only after checkOneTimePwd passes, so a
                    // failed attempt leaves it in place.
                    IOneTimePwdService otpserivce = ContainerFactory.getContainInfo()
                            .getComponent(IOneTimePwdService.class);
                    FrameOneTimePwd oneTimePwdinfo = otpserivce.getOneTimePwdinfo(
                            identity.getPrincipal().toString(),
                            identity.getExtvalue().get("otp"));
                    checkOneTimePwd(oneTimePwdinfo);
                    // 登录成功后删除该动态口令
                    otpserivce.delOneTimePassword(oneTimePwdinfo.getLoginId(),
                            oneTimePwdinfo.getOneTimePassword());
                }
                // The flag is stored on the identity under IsSuperAdmin so that code running after
                // the match can read it.
                identity.put("IsSuperAdmin", isSuperAdmin);
                // 单点登录
                boolean isEableCAS = SSOConfigEnvironment.IsCasEnabled;
                // For load types 498 and 499 with CAS enabled, the credentials are also posted to
                // the CAS server. Its URL is the configured prefix with every occurrence of
                // "login" replaced by "remoteLogin", and the response is not examined.
                if (("499".equals(identity.getLoadType()) || "498".equals(identity.getLoadType()))
                        && isEableCAS) {
                    String casUrl = SSOConfigEnvironment.CAS_SERVERURL_PREFIX;
                    if (StringUtil.isNotBlank(casUrl)) {
                        Map<String, Object> param = new HashMap<>();
                        param.put("username", formLoginId);
                        param.put("password", formPassword);
                        param.put("service", "");
                        param.put("loginUrl", "");
                        param.put("submit", "submit");
                        HttpUtil.doPost(casUrl.replace("login", "remoteLogin"), param);
                    }
                }

            }

            // The inactivity phone check runs only when the built-in checks loaded a user and the
            // load type is not 777, 30, 31, 498 or 499; the inner branch also excludes 55 and 56.
            if (user != null && !"777".equals(identity.getLoadType()) &&!"30".equals(identity.getLoadType())&&!"31".equals(identity.getLoadType())&& !"498".equals(identity.getLoadType())
                    && !"499".equals(identity.getLoadType())) {
                if ("55".equals(identity.getLoadType()) || "56".equals(identity.getLoadType())) {
                    // 时间戳登录不做更多验证
                } else {
                    checkMobileVerificationCode(user, identity);
                }
            }

            // 到此完成用户合法性的判定
            return true;
        }
        else {
            // 用户名和密码匹配失败
            String message = "系统不能完成您的登录请求，请检查您的用户名和密码是否匹配！";
            // The info holds no usable principal, so the message is chosen by load type; it falls
            // back to the username and password mismatch text.
            if ("1".equals(identity.getLoadType())) {
                message = "系统不能完成您的登录请求，未能获取到您的CA证书信息！";
            }
            else if ("10".equals(identity.getLoadType())) {
                message = "系统不能完成您的登录请求，CA证书信息或者密码输入不正确！";
            }
            else if ("30".equals(identity.getLoadType()) || "31".equals(identity.getLoadType())) {
                message = "系统不能完成您的登录请求，手机号或者凭证输入不正确！";
            }
            else if ("40".equals(identity.getLoadType())) {
                message = "系统不能完成您的登录请求，身份证或者密码输入不正确！";
            }
            else if ("66".equals(identity.getLoadType()) || "77".equals(identity.getLoadType())) {
                message = "系统不能完成您的登录请求，用户名或者动态口令输入不正确！";
            }
            else if ("777".equals(identity.getLoadType())) {
                // For load type 777 the message comes from the token's oauth2_errormsg extra
                // value, which may be absent and so null.
                message = identity.getExtvalue().get("oauth2_errormsg");
            }

            throw new UnknownAccountException(message);
        }
    }

    /**
    * 校验动态口令是否存在且未过期
    *
    * @param otpinfo
    */
    private void checkOneTimePwd(FrameOneTimePwd otpinfo) {
        // 为空说明前端输入的用户名和动态口令不匹配，则不符合条件
        if (otpinfo == null) {
            // Being rejected here means the lookup found no entry matching this principal and the
            // submitted otp together.
            throw new AuthenticationException("系统不能完成您的登录请求，用户名或者动态口令输入不正确！");
        }
            Date effTime = otpinfo.getEffTime();
            String onetimepwd = otpinfo.getOneTimePassword();
            // 当设置了有效期并且口令不为空时，校验是否过期
            if (effTime != null && StringUtil.isNotBlank(onetimepwd)) {
                long currTime = System.currentTimeMillis();
                // The comparison is strict, so a login in exactly the millisecond of effTime still
                // passes.
                if (currTime > effTime.getTime()) {
                    // 密码已过期，需要重新获取
                    throw new AuthenticationException("您的动态口令已经超过有效时间，请重新申请！");
                }
            }
        }
    

    /**
     * 检测当前客户端IP段是否被允许访问系统
     * 
     * @param ip
     */
    private void checkClientIPLimit(String ip) {
        // ALLOWIP is a semicolon-separated list of dotted patterns, and any segment of a pattern
        // may be "*".
        String allowip = SSOConfigEnvironment.ALLOWIP;
        
        if (StringUtil.isNotBlank(allowip)) {
            if (!validateIP(allowip, ip)) {
                throw new AuthenticationException("您所在的IP没有访问权限！");
            }
        }
    }

    /**
     * 判断IP是否被允许，
     * 
     * @param allowIp 为允许的ip，多个以;分隔
     * @param loginIp 为登录的客户端ip
     * @return
     */
    private static boolean validateIP(String allowIp, String loginIp) {
        // 如果是单机
        if ("0:0:0:0:0:0:0:1".equals(loginIp)) {
            // The IPv6 loopback address is always allowed and skips the list entirely.
            return true;
        }
        String[] ips = allowIp.split(";");
        // The client address is split on dots, so an IPv6 address other than the loopback gives a
        // single segment and matches no four-segment pattern.
        String[] clientips = loginIp.split("\\.");
        boolean isAllow = false;
        for (int i = 0; i < ips.length; i++) {
            // 单个IP
            String ipallow = ips[i];
            if (StringUtil.isNotBlank(ipallow)) {
                // 单个IP片段
                String[] allowips = ipallow.split("\\.");
                // isAllow is reset for each pattern, so only the pattern currently being tested
                // decides.
                isAllow = false;
                // IP片段长度一致，则判断每一段是否匹配
                if (clientips.length == allowips.length) {
                    // 是否允许*
                    if ("*".equals(allowips[0]) || allowips[0].equals(clientips[0])) {
                        if ("*".equals(allowips[1]) || allowips[1].equals(clientips[1])) {
                            if ("*".equals(allowips[2]) || allowips[2].equals(clientips[2])) {
                                if ("*".equals(allowips[3]) || allowips[3].equals(clientips[3])) {
                                    isAllow = true;
                                }
                            }
                        }
                    }
                }
                if (isAllow) {
                    // 只要有一个符合，则可以，直接跳出循环
                    break;
                }
            }
        }
        // A list whose entries are all blank leaves isAllow false, which denies every address
        // except the loopback.
        return isAllow;
    }

    @SuppressWarnings("unchecked")
    private void checkShortMessageLogin(Identity identity) {
        HttpSession session = Authenticator.getSession();
        // The session map verificationInfo supplies the keys mobile, expiredTime and
        // verificationCode; if it is absent, the user is asked to request a new code.
        Map<String, Object> map = (Map<String, Object>) session.getAttribute("verificationInfo");
        if (map == null) {
            throw new UnknownAccountException("系统不能完成您的登录请求，请重新获取短信验证码！");
        }
        Date expiredTime = (Date) map.get("expiredTime");
        String phoneNumber = (String) map.get("mobile");
        // The submitted principal must equal the stored mobile exactly. The code must then arrive
        // before expiredTime and equal the messageauthenticationcode extra value, and each failure
        // has its own message.
        if (phoneNumber.equals(identity.getPrincipal().toString())) {
            long currentTimeMillis = System.currentTimeMillis();
            if (currentTimeMillis < expiredTime.getTime()) {
                String verificationCode = (String) map.get("verificationCode");
                // 如果短信验证码不相同则抛出异常
                if (!verificationCode.equals(identity.getExtvalue().get("messageauthenticationcode"))) {
                    throw new AuthenticationException("系统不能完成您的登录请求，请确认您输入了正确的短信验证码！");
                }
            }
            else {
                throw new AuthenticationException("您的短信验证码已经超过有效时间，请重新获取短信验证码！");
            }
        }
        else {
            throw new AuthenticationException("系统不能完成您的登录请求，请输入您的正确手机号码！");
        }

    }

    /**
     * 验证验证码是否正确
     */
    private void checkVerifyCode(Identity identity) {
        HttpSession session = Authenticator.getSession();
        // 只有登录失败过才需要校验验证码
        if (session.getAttribute("isFailureLogin") != null) {
            Map<String, String> extvalue = identity.getExtvalue();
            String verifycode = extvalue.get("verifycode");
            if (StringUtil.isNotBlank(verifycode)) {
                // 前后台通过#分隔前台输入的验证码和校验码
                if (!LoginCodeController.checkImageCode(session, verifycode)) {
                    throw new UnknownAccountException("系统不能完成您的登录请求，请检查验证码是否填写正确！");
                }
            }
            else {
                throw new UnknownAccountException("系统不能完成您的登录请求，请检查验证码是否填写正确！");
            }
        }
    }

    /**
     * 长时间未登录时的手机安全验证
     *
     * @param user
     * @param identity
     */
    @SuppressWarnings("unchecked")
    private void checkMobileVerificationCode(FrameUser user, Identity identity) {
        HttpSession session = Authenticator.getSession();
        ILogManager loginLog = ContextBeanFactory.getInstance().getLogManager();
        // Runs in two phases keyed on isMobileVerification. A blank value means a normal attempt,
        // which may demand verification; a non-blank value holds the SMS code the user entered for
        // that demand.
        String isMobileVerification = identity.getExtvalue().get("isMobileVerification");
        if (StringUtil.isBlank(isMobileVerification)) {
            if(StringUtil.isBlank(identity.getExtvalue().get("ouguid"))){
                // The first phase applies only when no ouguid was given and the prior-config flag
                // is exactly "1".
                String mobileVerificationCodeEnable = SSOConfigEnvironment.getSSOConfigPropertiesPrior("loginaccess_mobileverificationcode_enable");
                if (StringUtil.isNotBlank(mobileVerificationCodeEnable)&& "1".equals(mobileVerificationCodeEnable)) {
                    // 如果该用户在配置天数内没有登录记录，则需要进行安全验证。
                    String loginAccessTimeout = SSOConfigEnvironment.getSSOConfigPropertiesPrior("loginaccess_timeout");
                    // The window defaults to 30 days. For example, a loginaccess_timeout of 7
                    // demands verification when the log has no login for this principal within the
                    // last 7 days.
                    int daysNum = StringUtil.isBlank(loginAccessTimeout) ? 30 : Integer.parseInt(loginAccessTimeout);
                    if (!loginLog.isExistLoginData(identity.getPrincipal().toString(), daysNum)) {
                        if (StringUtil.isNotBlank(user.getMobile())) {
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("mobile", user.getMobile());
                            // The mobile is stored in the session under verificationInfo_mobile.
                            // The exception message is IsSecurityVerification? followed by the
                            // user guid, an ampersand and the masked mobile, while a user without
                            // a mobile gets the contact-the-administrator message.
                            session.setAttribute("verificationInfo_mobile", map);
                            throw new AuthenticationException("IsSecurityVerification?"+user.getUserGuid()+"&"+SafeUtil.getDesensitizedInput(user.getMobile(),SensitiveTypeEnum.MOBILE_PHONE));
                        }
                        else {
                            throw new AuthenticationException("您长时间没有登录该系统，需要进行手机验证流程，请先和管理员联系，填写您的手机号码！");
                        }
                    }
                }
            }
        }
        else {
            Map<String, Object> map = (Map<String, Object>) session.getAttribute("verificationInfo");
            if (map == null) {
                throw new AuthenticationException("请获取短信验证码！");
            }
            Date expiredTime = (Date) map.get("expiredTime");
            // Expiry is judged by comparing the stored expiredTime with now through
            // compareDateOnDay, and any result of zero or below rejects the code.
            if (EpointDateUtil.compareDateOnDay(expiredTime, new Date()) <= 0) {
                throw new AuthenticationException("短信验证码已过期！");
            }
            // Passes only when the stored code equals the entered one and the stored mobile equals
            // the user's current mobile; anything else fails as a wrong code.
            if (map.get("verificationCode").equals(isMobileVerification) && map.get("mobile").equals(user.getMobile())) {

            }
            else {
                throw new AuthenticationException("短信验证码错误！");
            }
        }

    }

}
