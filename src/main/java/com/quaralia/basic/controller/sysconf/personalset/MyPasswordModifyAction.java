/*
 * Handles a signed-in user changing their own login password, skipping the change, and reporting
 * the password rules. pageLoad reads the request flag and configuration into fields and gets the
 * SM2 client, which the command methods then use to decrypt passwords the page sends encrypted.
 * sure works on the bound txt fields, while saveModify reads newPwd and oldPwd from the request.
 * Both run a chain of early-return checks, verify the old password through the user service, save
 * the new one, and append a hashed entry to the password history that later history checks read.
 * Results reach the page only through the callback params "msg", "success" and "url".
 */
package com.quaralia.basic.controller.sysconf.personalset;

import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.controller.authorize.ButtonLog;
import com.quaralia.basic.controller.authorize.IAuthorize;
import com.quaralia.basic.controller.authorize.VTypeDefense;
import com.quaralia.core.dto.Component;
import com.quaralia.core.dto.RequestContext;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.log.LogUtil;
import com.quaralia.core.utils.security.crypto.sm.sm2.SM2ClientUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.core.utils.web.WebUtil;
import com.quaralia.frame.service.OrganLogCode;
import com.quaralia.frame.service.organ.user.api.IUserPasswordModifyLogService;
import com.quaralia.frame.service.organ.user.api.IUserServiceInternal;
import com.quaralia.frame.service.organ.user.entity.FrameUser;
import com.quaralia.frame.service.organ.user.entity.UserPasswordModifyLog;
import com.quaralia.frame.service.organ.util.UserEncodeUtil;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 用户修改自己登录密码界面对应的后台
 */
@RestController("mypasswordmodifyaction")
@Scope("request")
public class MyPasswordModifyAction extends BaseController
{

    /**
     * 按钮操作日志
     */
    protected static final transient Logger buttonlog = LogUtil.getSLF4JLog("com.quaralia.frame.util.ButtonLog");

    /**
     * 用户表接口
     */
    @Autowired
    private IUserServiceInternal userService;

    /**
     * 用户密码修改日志表接口
     */
    @Autowired
    private IUserPasswordModifyLogService passwordModifyLogService;

    /**
     * 原密码
     */
    private String txtOldPsd;

    /**
     * 新密码
     */
    private String txtNewPsd;

    /**
     * 新密码确认
     */
    private String txtNewPsdCon;

    /**
     * 是否强制编辑
     */
    private String neededit;

    /**
     * 密码复杂度
     */
    private String complexPassWord;

    /**
     * 密码复杂度提示信息
     */
    private String complexPassWordMsg;

    /**
     * 是否强制修改
     */
    private Boolean forceEdit = true;
    
    /**
     * SM2 client used to decrypt passwords the page posts encrypted. pageLoad sets it, and
     * getPwdRuleUrl sets it again. Every decrypting method reads it, so one of those two must have
     * run first.
     */
    private SM2ClientUtil util;

    /**
     * 初始化操作
     */
    @Override
    public void pageLoad() {
        // Fetched only when not yet set, so a client obtained earlier on this request-scoped
        // instance is kept.
        if(util==null) {
            util=SM2ClientUtil.getInstance();
        }
        
        // "1" marks the forced-change entry; sure and saveModify use it only to pick the success
        // message.
        neededit = this.getRequestParameter("neededit");
        // The regex and its message may be blank here; checkPasswordComplex substitutes built-in
        // defaults in that case.
        complexPassWord = ConfigUtil.getFrameConfigPropertiesPrior("usermanage_user_password_complex");
        complexPassWordMsg = ConfigUtil.getFrameConfigPropertiesPrior("usermanage_user_password_complex_msg");
        String notForceEditStr = ConfigUtil.getFrameConfigPropertiesPrior("usermanage_user_password_notforceedit");
        // Only the exact value "1" turns forced editing off. Anything else, including a missing
        // key, keeps the true default that getPwdRuleUrl reports.
        if("1".equals(notForceEditStr))
        {
            forceEdit = false;
        }
    }

    /**
     * 调用具体Action的CMD方法前执行
     * 
     * @param handler
     *            当前方法对象
     * @param requestContext
     *            请求上下文
     * @param pageUrl
     *            当前页面url
     * @return 处理过的返回标识，未处理返回null
     */
    @Override
    public String defense(IAuthorize handler, RequestContext requestContext, String pageUrl) {
        // Button-log handlers get a debug line and are reported as handled whether or not debug
        // logging is on.
        if (handler instanceof ButtonLog)// 如果是ButtonLog则记录记录类的操作日志
        {
            if (buttonlog.isDebugEnabled())
            {
                // Actions that skip the button log: the open actions minus those needing no auth,
                // plus the configured exclusions.
                List<String> openActions = new ArrayList<String>();// 放行list集合，存放放行action
                openActions.addAll(ConfigUtil.getOpenActions());
                openActions.removeAll(ConfigUtil.getNoNeedAuthActions());

                List<String> noNeedButtonAction = new ArrayList<String>();// 不需要记录按钮事件log的配置
                String noNeedButtonLogActions = ConfigUtil.getFrameConfigPropertiesPrior("log_buttion_exclude");
                if (StringUtil.isNotBlank(noNeedButtonLogActions))
                {
                    // Semicolon-separated list: "a;b" adds a and b. split drops trailing empty
                    // items but keeps inner ones, so "a;;b" also adds an empty string.
                    for (String item : noNeedButtonLogActions.split(";"))
                    {
                        noNeedButtonAction.add(item);
                    }
                }
                openActions.addAll(noNeedButtonAction);

                // A line is logged only when the current action is not in that combined list.
                if (!openActions.contains(requestContext.getActionName()))
                {
                    StringBuffer sb = new StringBuffer(100);
                    sb.append("用户");
                    if (StringUtil.isNotBlank(userSession.getDisplayName()))
                    {
                        sb.append("姓名：");
                        sb.append(userSession.getDisplayName());
                    }
                    sb.append(" guid：");
                    sb.append(userSession.getUserGuid());
                    sb.append(" 操作地址：");
                    sb.append(requestContext.getReq().getRequestURL());
                    sb.append(" 操作方法：");
                    sb.append(requestContext.getCmd());
                    sb.append(" 参数值：");
                    sb.append(" IP地址：");
                    sb.append(userSession.getIp());
                    sb.append(" MAC地址：");
                    sb.append(userSession.getMac());
                    sb.append(" commondto：");
                    buttonlog.debug(sb.toString());
                }
            }
            // Returned for every button-log handler, so the caller treats the request as handled.
            return "epoint_personalized_epoint";
        }
        if (handler instanceof VTypeDefense)// 如果是VTypeDefense增加跳转页面校验
        {
            // Runs a fresh VTypeDefense rather than the handler passed in, overriding only the
            // required-parameter check.
            new VTypeDefense()
            {
                @Override
                public boolean checkRequiredMapAllInRequest(RequestContext requestContext, Map<String, String> requiredMap,
                        List<Component> coms) {
                    // The required-parameter check runs only when a visit URL is present and lacks
                    // "pwdsetting"; a blank URL or a pwdsetting page passes without it.
                    if (StringUtil.isNotBlank(MyPasswordModifyAction.this.getVisitUrl())
                            && !MyPasswordModifyAction.this.getVisitUrl().contains("pwdsetting"))
                    {
                        return super.checkRequiredMapAllInRequest(requestContext, requiredMap, coms);
                    }
                    else
                    {
                        return true;
                    }
                }
            }.defense(requestContext, userSession, this, pageUrl);
        }
        else
        {
            // Any other handler is left to the caller by returning null.
            return null;
        }
        // Reached after the VTypeDefense run; its own return value is ignored and this marker is
        // returned.
        return "epoint_personalized_epoint";
    }

    /**
     * 检查密码复杂度，未配置规则时默认要求至少8位长度，至少包含一个大写字母/小写字母/数字/特殊字符（!@#$%^&*_-）
     */
    public void checkPasswordComplex(String password) {
        // An explicit argument wins; otherwise the password comes from the "password" request
        // parameter.
        if (StringUtil.isBlank(password))
        {
            password = getRequestParameter("password");
        }
        if (StringUtil.isBlank(password))
        {
            // With nothing to check, only a message is sent and no success flag.
            addCallbackParam("msg", l("未获取到密码，请确认"));
            return;
        }
        try {
            password=util.decrypt(password);
        }
        catch (Exception e) {
            buttonlog.error(e.getMessage(),e);
        }
        
        // With no configured regex, the defaults below are stored into the fields, so later calls
        // on this instance use them too. A configured regex with no message gets a generic message
        // instead.
        if (StringUtil.isBlank(complexPassWord))
        {
            // Lookaheads require a digit, a lowercase letter, an uppercase letter and one of
            // !@#$%^&*_-, and .{8,} requires at least 8 characters. "Abcdef1!" matches; "abcdef1!"
            // fails for lack of an uppercase letter.
            complexPassWord = "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[!@#$%^&*_-])(.{8,})$";
            complexPassWordMsg = "默认长度不小于8位，且拥有小写、大写字母、数字、特殊字符";
        }
        else if (StringUtil.isBlank(complexPassWordMsg))
        {
            complexPassWordMsg = "密码过于简单，请尝试增加复杂度，如添加大小写，特殊符号";
        }
        Pattern pattern = Pattern.compile(complexPassWord);
        Matcher matcher = pattern.matcher(password);
        // matches() needs the whole password to fit the pattern, not just a substring.
        if (matcher.matches())
        {
            addCallbackParam("success", "success");
        }
        else
        {
            // Failure sends only the localized message; success sends only the success flag.
            addCallbackParam("msg", l(complexPassWordMsg));
        }
    }

    /**
     * 确定用户修改自己登录密码
     */
    public void sure() {

        // 此密码是前端加密的数据，需要解密
        try {
            // All three bound fields are replaced in place by their decrypted values before any
            // check, since every check below compares plain text.
            txtOldPsd = util.decrypt(txtOldPsd);
            txtNewPsd = util.decrypt(txtNewPsd);
            txtNewPsdCon = util.decrypt(txtNewPsdCon);
        }
        catch (Exception e) {
            buttonlog.error(e.getMessage(),e);
        }

        // Stripping \s* shortens the string only if it held whitespace: "ab c" has length 4 but 3
        // after stripping, so it is rejected.
        if (txtNewPsd.length() > txtNewPsd.replaceAll("\\s*", "").length())
        {
            addCallbackParam("msg", l("密码中不能包含空白字符"));
            return;
        }
        // Comparisons against the login ID are exact and case-sensitive.
        if (userSession.getLoginID().equals(txtNewPsd))
        {
            addCallbackParam("msg", l("新密码不能与账号相同"));
            return;
        }
        // A true result from the helper rejects the old/new pair with the too-similar message.
        if (StringUtil.repeatCompareString(txtOldPsd, txtNewPsd))
        {
            addCallbackParam("msg", l("新密码与旧密码要差异至少3个字符以上"));
            return;
        }
        // Rejects the login ID spelled backwards, e.g. login "admin" with new password "nimda".
        if (userSession.getLoginID().equals(StringUtil.reverseString(txtNewPsd)))
        {
            addCallbackParam("msg", l("新密码不能与账号的倒序相同"));
            return;
        }
        String userGuid = userSession.getUserGuid();
        // Hash keyed by the login ID. It is computed here but stored only in the history row after
        // a successful update.
        String encryptNewPsd = new UserEncodeUtil().encryption(txtNewPsd, userSession.getLoginID());
        // History depth defaults to 5 and a configured value replaces it. A non-numeric value
        // makes Integer.valueOf throw NumberFormatException.
        int times = 5;
        String timesConfig = ConfigUtil.getFrameConfigPropertiesPrior("usermanage_user_password_modifytimes");
        if (StringUtil.isNotBlank(timesConfig))
        {
            times = Integer.valueOf(timesConfig);
        }
        if (times != 0)// 如果为0  表示不开启此参数校验
        {
            // True means the new password matches one of the last times history entries, so reuse
            // is refused.
            if (passwordModifyLogService.checkPassword(userGuid, txtNewPsd, times))
            {
                addCallbackParam("msg", l("新密码在最近" + times + "次修改密码时已经使用过，不能再次使用"));
                return;
            }
        }
        
        String pwChangeInterval = configService.getFrameConfigPropertiesPrior("security_change_password_interval_enable");
        String lastDate = passwordModifyLogService.lastChangePasswordTime(userGuid);
        // The rate limit applies only when the switch is "1" and a previous change time is
        // recorded; with no recorded time it is skipped.
        if ("1".equals(pwChangeInterval) && StringUtil.isNotBlank(lastDate)) {
            // Fewer than 30 seconds between now and the last recorded change rejects the attempt.
            if (EpointDateUtil.dateDiffCompare(new Date(),EpointDateUtil.convertString2Date(lastDate),"sec")<30) {
                addCallbackParam("msg", l("修改密码过于频繁，请在修改密码30s之后的时间再试"));
                return;
            }
        }
      
        // 通过服务检验原密码
        boolean checkPassword = userService.checkPassword(userSession.getLoginID(), txtOldPsd);
        if (!checkPassword)
        {
            // A wrong old password updates the failure counter, and the counter's returned value
            // selects the message.
            String rtnValue = userService.savePwdEditStatus(userSession.getLoginID());
            // -1 stands for a non-numeric return and gives the plain wrong-password message. 0
            // means the account is now locked, and e.g. "2" reports two tries left.
            int pwdStatus = -1;
            if (StringUtil.isNumeric(rtnValue))
            {
                pwdStatus = Integer.parseInt(rtnValue);
            }
            if (pwdStatus == 0)
            {
                addCallbackParam("msg", l("原密码输入有误,您输入原密码错误次数过多，账号已锁定"));
            }
            else if (pwdStatus > 0)
            {
                addCallbackParam("msg", l("原密码输入有误,还剩" + pwdStatus + "次机会，超过次数会锁定账号"));
            }
            else
            {
                addCallbackParam("msg", l("原密码输入有误"));
            }
        }
        else
        {
            // The counter is cleared as soon as the old password is right, even if the
            // confirmation check below then fails.
            userService.clearPwdEditStatus(userSession.getLoginID());
            if (txtNewPsd.equals(txtNewPsdCon))
            {
                // With forced change on ("1"), the new password must also differ from the old one
                // and from the configured default password.
                if ("1".equals(configService.getFrameConfigPropertiesPrior("usermanage_user_password_forcechange")))
                {
                    if (txtNewPsdCon.equals(txtOldPsd))
                    {
                        addCallbackParam("msg", l("新密码不能和旧密码相同"));
                        return;
                    }
                    if (txtNewPsdCon.equals(configService.getFrameConfigPropertiesPrior("usermanage_user_password_defaultvalue")))
                    {
                        addCallbackParam("msg", l("新密码不能设为初始化密码"));
                        return;
                    }
                }
                // The user service receives the plain new password; the operation log and the
                // history row follow only after this call.
                userService.updateUserPassWord(userGuid, txtNewPsd);

                insertOperateLog("修改", OrganLogCode.getInstance().getSubSystemType(), "修改自己登录密码", "Frame_User");
                // Both branches set success; only the wording differs, and the forced-change entry
                // omits the next-login hint.
                if ("1".equals(neededit))
                {
                    addCallbackParam("msg", l("修改成功"));
                    addCallbackParam("success", "success");
                }
                else
                {
                    addCallbackParam("msg", l("修改成功，下次登录请使用新密码"));
                    addCallbackParam("success", "success");
                }

                // Each successful change adds one history row, keyed by a random UUID and holding
                // the hash computed earlier; later checkPassword calls read these rows.
                UserPasswordModifyLog log = new UserPasswordModifyLog();
                log.setRowGuid(UUID.randomUUID().toString());
                log.setUserGuid(userGuid);
                log.setLastPwd(encryptNewPsd);
                log.setUpdateTime(new Date());
                passwordModifyLogService.insertUserPasswordModifyLog(log);
            }
            else
            {
                // A mismatched confirmation writes no update and no history row.
                addCallbackParam("msg", l("新密码与确认密码应该相同"));
            }
        }
    }

    /**
     * 不修改
     */
    public void notModify() {
        // Clears the must-change flag in both the user session object and the HTTP session.
        userSession.setPwdModify(false);
        HttpServletRequest req = this.getRequestContext().getReq();
        WebUtil.setSessionAttribute(req.getSession(), "isPwdModify", false);
        String qs = req.getQueryString();
        // Everything after "uri=" in the raw query string is taken as the return target.
        String uri = qs.substring(qs.indexOf("uri=") + 4);
        // The first & becomes ?, so "uri=frame/main.html&tab=1" gives "frame/main.html?tab=1"; any
        // later & are left as they are.
        if (uri.contains("&"))
        {
            int index = uri.indexOf('&');
            uri = uri.substring(0, index) + "?" + uri.substring(index + 1, uri.length());
        }

        // A target that fails isLocalUri gets no url callback, so the page receives nothing to
        // navigate to.
        if (!isLocalUri(uri))
        {
            return;
        }
        addCallbackParam("url", uri);
    }

    /**
     * 判断跳转地址是否为站内相对地址
     */
    private static boolean isLocalUri(String uri) {
        // Holds the once-decoded form that every check below inspects.
        String u;
        try
        {
            // 页面按URL编码收到该地址，解码一次后再判断
            u = URLDecoder.decode(uri, StandardCharsets.UTF_8);
        }
        catch (IllegalArgumentException e)
        {
            // URLDecoder throws IllegalArgumentException on malformed escapes such as a trailing
            // "%", and such a target is refused.
            return false;
        }
        // Whitespace and control characters are removed and backslashes become slashes first, so
        // "\\host" and "/ /host" are both judged as "//host".
        u = u.replaceAll("[\\s\\x00-\\x1f]", "").replace('\\', '/');
        // A leading // names another host under the current scheme, so it is not local.
        if (u.startsWith("//"))
        {
            return false;
        }
        // A scheme can only appear before the first /, ? or #; end becomes the smallest of those
        // positions.
        int end = u.length();
        for (char c : new char[] {'/', '?', '#' })
        {
            int i = u.indexOf(c);
            if (i >= 0 && i < end)
            {
                end = i;
            }
        }
        return u.substring(0, end).indexOf(':') < 0;
    }

    /**
     * 获取密码规则
     * 
     * @return 密码规则JSON
     */
    public String getPwdRuleUrl() {
        // Re-fetches the SM2 client unconditionally, unlike pageLoad's lazy fetch.
        util=SM2ClientUtil.getInstance();
        JSONObject rule = new JSONObject();
        // Returns {"fouceEdit":true} when forced editing is on and "{}" otherwise; the key is
        // written exactly as fouceEdit.
        if (forceEdit)
        {
            rule.put("fouceEdit", true);
        }
        return rule.toString();
    }

    /**
     * 点击保存
     */
    public void saveModify() {

        // Unlike sure, this reads newPwd and oldPwd from the request rather than the bound fields,
        // and it skips the old/new similarity check.
        String userGuid = userSession.getUserGuid();
        String newPwd = this.getRequestParameter("newPwd");
        String oldPwd = this.getRequestParameter("oldPwd");
        
        try {
            // Only the new password is decrypted here; the old one is decrypted later, and only
            // when it was sent.
            newPwd = util.decrypt(newPwd);
        }
        catch (Exception e) {
            buttonlog.error(e.getMessage(),e);
        }
        
        // Same whitespace test as in sure: any stripped character means rejection.
        if (newPwd.length() > newPwd.replaceAll("\\s*", "").length())
        {
            addCallbackParam("msg", l("密码中不能包含空白字符"));
            return;
        }
        if (userSession.getLoginID().equals(newPwd))
        {
            addCallbackParam("msg", l("新密码不能与账号相同"));
            return;
        }
        if (userSession.getLoginID().equals(StringUtil.reverseString(newPwd)))
        {
            addCallbackParam("msg", l("新密码不能与账号的倒序相同"));
            return;
        }
        // Same history-depth rule as in sure: default 5, 0 disables the check, and a non-numeric
        // value throws.
        int times = 5;
        String timesConfig = ConfigUtil.getFrameConfigPropertiesPrior("usermanage_user_password_modifytimes");
        if (StringUtil.isNotBlank(timesConfig))
        {
            times = Integer.valueOf(timesConfig);
        }
        if (times != 0)// 如果为0  表示不开启此参数校验
        {
            if (passwordModifyLogService.checkPassword(userGuid, newPwd, times))
            {
                addCallbackParam("msg", l("新密码在最近" + times + "次修改密码时已经使用过，不能再次使用"));
                return;
            }
        }
        // Verification, update and logging all happen only when an old password was sent;
        // otherwise the method ends with no callback.
        if (StringUtil.isNotBlank(oldPwd))
        {
            try {
                oldPwd = util.decrypt(oldPwd);
            }
            catch (Exception e) {
                buttonlog.error(e.getMessage(),e);
            }
            // The old password is checked against the login ID stored on the user record, while
            // the failure counter below is keyed by the session login ID.
            FrameUser frameUser = userService.getUserByUserField("userGuid", userGuid);
            boolean isOldPwdOk = userService.checkPassword(frameUser.getLoginId(), oldPwd);

            if (!isOldPwdOk)
            {
                // Same counter handling as in sure: 0 means locked, a positive value is tries
                // left, and a non-numeric return gives -1 and the plain message.
                String rtnValue = userService.savePwdEditStatus(userSession.getLoginID());
                int pwdStatus = -1;
                if (StringUtil.isNumeric(rtnValue))
                {
                    pwdStatus = Integer.parseInt(rtnValue);
                }
                if (pwdStatus == 0)
                {
                    addCallbackParam("msg", l("原密码输入有误,您输入原密码错误次数过多，账号已锁定"));
                }
                else if (pwdStatus > 0)
                {
                    addCallbackParam("msg", l("原密码输入有误,还剩" + pwdStatus + "次机会，超过次数会锁定账号"));
                }
                else
                {
                    addCallbackParam("msg", l("原密码输入有误"));
                }
            }
            else
            {
                // Clears the failure counter once the old password is right.
                userService.clearPwdEditStatus(userSession.getLoginID());
                // 新密码不能是默认密码
                if ("1".equals(ConfigUtil.getFrameConfigPropertiesPrior("usermanage_user_password_forcechange")))
                {
                    if (newPwd.equals(ConfigUtil.getFrameConfigPropertiesPrior("usermanage_user_password_defaultvalue")))
                    {
                        addCallbackParam("msg", l("新密码不能设为初始化密码"));
                        return;
                    }
                }
                // Unlike sure, success here also clears the must-change flag in both the session
                // object and the HTTP session.
                userService.updateUserPassWord(userGuid, newPwd);
                userSession.setPwdModify(false);
                HttpServletRequest req = this.getRequestContext().getReq();
                WebUtil.setSessionAttribute(req.getSession(), "isPwdModify", false);
                insertOperateLog("修改", OrganLogCode.getInstance().getSubSystemType(), "自己修改自己登录密码", "Frame_User");
                if ("1".equals(neededit))
                {
                    addCallbackParam("msg", l("修改成功"));
                    addCallbackParam("success", "success");
                }
                else
                {
                    addCallbackParam("msg", l("修改成功，下次登录请使用新密码"));
                    addCallbackParam("success", "success");
                }

                // 记录密码修改日志表
                UserPasswordModifyLog log = new UserPasswordModifyLog();
                // The history row mirrors sure's: a random UUID key plus a login-keyed hash of the
                // new password.
                log.setRowGuid(UUID.randomUUID().toString());
                log.setUserGuid(userGuid);
                // 使用登录名进行加密
                String encryptNewPsd = new UserEncodeUtil().encryption(newPwd, userSession.getLoginID());
                log.setLastPwd(encryptNewPsd);
                log.setUpdateTime(new Date());
                passwordModifyLogService.insertUserPasswordModifyLog(log);
            }
        }

    }

    /**
     * @return txtOldPsd
     */
    public String getTxtOldPsd() {
        return txtOldPsd;
    }

    /**
     * @param txtOldPsd
     *            txtOldPsd
     */
    public void setTxtOldPsd(String txtOldPsd) {
        this.txtOldPsd = txtOldPsd;
    }

    /**
     * @return txtNewPsd
     */
    public String getTxtNewPsd() {
        return txtNewPsd;
    }

    /**
     * @param txtNewPsd
     *            txtNewPsd
     */
    public void setTxtNewPsd(String txtNewPsd) {
        this.txtNewPsd = txtNewPsd;
    }

    /**
     * @return txtNewPsdCon
     */
    public String getTxtNewPsdCon() {
        return txtNewPsdCon;
    }

    /**
     * @param txtNewPsdCon
     *            txtNewPsdCon
     */
    public void setTxtNewPsdCon(String txtNewPsdCon) {
        this.txtNewPsdCon = txtNewPsdCon;
    }

    /**
     * @return neededit
     */
    public String getNeededit() {
        return neededit;
    }

    /**
     * @param neededit
     *            neededit
     */
    public void setNeededit(String neededit) {
        this.neededit = neededit;
    }

    /**
     * @return complexPassWord
     */
    public String getComplexPassWord() {
        return complexPassWord;
    }

    /**
     * @param complexPassWord 
     *            complexPassWord
     */
    public void setComplexPassWord(String complexPassWord) {
        this.complexPassWord = complexPassWord;
    }

    /**
     * May return null if neither pageLoad nor getPwdRuleUrl has run on this instance.
     */
    public SM2ClientUtil getUtil() {
        return util;
    }
    
}
