/*
 * Builds an embedded Smartbi URL that opens one report resource. The resid request parameter, the
 * auto-login user name and the token are joined onto the login base URL. The result is returned as
 * the reporturl callback parameter.
 */
package com.quaralia.basic.smartbi;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.frame.service.metadata.smartbi.util.SmartbiUtil;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * smartbi嵌入
 *
 */
@RestController("smartbireportshowaction")
@Scope("request")
public class SmartbiReportShowAction extends BaseController
{

    public String token; // 添加model的token属性

    @Override
    public void pageLoad()
    {
        String resid = getRequestParameter("resid");
        SmartbiUtil smartbiUtil = new SmartbiUtil(); // smartbi工具类
        String username = smartbiUtil.achieveSmartbiLoginUser();// 获取smartbi自动登陆的用户名
        token = smartbiUtil.achieveSmartBIToken(); // 获取smartbi中自动登陆接口的token
        // The token is sent in the password query parameter alongside the user name, after resid.
        String reporturl = smartbiUtil.achieveSmartBILoginUrl() + "/vision/openresource.jsp?resid=" + resid + "&user=" + username + "&password=" + token;// 拼接单个报表资源的url
        addCallbackParam("reporturl", reporturl); // 返回url
    }

    public String getToken()
    {
        return token;
    }

    public void setToken(String token)
    {
        this.token = token;
    }

}
