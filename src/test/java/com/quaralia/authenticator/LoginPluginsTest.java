/*
 * Drives the login plugins through /login and the /rest endpoints, using AuthTestSupport's chain
 * of request-context filter and Shiro filter. Each test sets up its own user. Tests that change
 * static SSOConfigEnvironment fields, system properties or frame_config rows restore them in
 * finally, so later tests see the defaults. Captcha and SMS codes are read back from the session
 * and from frame_sms_outbox, so each flow runs end to end without outside input. The SessionHook
 * bean counts calls from the session and department-switch hooks.
 */
package com.quaralia.authenticator;

import static com.quaralia.authenticator.AuthTestSupport.json;
import static com.quaralia.authenticator.AuthTestSupport.login;
import static com.quaralia.authenticator.AuthTestSupport.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.quaralia.authenticator.asutils.SSOConfigEnvironment;
import com.quaralia.authenticator.factory.ContextBeanFactory;
import com.quaralia.basic.authentication.ChangeOuInternalInterface;
import com.quaralia.basic.authentication.UserSession;
import com.quaralia.basic.authentication.UserSessionInterface9;
import com.quaralia.basic.controller.PageTestConfig;
import com.quaralia.basic.controller.verification.SmsVerificationCodeUtil;
import com.quaralia.basic.util.FrameUserConfigUtil;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.frame.service.organ.user.api.IUserService;

import javax.servlet.Filter;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.shiro.authc.AuthenticationException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.stereotype.Component;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 登录插件经 /login 过滤器：IP规则、失败后的图形验证码、短信验证码登录与二次验证、落地页、移动端密码令牌、
 * 用户会话及其钩子
 */
@SpringJUnitWebConfig(PageTestConfig.class)
class LoginPluginsTest
{
    /**
     * Guids of the users created through AuthTestSupport.user in these tests.
     */
    @AfterAll
    static void dropUsers()
    {
        AuthTestSupport.dropUsers("t-ip", "t-sms", "t-mob", "t-hook");
    }

    @Autowired
    private WebApplicationContext wac;

    @Autowired
    @Qualifier("shiroFilter")
    private Filter shiroFilter;

    /**
     * Each test gets a fresh MockMvc with the request-context filter ahead of Shiro.
     */
    private MockMvc mvc()
    {
        return AuthTestSupport.mvc(wac, shiroFilter);
    }

    private static String message(JSONObject answer)
    {
        return answer.getString("systemMessages");
    }

    private static int code(JSONObject answer)
    {
        // A missing status object gives 0 instead of a NullPointerException.
        return answer.getJSONObject("status") == null ? 0 : answer.getJSONObject("status").getIntValue("code");
    }

    private static JSONObject loginFrom(MockMvc mvc, String ip) throws Exception
    {
        // The test varies X-Forwarded-For to change the client address the IP rules judge. No
        // session is attached, so every call starts a new one.
        return json(mvc.perform(MockMvcRequestBuilders.post("/login").header("X-Forwarded-For", ip)
                .header("X-Requested-With", "XMLHttpRequest").param("username", "ipuser")
                .param("password", "Right@123"))
                .andReturn().getResponse());
    }

    @Test
    void ipRulesAndCaptchaAfterAFailure() throws Exception
    {
        AuthTestSupport.user("t-ip", "ipuser", null);
        MockMvc mvc = mvc();
        String[] form = {"username", "ipuser", "password", "Right@123" };
        // Sets the allow list to 10.1.*.* and forbids 10.1.9.* through a system property read as
        // loginsecurity_forbidip.
        SSOConfigEnvironment.ALLOWIP = "10.1.*.*";
        System.setProperty("loginsecurity_forbidip", "10.1.9.*");
        try {
            assertTrue(message(login(mvc, new MockHttpSession(), form)).startsWith("您所在的IP没有访问权限！"));
            assertTrue(message(loginFrom(mvc, "10.1.9.9")).startsWith("您的IP被禁用或者不在允许访问的名单中！"));
            assertEquals(307, code(loginFrom(mvc, "10.1.2.3")));
        }
        finally {
            // Restored in finally so that a failed assertion does not leave the IP rules on for
            // other tests.
            SSOConfigEnvironment.ALLOWIP = "";
            System.clearProperty("loginsecurity_forbidip");
        }

        // With captcha enabled, one failure in a session makes later logins in that session need a
        // code.
        SSOConfigEnvironment.OPENVERIFYCODE = "1";
        try {
            MockHttpSession session = new MockHttpSession();
            JSONObject answer = login(mvc, session, "username", "ipuser", "password", "Wrong#1");
            assertEquals("fail", answer.getString("showVerifyCode"), answer.toJSONString());
            // The right password alone is now refused because the code is missing.
            assertEquals("系统不能完成您的登录请求，请检查验证码是否填写正确！", message(login(mvc, session, form)));
            // Fetching the image with id=login stores the expected text in the session attribute
            // verifycodevaluelogin, which the test reads back.
            mvc.perform(MockMvcRequestBuilders.get("/rest/logincode/image").servletPath("/rest").param("id", "login")
                    .session(session));
            String captcha = (String) session.getAttribute("verifycodevaluelogin");
            // The field holds the captcha text lowercased, then "#x#", then the id. Passing
            // lowercased text shows the check accepts a different case.
            answer = login(mvc, session, "username", "ipuser", "password", "Right@123", "verifycode",
                    captcha.toLowerCase() + "#x#login");
            assertEquals(307, code(answer), answer.toJSONString());
            // A successful login removes the failure flag from the session.
            assertEquals(null, session.getAttribute("isFailureLogin"));
        }
        finally {
            SSOConfigEnvironment.OPENVERIFYCODE = "0";
        }
    }

    @Test
    void smsCodeLoginAndTheSmsSecondStep() throws Exception
    {
        AuthTestSupport.user("t-sms", "smsuser", "13900000008");
        MockMvc mvc = mvc();
        MockHttpSession session = new MockHttpSession();
        // Without a captcha, the SMS request is refused with status code "0".
        assertEquals("0", json(post(mvc, session, "/rest/logincode/sms", "mobile", "13900000008"))
                .getJSONObject("status").getString("code"));
        mvc.perform(MockMvcRequestBuilders.get("/rest/logincode/image").servletPath("/rest").param("id", "sms")
                .session(session));
        // The captcha for id=sms is read back from the session attribute verifycodevaluesms.
        String captcha = (String) session.getAttribute("verifycodevaluesms");
        JSONObject sent = json(post(mvc, session, "/rest/logincode/sms", "mobile", "13900000008", "verifycode",
                captcha + "#x#sms"));
        assertEquals("1", sent.getJSONObject("status").getString("code"), sent.toJSONString());
        // The newest SMS sent to this mobile is taken from the outbox, ordered by sendtime
        // descending.
        String sms = CommonDao.getInstance().queryString(
                "select smscode from frame_sms_outbox where mobile = ? order by sendtime desc", "13900000008");
        // A wrong code is refused. replaceFirst strips the remaining-attempts suffix so the check
        // does not depend on the count.
        assertEquals("系统不能完成您的登录请求，请确认您输入了正确的短信验证码！", message(login(mvc, session, "username",
                "13900000008", "loadtype", "30", "messageauthenticationcode", "x" + sms)).replaceFirst("还剩下.*", ""));
        // loadtype 30 logs in with the mobile number and SMS code, and the session then holds the
        // user's guid.
        JSONObject answer = login(mvc, session, "username", "13900000008", "loadtype", "30",
                "messageauthenticationcode", sms);
        assertEquals(307, code(answer), answer.toJSONString());
        assertEquals("t-sms", session.getAttribute("userGuid"));

        // 一次性短信验证码（按短信编号），转入短信二次验证
        String smsNo = sent.getString("smsno");
        assertTrue(SmsVerificationCodeUtil.authentication("t-sms", sms, smsNo));
        assertEquals("短信验证码错误！", assertThrows(AuthenticationException.class,
                () -> SmsVerificationCodeUtil.authentication("t-sms", sms, smsNo)).getMessage());
        // invokeSmsVerification needs a bound request because it stores the mobile in that
        // request's session.
        MockHttpServletRequest request = new MockHttpServletRequest();
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        try {
            // The exception message carries the user guid and the mobile with its middle four
            // digits masked.
            assertEquals("IsSecurityVerification?t-sms&139****0008", assertThrows(AuthenticationException.class,
                    () -> SmsVerificationCodeUtil.invokeSmsVerification("t-sms", "13900000008", null)).getMessage());
            assertNotNull(request.getSession().getAttribute(SmsVerificationCodeUtil.VERIFICATIONINFO_MOBILE));
        }
        finally {
            // Unbinds the request so it does not leak into later tests on this thread.
            RequestContextHolder.resetRequestAttributes();
        }
    }

    @Test
    void landingPageIsTheSavedRequestOrTheOAuthAuthorization() throws Exception
    {
        MockMvc mvc = mvc();
        MockHttpSession session = new MockHttpSession();
        // An unauthenticated GET to a page redirects to the login page.
        MockHttpServletResponse res = mvc.perform(MockMvcRequestBuilders.get("/frame/pages/demo/list.html?id=1")
                .session(session)).andReturn().getResponse();
        assertEquals("/frame/pages/login/login.html", res.getRedirectedUrl());
        // zhangsan with User@123 is neither created nor dropped by this class. The answer's url is
        // the page first requested, query string included.
        JSONObject answer = login(mvc, session, "username", "zhangsan", "password", "User@123");
        assertEquals("/frame/pages/demo/list.html?id=1", answer.getJSONObject("status").getString("url"));

        session = new MockHttpSession();
        // OAuth parameters on the /login query make the landing URL the authorize endpoint instead
        // of a page.
        answer = json(post(mvc, session, "/login?client_id=app1&redirect_uri=http://app1/cb&response_type=code",
                "username", "zhangsan", "password", "User@123"));
        String authorize = answer.getJSONObject("status").getString("url");
        assertTrue(authorize.startsWith("/rest/oauth2/authorize?"), authorize);
        // Following that URL in the same, now logged-in session redirects to redirect_uri with an
        // authorization code.
        String callback = mvc.perform(MockMvcRequestBuilders.get(authorize).servletPath("/rest").session(session))
                .andReturn().getResponse().getRedirectedUrl();
        assertTrue(callback.startsWith("http://app1/cb?code="), callback);
    }

    @Test
    void mobileAppPasswordGrantRunsTheMobileLoginFlow() throws Exception
    {
        AuthTestSupport.user("t-mob", "mobuser", null);
        MockMvc mvc = mvc();
        // The password grant on the token endpoint logs the user in and returns a 32-character
        // access token.
        JSONObject token = json(post(mvc, new MockHttpSession(), "/rest/oauth2/token", "grant_type", "password",
                "client_id", "app", "username", "mobuser", "password", "Right@123"));
        assertEquals(32, token.getString("access_token").length(), token.toJSONString());
        // The attempt is logged under channel mobile, not pc.
        assertEquals(1, CommonDao.getInstance().queryInt("select count(*) from frame_login_log"
                + " where loginid = 'mobuser' and channel = 'mobile' and success = 1"));
        JSONObject refused = json(post(mvc, new MockHttpSession(), "/rest/oauth2/token", "grant_type", "password",
                "client_id", "app", "username", "mobuser", "password", "Wrong"));
        assertEquals("系统不能完成您的登录请求，请检查您的用户名和密码是否匹配！", refused.getString("error_description"));
        // The failure is counted in its own mobile row, apart from any pc count for the same
        // loginid.
        assertEquals(1, CommonDao.getInstance().queryInt(
                "select failcount from frame_login_fail where loginid = 'mobuser' and channel = 'mobile'"));
    }

    /** 自定义会话钩子（userCustomSession）与切换部门钩子（changeouinternalimpl） */
    @Component("authTestSessionHook")
    public static class SessionHook implements UserSessionInterface9, ChangeOuInternalInterface
    {
        /**
         * The counters are static because the department-switch hook is named by class through a
         * system property and may be a different instance from the Spring bean; static fields are
         * seen by both.
         */
        static int refreshed;

        static int changed;

        @Override
        public void refreshSession()
        {
            // The test checks only that this value rises across a login, not its exact value.
            refreshed++;
        }

        @Override
        public void clearSession()
        {
        }

        @Override
        public void afterChangeSecondOu()
        {
            // One switch is expected to add exactly one.
            changed++;
        }
    }

    @Test
    void userSessionHooksAndUserConfig() throws Exception
    {
        // ContextBeanFactory must hand out the same IUserService bean as the Spring context.
        assertSame(wac.getBean(IUserService.class),
                ContextBeanFactory.getInstance().getContainerInfo().getComponent(IUserService.class));
        AuthTestSupport.user("t-hook", "hookuser", null);
        // merge keyed on configname points userCustomSession at this class's bean name.
        CommonDao.getInstance().execute("merge into frame_config (configguid, configname, configvalue) key (configname)"
                + " values ('t-hook', 'userCustomSession', 'authTestSessionHook')");
        // changeouinternalimpl takes the class name rather than a bean name.
        System.setProperty("changeouinternalimpl", SessionHook.class.getName());
        MockMvc mvc = mvc();
        MockHttpSession session = new MockHttpSession();
        try {
            int before = SessionHook.refreshed;
            login(mvc, session, "username", "hookuser", "password", "Right@123");
            assertTrue(SessionHook.refreshed > before);
            // Switching the part-time department through the page command fires
            // afterChangeSecondOu.
            AuthTestSupport.page(mvc, session, "parttimeswitchaction",
                    "changgeParttimeOU?userguid=t-hook&ouguid=ou-admin", "[]");
            assertEquals(1, SessionHook.changed);
        }
        finally {
            // Removed in finally so that later logins do not call the hooks.
            CommonDao.getInstance().execute("delete from frame_config where configname = 'userCustomSession'");
            System.clearProperty("changeouinternalimpl");
        }

        // 登录后的请求：UserSession 取会话中保存的用户；用户私有配置写库并进会话缓存
        MockHttpServletRequest raw = new MockHttpServletRequest();
        raw.setSession(session);
        // Wrapped the way AuthTestSupport.mvc does it, so UserSession sees a non-mock request
        // bound to the holder.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new HttpServletRequestWrapper(raw)));
        try {
            UserSession user = UserSession.getInstance();
            assertEquals("hookuser", user.getLoginID());
            assertEquals("ou-admin", user.getOuGuid());
            FrameUserConfigUtil config = new FrameUserConfigUtil();
            // Writes the user-level setting. checkIsEnable treats "1" as on and "0" as off, and
            // the last query confirms the row holds the latest value.
            config.updateFrameUserConfig("t-hook", "hookswitch", "1", null);
            assertTrue(config.checkIsEnable("hookswitch"));
            config.updateFrameUserConfig("t-hook", "hookswitch", "0", null);
            assertFalse(config.checkIsEnable("hookswitch"));
            assertEquals("0", CommonDao.getInstance().queryString("select configvalue from frame_userconfig"
                    + " where belonguserguid = 't-hook' and configname = 'hookswitch'"));
        }
        finally {
            // Unbinds the request so it does not leak into later tests on this thread.
            RequestContextHolder.resetRequestAttributes();
        }
    }
}
