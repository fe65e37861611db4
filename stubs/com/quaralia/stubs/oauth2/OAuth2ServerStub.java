// Stand-in for the OAuth2 server: authorization codes, access and refresh tokens, token checks for the program's users.
package com.quaralia.stubs.oauth2;

import com.alibaba.fastjson.JSONObject;
import com.quaralia.authenticator.asutils.SSOWebUtils;
import com.quaralia.authenticator.identity.Authenticator;
import com.quaralia.authenticator.identity.Identity;
import com.quaralia.frame.service.organ.user.api.IUserServiceInternal;
import com.quaralia.frame.service.organ.user.entity.FrameUser;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.HtmlUtils;

/**
 * OAuth2服务端替身（/rest/oauth2）：/authorize 授权码（已登录本系统时直接签发，否则登录表单），/token 换取令牌
 * （authorization_code、refresh_token；password 走本系统的移动端登录流程 mobilepasswordtokenhandler），
 * /checktoken 校验令牌，/logout 结束本系统会话后回到 redirect_uri
 */
@RestController
@RequestMapping("/oauth2")
public class OAuth2ServerStub
{
    private static final int EXPIRES_IN = 7200;

    /**
     * 授权码 → {用户, 客户端, 回调地址}
     */
    private static final Map<String, String[]> CODES = new ConcurrentHashMap<>();

    /**
     * 访问令牌 → {用户, 客户端, 过期时间}；刷新令牌 → {用户, 客户端}
     */
    private static final Map<String, String[]> TOKENS = new ConcurrentHashMap<>();

    private static final Map<String, String[]> REFRESH_TOKENS = new ConcurrentHashMap<>();

    @Autowired
    private IUserServiceInternal userService;

    @GetMapping(value = "/authorize", produces = MediaType.TEXT_HTML_VALUE + ";charset=UTF-8")
    public String authorize(@RequestParam Map<String, String> params, HttpServletRequest request,
            HttpServletResponse response) throws IOException
    {
        String loginId = Authenticator.isAuthenticated(request) ? Authenticator.getCurrentIdentity(request) : null;
        // response_type is never read in this stub, so any value or none still gets an
        // authorization code; RFC 6749 servers answer unsupported_response_type for values they do
        // not support.
        return loginId == null ? form(params, "") : issueCode(loginId, params, response);
    }

    @PostMapping(value = "/authorize", produces = MediaType.TEXT_HTML_VALUE + ";charset=UTF-8")
    public String login(@RequestParam Map<String, String> params, HttpServletResponse response) throws IOException
    {
        String username = params.getOrDefault("username", "");
        FrameUser user = userService.getUserByUserField("loginid", username);
        if (user == null || Integer.valueOf(0).equals(user.getIsEnabled())
                || !userService.checkPassword(username, params.get("password"), "0")) {
            return form(params, "用户名或密码不正确");
        }
        return issueCode(user.getLoginId(), params, response);
    }

    @PostMapping(value = "/token", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> token(@RequestParam Map<String, String> params, HttpServletRequest request)
    {
        String grantType = params.getOrDefault("grant_type", "");
        // The client is known by client_id alone here; no client_secret or client authentication
        // header is checked, unlike RFC 6749 servers with confidential clients.
        String clientId = params.getOrDefault("client_id", "");
        String loginId;
        if ("authorization_code".equals(grantType)) {
            String[] code = CODES.remove(params.getOrDefault("code", ""));
            // redirect_uri is compared only when the token request sends one, while RFC 6749
            // requires it on the token request whenever the authorization request carried it.
            if (code == null || !code[1].equals(clientId)
                    || (params.get("redirect_uri") != null && !code[2].equals(params.get("redirect_uri")))) {
                return error("invalid_grant", "授权码无效");
            }
            loginId = code[0];
        }
        else if ("refresh_token".equals(grantType)) {
            String[] refresh = REFRESH_TOKENS.get(params.getOrDefault("refresh_token", ""));
            if (refresh == null) {
                return error("invalid_grant", "刷新令牌无效");
            }
            loginId = refresh[0];
            clientId = refresh[1];
        }
        else if ("password".equals(grantType)) {
            Identity identity = new Identity("mobilepasswordtokenhandler", params.getOrDefault("username", ""),
                    params.getOrDefault("password", ""));
            identity.setClientIp(SSOWebUtils.getClientIP(request));
            identity.getExtvalue().putAll(params);
            identity.getExtvalue().remove("password");
            try {
                SecurityUtils.getSubject().login(identity);
            }
            catch (AuthenticationException e) {
                return error("invalid_grant", e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
            }
            loginId = Authenticator.getCurrentIdentity(request);
        }
        else {
            return error("unsupported_grant_type", grantType);
        }
        String accessToken = UUID.randomUUID().toString().replace("-", "");
        String refreshToken = UUID.randomUUID().toString().replace("-", "");
        TOKENS.put(accessToken,
                new String[] {loginId, clientId, String.valueOf(System.currentTimeMillis() + EXPIRES_IN * 1000L) });
        REFRESH_TOKENS.put(refreshToken, new String[] {loginId, clientId });
        JSONObject json = new JSONObject(true).fluentPut("access_token", accessToken).fluentPut("token_type", "bearer")
                .fluentPut("expires_in", EXPIRES_IN).fluentPut("refresh_token", refreshToken);
        return ResponseEntity.ok(json.toJSONString());
    }

    @PostMapping(value = "/checktoken", produces = MediaType.APPLICATION_JSON_VALUE)
    public String checkToken(@RequestParam(defaultValue = "") String token)
    {
        String[] issued = TOKENS.get(token);
        JSONObject json = new JSONObject(true);
        if (issued == null || Long.parseLong(issued[2]) < System.currentTimeMillis()) {
            return json.fluentPut("active", false).toJSONString();
        }
        return json.fluentPut("active", true).fluentPut("username", issued[0]).fluentPut("client_id", issued[1])
                .fluentPut("tenant", "").fluentPut("exp", Long.parseLong(issued[2]) / 1000).toJSONString();
    }

    @GetMapping(value = "/logout", produces = MediaType.TEXT_HTML_VALUE + ";charset=UTF-8")
    public String logout(@RequestParam(name = "redirect_uri", defaultValue = "") String redirectUri,
            HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        if (Authenticator.isAuthenticated(request)) {
            Authenticator.logout();
        }
        if (!redirectUri.isEmpty()) {
            response.sendRedirect(redirectUri);
            return null;
        }
        return "<p>已退出</p>";
    }

    private static String issueCode(String loginId, Map<String, String> params, HttpServletResponse response)
            throws IOException
    {
        String redirectUri = params.getOrDefault("redirect_uri", "");
        String code = UUID.randomUUID().toString().replace("-", "");
        CODES.put(code, new String[] {loginId, params.getOrDefault("client_id", ""), redirectUri });
        String state = params.get("state");
        response.sendRedirect(redirectUri + (redirectUri.indexOf('?') >= 0 ? "&" : "?") + "code=" + code
                + (state == null ? "" : "&state=" + SSOWebUtils.encode(state)));
        return null;
    }

    private static ResponseEntity<String> error(String error, String description)
    {
        return ResponseEntity.badRequest().contentType(MediaType.APPLICATION_JSON).body(new JSONObject(true)
                .fluentPut("error", error).fluentPut("error_description", description).toJSONString());
    }

    private static String form(Map<String, String> params, String message)
    {
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>OAuth2</title>"
                + "</head><body>" + (message.isEmpty() ? "" : "<p>" + message + "</p>")
                + "<form method=\"post\" action=\"authorize\"><input name=\"username\"/>"
                + "<input type=\"password\" name=\"password\"/>");
        for (String name : new String[] {"response_type", "client_id", "redirect_uri", "state" }) {
            sb.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"")
                    .append(HtmlUtils.htmlEscape(params.getOrDefault(name, ""))).append("\"/>");
        }
        return sb.append("<button type=\"submit\">登录</button></form></body></html>").toString();
    }
}
