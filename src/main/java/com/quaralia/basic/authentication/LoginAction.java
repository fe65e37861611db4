/*
 * Backs the login page: a static block warms up the captcha encoder when the class loads, defense
 * gives button-log checks a personalized marker, and getLoginData returns the system title, the
 * login logo and any failure flag as JSON text.
 */
package com.quaralia.basic.authentication;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.controller.authorize.ButtonLog;
import com.quaralia.basic.controller.authorize.IAuthorize;
import com.quaralia.basic.faces.verifycode.VerifyCode;
import com.quaralia.core.dto.RequestContext;

import javax.servlet.http.HttpSession;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("loginaction")
@Scope("request")
public class LoginAction extends BaseController
{
    

    /**
     * 用于初始化验证码编码引擎
     */
    static {
        new VerifyCode().encode(null);
    }

    /**
     * Plain bound properties, set and read here only through their accessors.
     */
    private String validateCode = "";
    private String inputCode = "";

    @Override
    public void pageLoad() {
    }

    @Override
    public String defense(IAuthorize handler, RequestContext requestContext, String pageUrl) {
        // Null for every other handler type.
        String result = null;
        // 按钮日志返回个性化的权限标识
        if (handler instanceof ButtonLog) {
            result = "epoint_personalized_epoint";
        }
        return result;
    }

    /**
     * 获取登录页信息
     * 
     * @return
     */
    public String getLoginData() {
        StringBuffer resultTemp = new StringBuffer();
        String title = configService.getFrameConfigValue("ui_system_name");
        String logo = configService.getFrameConfigValue("ui_login_logo");
        // The JSON is built by hand: with title A, logo b.png and no isFailureLogin session value,
        // the result is {"title":"A","logoImg":"b.png"}; a flag value of 1 adds
        // ,"isFailureLogin":"1" before the closing brace.
        resultTemp.append("{\"title\":\"");
        resultTemp.append(title);
        resultTemp.append("\",\"logoImg\":\"");
        resultTemp.append(logo);
        HttpSession session = request.getSession();
        Object isFail = session.getAttribute("isFailureLogin");
        if (isFail != null) {
            resultTemp.append("\",\"isFailureLogin\":\"");
            resultTemp.append(isFail.toString());
        }
        resultTemp.append("\"}");
        return resultTemp.toString();
    }

    public String getValidateCode() {
        return validateCode;
    }

    public void setValidateCode(String validateCode) {
        this.validateCode = validateCode;
    }

    public String getInputCode() {
        return inputCode;
    }

    public void setInputCode(String inputCode) {
        this.inputCode = inputCode;
    }
}
