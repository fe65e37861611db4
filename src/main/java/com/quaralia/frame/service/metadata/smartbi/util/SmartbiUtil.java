/*
 * Builds single sign-on data for the BI report server. The current session's login ID serves as
 * the BI user name, and a token is fetched by POSTing that user name with admin credentials to the
 * server's /vision/token endpoint. The base URL and admin password come from frame configuration.
 */
package com.quaralia.frame.service.metadata.smartbi.util;

import com.quaralia.basic.authentication.UserSession;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.httpclient.HttpUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 单点登录到 BI 报表服务器（地址为系统参数 smartbi_loginurl）
 */
public class SmartbiUtil
{
    /**
     * BI 服务器上的账号：当前用户的登录名（组织同步时以登录名建 BI 用户）
     */
    public String achieveSmartbiLoginUser()
    {
        return UserSession.getInstance().getLoginID();
    }

    /**
     * 向 BI 服务器的令牌接口（以管理员身份）为当前用户申请一次性登录令牌，作为 password 参数使用；取不到时为空串
     */
    public String achieveSmartBIToken()
    {
        Map<String, Object> params = new HashMap<>();
        params.put("user", achieveSmartbiLoginUser());
        // The admin account name is fixed; only its password is read from configuration.
        params.put("admin", "admin");
        params.put("adminpwd", ConfigUtil.getFrameConfigPropertiesPrior("smartbi_adminpwd"));
        try {
            // If no URL is configured, the base is the empty string and the request goes to the
            // bare path /vision/token.
            String token = HttpUtil.doPost(achieveSmartBILoginUrl() + "/vision/token", params);
            return token == null ? "" : token.trim();
        }
        catch (RuntimeException e) {
            return "";
        }
    }

    public String achieveSmartBILoginUrl()
    {
        String url = ConfigUtil.getFrameConfigPropertiesPrior("smartbi_loginurl");
        // Null becomes the empty string so callers can concatenate paths without a null check.
        return url == null ? "" : url;
    }
}
