/*
 * Builds an embedded Smartbi URL for one report resource with a preset parameter value. One
 * parameter named username, with value and display value 1, is written as JSON, Base64-encoded
 * from its UTF-8 bytes and passed through EncodeUtil. It is then appended as paramsInfoBase64 with
 * refresh=true and the auto-login user and token, and the result is returned as reporturl.
 */
package com.quaralia.basic.smartbi;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.utils.code.Base64Util;
import com.quaralia.core.utils.code.EncodeUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.frame.service.metadata.smartbi.util.SmartbiUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * smartbi嵌入
 *
 */
@RestController("smartbireportshowparasaction")
@Scope("request")
public class SmartbiReportShowParasAction extends BaseController
{

    public String token; // 添加model的token属性

    @Override
    public void pageLoad()
    {
        String resid = getRequestParameter("resid");
        SmartbiUtil smartbiUtil = new SmartbiUtil(); // smartbi工具类
        String username = smartbiUtil.achieveSmartbiLoginUser();// 获取smartbi自动登陆的用户名
        token = smartbiUtil.achieveSmartBIToken(); // 获取smartbi中自动登陆接口的token
        // At this point only resid is in the URL; the parameter block, the refresh flag and the
        // login pairs are appended inside the try block.
        String reporturl = smartbiUtil.achieveSmartBILoginUrl() + "/vision/openresource.jsp?resid=" + resid;
        try
        {
            List<Map<String, Object>> paramList = new ArrayList<>();//参数列表
            Map<String, Object> pMap = new HashMap<>();//参数实体
            pMap.put("name", "username");//参数变量名
            pMap.put("value", "1");//参数值
            pMap.put("displayValue", "1");//参数显示值
            paramList.add(pMap);
            String paramString = JsonUtil.listToJson(paramList);
            String base64ParamString = EncodeUtil.encode(Base64Util.encode(paramString.getBytes("UTF-8")));
            reporturl += "&paramsInfoBase64="+base64ParamString;
            reporturl += "&refresh=true";
            reporturl += "&user=" + username + "&password=" + token; 
        }
        catch (UnsupportedEncodingException e)
        {
            // The only checked exception comes from getBytes, before any append, and the Java
            // platform must always support UTF-8. If it were ever reached, the returned URL would
            // hold only resid.
            e.printStackTrace();
        }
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
