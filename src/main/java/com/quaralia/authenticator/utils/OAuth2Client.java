/*
 * Talks to an OAuth2 server over HttpURLConnection. queryAuthorizationMessage only redirects the
 * browser. getAccessToken and checkToken both send their OAuthParams through post, which writes
 * params.getQuery() as the request body and always returns a JSONObject, turning a non-JSON answer
 * into a synthetic error. getAccessToken turns a missing token into an IOException built by
 * describeError. checkToken reports an inactive token by leaving the user fields unset.
 */
package com.quaralia.authenticator.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.authenticator.module.OAuthCheckTokenInfo;
import com.quaralia.authenticator.module.OAuthContext;
import com.quaralia.authenticator.params.OAuth2ParamsHandler.OAuthParams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.shiro.web.util.WebUtils;

/**
 * OAuth2服务端的HTTP客户端：授权跳转、授权码换令牌、令牌校验（应答字段按 RFC 6749 / RFC 7662）
 */
public class OAuth2Client
{
    /**
     * Used as both the connect and the read timeout: up to 10 s to connect, then 10 s for each
     * blocking read.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    private OAuth2Client()
    {
    }

    /**
     * 浏览器跳转到授权端点
     */
    public static void queryAuthorizationMessage(ServletRequest request, ServletResponse response, String authorizePath,
            OAuthParams codeParams) throws IOException
    {
        String query = codeParams.getQuery();
        // Appends the query with "?", or with "&" when the path already has a query string:
        // "/authorize" plus "a=1" gives "/authorize?a=1", and "/authorize?x=2" gives
        // "/authorize?x=2&a=1". An empty query leaves the path unchanged.
        String url = authorizePath + (query.isEmpty() ? "" : (authorizePath.indexOf('?') >= 0 ? "&" : "?") + query);
        WebUtils.toHttp(response).sendRedirect(url);
    }

    /**
     * 授权码换访问令牌（token 端点）
     */
    public static OAuthContext.AccessTokenInfo getAccessToken(OAuthParams tokenParams) throws IOException
    {
        JSONObject json = post(tokenParams);
        String token = json.getString("access_token");
        // An HTTP error answer with a JSON body also ends up here, because post returns the
        // server's JSON for any status.
        if (token == null || token.isEmpty()) {
            throw new IOException(describeError(json));
        }
        Integer expiresIn = json.getInteger("expires_in");
        // A missing expires_in becomes 0; refresh_token may be null.
        return new OAuthContext.AccessTokenInfo(token, expiresIn == null ? 0 : expiresIn,
                json.getString("refresh_token"));
    }

    /**
     * 服务端校验访问令牌（checktoken 端点）；令牌无效时登录名为空
     */
    public static OAuthCheckTokenInfo checkToken(OAuthParams checkTokenParams) throws IOException
    {
        JSONObject json = post(checkTokenParams);
        OAuthCheckTokenInfo info = new OAuthCheckTokenInfo();
        info.setConversationalCohesion(false);
        // Only an explicit true counts. A missing or false active leaves the login name, client
        // and tenant unset, and the conversational flag is false either way.
        if (Boolean.TRUE.equals(json.getBoolean("active"))) {
            info.setLoginid(nvl(json.getString("username")));
            info.setClientId(nvl(json.getString("client_id")));
            info.setLesseeSysName(nvl(json.getString("tenant")));
        }
        return info;
    }

    static String describeError(JSONObject json)
    {
        String error = json.getString("error");
        String desc = json.getString("error_description");
        // No error gives "invalid_response". Error "invalid_grant" alone gives "invalid_grant";
        // with description "expired" it gives "invalid_grant : expired".
        return error == null ? "invalid_response" : desc == null ? error : error + " : " + desc;
    }

    /**
     * 表单POST，应答为JSON
     */
    static JSONObject post(OAuthParams params) throws IOException
    {
        HttpURLConnection conn = (HttpURLConnection) new URL(params.getEndpoint()).openConnection();
        conn.setConnectTimeout(TIMEOUT_MILLIS);
        conn.setReadTimeout(TIMEOUT_MILLIS);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        conn.setRequestProperty("Accept", "application/json");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(params.getQuery().getBytes(StandardCharsets.UTF_8));
        }
        int status = conn.getResponseCode();
        // A status of 400 or above is read from the error stream, which may be null; in that case
        // the body stays empty.
        InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
        String body = "";
        if (in != null) {
            try (InputStream is = in) {
                body = new String(is.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        conn.disconnect();
        // Anything that does not start with "{" after trimming, including an empty body, is
        // replaced by {"error":"http_<status>"}, for example "http_502", so callers never receive
        // null.
        JSONObject json = body.trim().startsWith("{") ? JSON.parseObject(body) : null;
        if (json == null) {
            json = new JSONObject();
            json.put("error", "http_" + status);
        }
        return json;
    }

    private static String nvl(String s)
    {
        return s == null ? "" : s;
    }
}
