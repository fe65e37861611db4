/*
 * Runs CAS, OAuth2 and third-party logins end to end within one application. A local HttpServer
 * from AuthTestSupport.bridge wraps a MockMvc, so server-to-server calls such as ticket validation
 * and token checks reach the app's own /rest/cas and /rest/oauth2 endpoints over a local port.
 * Browser steps are replayed directly in a MockMvc whose Shiro chain, from
 * ShiroConfig.buildFilter, uses the named login and logout filters. The static
 * SSOConfigEnvironment URLs are pointed at the bridge before all tests and restored afterwards.
 * Each test then checks the session's identity and userGuid, ticket reuse, back-channel logout,
 * logout redirects or recovery from the token cookie.
 */
package com.quaralia.authenticator;

import static com.quaralia.authenticator.AuthTestSupport.json;
import static com.quaralia.authenticator.AuthTestSupport.page;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONObject;
import com.quaralia.authenticator.asutils.SSOConfigEnvironment;
import com.quaralia.authenticator.config.ShiroConfig;
import com.quaralia.authenticator.identity.Authenticator;
import com.quaralia.authenticator.session.OnlineUserHandler;
import com.quaralia.authenticator.utils.OAuth2ExtendUtil;
import com.quaralia.basic.controller.PageTestConfig;
import com.quaralia.core.dao.CommonDao;
import com.sun.net.httpserver.HttpServer;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.HttpSessionEvent;

import org.apache.shiro.web.mgt.DefaultWebSecurityManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * CAS、OAuth2、第三方登录经各自的登录过滤器和同一应用中的服务端替身往返（服务端之间的调用走本机端口）
 */
@SpringJUnitWebConfig(PageTestConfig.class)
class SsoRoundTripTest
{
    /**
     * Shared by all tests: started in servers and stopped in stop.
     */
    private static HttpServer bridge;

    /**
     * The original SSOConfigEnvironment values, in the order stop writes them back.
     */
    private static String[] saved;

    @Autowired
    private WebApplicationContext wac;

    @Autowired
    private DefaultWebSecurityManager securityManager;

    @BeforeAll
    static void servers(@Autowired WebApplicationContext wac, @Autowired DefaultWebSecurityManager sm)
            throws Exception
    {
        // The bridge's MockMvc uses the "login" filter with no logout filter. The port comes from
        // the running server's address.
        bridge = AuthTestSupport.bridge(AuthTestSupport.mvc(wac, ShiroConfig.buildFilter(sm, "login", null)));
        String server = "http://localhost:" + bridge.getAddress().getPort() + "/rest/";
        saved = new String[] {SSOConfigEnvironment.CAS_SERVERURL_PREFIX, SSOConfigEnvironment.CAS_SERVER_LOGINURL,
                SSOConfigEnvironment.CAS_SERVICE, SSOConfigEnvironment.OAUTH_SERVER_URL };
        SSOConfigEnvironment.CAS_SERVERURL_PREFIX = server + "cas";
        SSOConfigEnvironment.CAS_SERVER_LOGINURL = "http://localhost/rest/cas";
        SSOConfigEnvironment.CAS_SERVICE = "http://localhost/";
        SSOConfigEnvironment.OAUTH_SERVER_URL = server + "oauth2";
    }

    @AfterAll
    static void stop()
    {
        // stop(0) closes the server without waiting for open exchanges.
        bridge.stop(0);
        SSOConfigEnvironment.CAS_SERVERURL_PREFIX = saved[0];
        SSOConfigEnvironment.CAS_SERVER_LOGINURL = saved[1];
        SSOConfigEnvironment.CAS_SERVICE = saved[2];
        SSOConfigEnvironment.OAUTH_SERVER_URL = saved[3];
    }

    /**
     * Each call builds a Shiro chain around the given login and logout filter names; the
     * login-only flows pass null for logout.
     */
    private MockMvc flow(String login, String logout)
    {
        return AuthTestSupport.mvc(wac, ShiroConfig.buildFilter(securityManager, login, logout));
    }

    /**
     * Wraps the session in a bare request, which is the form Authenticator reads the identity
     * from.
     */
    private static MockHttpServletRequest in(MockHttpSession session)
    {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setSession(session);
        return request;
    }

    private static Map<String, String> query(String url)
    {
        Map<String, String> params = UriComponentsBuilder.fromUriString(url).build().getQueryParams()
                .toSingleValueMap();
        params.replaceAll((k, v) -> URLDecoder.decode(v, StandardCharsets.UTF_8));
        return params;
    }

    /** 浏览器在CAS替身的表单上登录，回到服务地址时带着票据 */
    private String casLogin(MockMvc cas, MockHttpSession session) throws Exception
    {
        // An unauthenticated GET is redirected to the CAS login with the service URL-encoded.
        // Posting admin's credentials there redirects back with a ticket in the query.
        MockHttpServletResponse res = cas.perform(get("/").session(session)).andReturn().getResponse();
        assertEquals("http://localhost/rest/cas/login?service=http%3A%2F%2Flocalhost%2F", res.getRedirectedUrl());
        String back = cas.perform(post("/rest/cas/login").servletPath("/rest").param("username", "admin")
                .param("password", "Admin@123").param("service", "http://localhost/")).andReturn().getResponse()
                .getRedirectedUrl();
        String ticket = query(back).get("ticket");
        // Replaying the service URL with the ticket makes the filter validate it through the
        // bridge. It answers 302 and leaves admin as the session identity.
        res = cas.perform(get("/").param("ticket", ticket).session(session)).andReturn().getResponse();
        assertEquals(302, res.getStatus(), res.getContentAsString());
        assertEquals("admin", Authenticator.getCurrentIdentity(in(session)));
        return ticket;
    }

    @Test
    void casLoginSingleSignOutAndLogout() throws Exception
    {
        MockMvc cas = flow("loginbycas", "logoutbycas");
        MockHttpSession session = new MockHttpSession();
        String ticket = casLogin(cas, session);
        // The CAS identity admin maps to the userGuid user-admin.
        assertEquals("user-admin", session.getAttribute("userGuid"));
        JSONObject answer = page(cas, session, "loginaction", "getLoginData", "[]");
        assertEquals(200, answer.getJSONObject("status").getIntValue("code"), answer.toJSONString());
        // 用过的票据不能再用
        String again = cas.perform(get("/rest/cas/serviceValidate").servletPath("/rest").param("ticket", ticket)
                .param("service", "http://localhost/")).andReturn().getResponse().getContentAsString();
        // The ticket was consumed by the first validation, so validating it again answers
        // INVALID_TICKET.
        assertTrue(again.contains("INVALID_TICKET"), again);

        // A SAML LogoutRequest whose SessionIndex is the ticket invalidates the session that
        // logged in with that ticket.
        cas.perform(post("/").param("logoutRequest", "<samlp:LogoutRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:"
                + "protocol\"><samlp:SessionIndex>" + ticket + "</samlp:SessionIndex></samlp:LogoutRequest>"));
        assertTrue(session.isInvalid());

        MockHttpSession second = new MockHttpSession();
        String secondTicket = casLogin(cas, second);
        // /logout invalidates the local session and redirects to the CAS logout with the encoded
        // service.
        String logout = cas.perform(get("/logout").session(second)).andReturn().getResponse().getRedirectedUrl();
        assertEquals("http://localhost/rest/cas/logout?service=http%3A%2F%2Flocalhost%2F", logout);
        assertTrue(second.isInvalid());
        // 会话结束后不再留着它的票据映射：再来的登出通知找不到会话，按未登录转去CAS登录
        new OnlineUserHandler().sessionDestroyed(new HttpSessionEvent(second));
        // The logout request for the second ticket finds no session after sessionDestroyed. The
        // unauthenticated request is redirected to the CAS login, with the same URL as in
        // casLogin.
        String relogin = cas.perform(post("/").param("logoutRequest", "<samlp:LogoutRequest xmlns:samlp="
                + "\"urn:oasis:names:tc:SAML:2.0:protocol\"><samlp:SessionIndex>" + secondTicket
                + "</samlp:SessionIndex></samlp:LogoutRequest>")).andReturn().getResponse().getRedirectedUrl();
        assertEquals("http://localhost/rest/cas/login?service=http%3A%2F%2Flocalhost%2F", relogin);
    }

    /** 浏览器被送到OAuth替身的授权端点，在其表单上登录，带授权码回来 */
    private MockHttpServletResponse oauthLogin(MockMvc oauth, MockHttpSession session) throws Exception
    {
        // The first GET is redirected to the authorize endpoint. Each of its query parameters is
        // copied onto the form posted there with admin's credentials.
        String authorize = oauth.perform(get("/").session(session)).andReturn().getResponse().getRedirectedUrl();
        assertTrue(authorize.startsWith(SSOConfigEnvironment.OAUTH_SERVER_URL + "/authorize?"), authorize);
        var form = post("/rest/oauth2/authorize").servletPath("/rest").param("username", "admin")
                .param("password", "Admin@123");
        query(authorize).forEach(form::param);
        String callback = oauth.perform(form).andReturn().getResponse().getRedirectedUrl();
        // The authorize endpoint redirects to the service with a code. Replaying that callback on
        // the browser session logs in with 302 and sets cookies the callers read.
        assertTrue(callback.startsWith("http://localhost/?code="), callback);
        MockHttpServletResponse res = oauth.perform(get(callback).session(session)).andReturn().getResponse();
        assertEquals(302, res.getStatus(), res.getContentAsString());
        assertEquals("admin", Authenticator.getCurrentIdentity(in(session)));
        return res;
    }

    @Test
    void oauthLoginTokenLoginBackChannelLogoutAndLogout() throws Exception
    {
        MockMvc oauth = flow("loginbyoauth", "logoutbyoauth");
        MockHttpSession session = new MockHttpSession();
        // The access token is taken from the access_token cookie set by the callback.
        String token = oauthLogin(oauth, session).getCookie("access_token").getValue();
        assertNotNull(session.getAttribute("authorizationcontext"));
        assertEquals("user-admin", session.getAttribute("userGuid"));

        // 令牌登录（777）：令牌由替身校验
        MockHttpSession tokenSession = new MockHttpSession();
        // loadtype 777 logs in with the token as the username. The session gets __client_id__
        // "frame" and platform "mobile".
        JSONObject answer = AuthTestSupport.login(flow("login", null), tokenSession, "username", token, "loadtype",
                "777");
        assertEquals(307, answer.getJSONObject("status").getIntValue("code"), answer.toJSONString());
        assertEquals("frame", tokenSession.getAttribute("__client_id__"));
        assertEquals("mobile", tokenSession.getAttribute("platform"));
        // The same token with its first character replaced by "x" is refused with the
        // invalid-or-expired message.
        answer = AuthTestSupport.login(flow("login", null), new MockHttpSession(), "username", "x" + token.substring(1),
                "loadtype", "777");
        assertTrue(answer.getString("systemMessages").startsWith("令牌无效或已过期！"), answer.toJSONString());

        // 手机端用OAuth令牌（32位）确认扫码，令牌由替身校验
        String code = "qr" + System.nanoTime();
        page(oauth, new MockHttpSession(), "qrloginaction", "qrLoginQuery?order=scan&code=" + code, "[]");
        String data = new JSONObject().fluentPut("ValidateData", token)
                .fluentPut("paras", "{\"code\":\"" + code + "\"}").toJSONString();
        page(oauth, new MockHttpSession(), "qrloginaction",
                "qrLoginConfirm?data=" + URLEncoder.encode(data, StandardCharsets.UTF_8), "[]");
        // After confirmation with the OAuth token, frame_qrcode stores the token's identity,
        // admin, for the code.
        assertEquals("admin",
                CommonDao.getInstance().queryString("select token from frame_qrcode where code = ?", code));

        // 服务端后台登出：logoutRequest 为访问令牌
        oauth.perform(post("/").param("logoutRequest", token));
        // The back-channel logout carrying the access token invalidates the session that obtained
        // it.
        assertTrue(session.isInvalid());

        // 再登录后登出，转到服务端登出地址
        MockHttpSession second = new MockHttpSession();
        oauthLogin(oauth, second);
        // Logout redirects to the OAuth server's logout, with an encoded redirect_uri and
        // client_id "frame", and invalidates the local session.
        String logout = oauth.perform(get("/logout").session(second)).andReturn().getResponse().getRedirectedUrl();
        assertEquals(SSOConfigEnvironment.OAUTH_SERVER_URL
                + "/logout?redirect_uri=http%3A%2F%2Flocalhost&client_id=frame", logout);
        assertTrue(second.isInvalid());
    }

    /** 会话丢失后凭 Cookie 中的访问令牌恢复登录 */
    @Test
    void oauthTokenCookieRecoversTheSession() throws Exception
    {
        MockMvc oauth = flow("loginbyoauth", "logoutbyoauth");
        MockHttpServletResponse res = oauthLogin(oauth, new MockHttpSession());
        // Local holding the flag's value, restored in finally so other tests keep the default.
        boolean saved = SSOConfigEnvironment.USE_TOKEN_RECOVER_SESSION;
        SSOConfigEnvironment.USE_TOKEN_RECOVER_SESSION = true;
        try {
            MockHttpSession fresh = new MockHttpSession();
            // A new session carrying only the earlier response's cookies. With recovery on, the
            // filter restores the login, answering 302 with identity admin.
            res = oauth.perform(get("/").session(fresh).cookie(res.getCookies())).andReturn().getResponse();
            assertEquals(302, res.getStatus(), res.getContentAsString());
            assertEquals("admin", Authenticator.getCurrentIdentity(in(fresh)));
        }
        finally {
            SSOConfigEnvironment.USE_TOKEN_RECOVER_SESSION = saved;
        }
    }

    /** 移动端密码令牌登录（platform=im）：有 ccwork_frame_user_int 时把 IM 用户标识放进扩展会话，没有时略过 */
    @Test
    void mobileImLoginPutsTheImUserIdInTheSession() throws Exception
    {
        MockMvc mvc = flow("login", null);
        // Password grant for admin with platform "im". The same form is posted twice, before and
        // after the table exists.
        String[] grant = {"grant_type", "password", "client_id", "app", "username", "admin", "password", "Admin@123",
            "platform", "im" };
        MockHttpSession session = new MockHttpSession();
        // The token endpoint returns a 32-character access_token. While ccwork_frame_user_int is
        // absent, no extended session map is set.
        assertEquals(32, json(AuthTestSupport.post(mvc, session, "/rest/oauth2/token", grant))
                .getString("access_token").length());
        assertEquals(null, session.getAttribute(OAuth2ExtendUtil.EXTEND_SESSION_KEY));
        // The table is created only here and dropped in finally, so every other test runs without
        // it.
        CommonDao.getInstance().execute("create table ccwork_frame_user_int (userguid varchar(50), userguidint"
                + " varchar(50))");
        try {
            CommonDao.getInstance().execute("insert into ccwork_frame_user_int values ('user-admin', 'im-447')");
            session = new MockHttpSession();
            AuthTestSupport.post(mvc, session, "/rest/oauth2/token", grant);
            // With a mapping row for user-admin, the extended session map holds the IM id under
            // "username".
            assertEquals(Map.of("username", "im-447"), session.getAttribute(OAuth2ExtendUtil.EXTEND_SESSION_KEY));
        }
        finally {
            CommonDao.getInstance().execute("drop table ccwork_frame_user_int");
        }
    }

    @Test
    void thirdPartyLoginTakesTheNamedUser() throws Exception
    {
        MockMvc third = flow("thirdlogin", "thirdlogout");
        MockHttpSession session = new MockHttpSession();
        // The third-party login takes only a username. A known user answers 307 with its userGuid
        // in the session, and an unknown one gets the user-not-found text.
        MockHttpServletResponse res = AuthTestSupport.post(third, session, "/login", "username", "zhangsan");
        assertEquals(307, json(res).getJSONObject("status").getIntValue("code"), res.getContentAsString());
        assertEquals("user-zhangsan", session.getAttribute("userGuid"));
        res = AuthTestSupport.post(third, new MockHttpSession(), "/login", "username", "nobody");
        assertTrue(res.getContentAsString().contains("用户不存在"), res.getContentAsString());
        // Logout redirects to the login page and leaves the session unauthenticated.
        assertEquals("/frame/pages/login/login.html",
                third.perform(get("/logout").session(session)).andReturn().getResponse().getRedirectedUrl());
        assertFalse(Authenticator.isAuthenticated(in(session)));
    }
}
