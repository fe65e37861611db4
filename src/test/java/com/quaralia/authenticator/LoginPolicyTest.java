/*
 * Checks the form-login credential rules by posting login forms through MockMvc with the Shiro
 * filter in front. Each test creates a user through AuthTestSupport and then changes one input: a
 * JVM system property, a frame_user column or rows in frame_onetimepwd. It then asserts either the
 * 307 status a successful login answers or the start of the systemMessages text of a refusal.
 * Every property a test sets is cleared in a finally block, so later tests run with the defaults.
 */
package com.quaralia.authenticator;

import static com.quaralia.authenticator.AuthTestSupport.login;
import static com.quaralia.authenticator.AuthTestSupport.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.controller.PageTestConfig;
import com.quaralia.core.dao.CommonDao;

import java.sql.Timestamp;

import javax.servlet.Filter;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.context.WebApplicationContext;

/**
 * 表单登录的凭证匹配规则：登录频率、登录方式限制、禁用用户、动态口令、长时间未登录的短信验证
 */
@SpringJUnitWebConfig(PageTestConfig.class)
class LoginPolicyTest
{
    @AfterAll
    static void dropUsers()
    {
        // Removes the six users these tests create, by userguid.
        AuthTestSupport.dropUsers("t-freq", "t-ltype", "t-off", "t-otp", "t-abs", "t-abs2");
        // Every login id used here starts with "pol", so the log and failure rows these logins
        // leave behind can be deleted by that prefix.
        CommonDao.getInstance().execute("delete from frame_login_log where loginid like 'pol%'");
        CommonDao.getInstance().execute("delete from frame_login_fail where loginid like 'pol%'");
    }

    @Autowired
    private WebApplicationContext wac;

    @Autowired
    @Qualifier("shiroFilter")
    private Filter shiroFilter;

    /**
     * Builds a new MockMvc and a new session on each call, so no login state carries over from one
     * attempt to the next. form is alternating name/value pairs.
     */
    private JSONObject fresh(String... form) throws Exception
    {
        return AuthTestSupport.login(AuthTestSupport.mvc(wac, shiroFilter), new MockHttpSession(), form);
    }

    private static String message(JSONObject answer)
    {
        // String.valueOf turns a missing systemMessages into the text "null" rather than null, so
        // a startsWith or contains check fails as an assertion instead of throwing.
        return String.valueOf(answer.getString("systemMessages"));
    }

    private static int code(JSONObject answer)
    {
        // Returns 0 when the answer has no status object. A successful login answers 307, so a
        // refusal reads as 0 here.
        return answer.getJSONObject("status") == null ? 0 : answer.getJSONObject("status").getIntValue("code");
    }

    @Test
    void loginFrequencyLimit() throws Exception
    {
        AuthTestSupport.user("t-freq", "polfreq", null);
        String[] form = {"username", "polfreq", "password", "Right@123" };
        // With the limit at 2, the first two logins of polfreq succeed and the third is refused.
        // After the property is cleared, the same user gets 307 again, so the limit holds only
        // while the property is set.
        System.setProperty("loginsecurity_frequency", "2");
        try {
            assertEquals(307, code(fresh(form)));
            assertEquals(307, code(fresh(form)));
            assertTrue(message(fresh(form)).startsWith("您登录过于频繁"));
        }
        finally {
            System.clearProperty("loginsecurity_frequency");
        }
        assertEquals(307, code(fresh(form)));
    }

    @Test
    void loginTypePolicy() throws Exception
    {
        AuthTestSupport.user("t-ltype", "polltype", null);
        // Gives the user the key id polusb. The usb form logs in with that id as the username and
        // loadtype 1; it succeeds with password "x", so that password is not what admits it.
        CommonDao.getInstance().execute("update frame_user set usbkey = 'polusb' where userguid = 't-ltype'");
        String[] normal = {"username", "polltype", "password", "Right@123" };
        String[] usb = {"username", "polusb", "password", "x", "loadtype", "1" };
        try {
            // loginType 1 refuses the normal form with the CA-only message and admits the key
            // form. loginType 0 reverses both outcomes.
            System.setProperty("loginType", "1");
            assertTrue(message(fresh(normal)).contains("您的用户登录方式只允许使用CA登录！"));
            JSONObject answer = fresh(usb);
            assertEquals(307, code(answer), answer.toJSONString());
            System.setProperty("loginType", "0");
            assertTrue(message(fresh(usb)).contains("您的用户登录方式只允许使用普通登录！"));
            assertEquals(307, code(fresh(normal)));
        }
        finally {
            System.clearProperty("loginType");
        }
    }

    @Test
    void disabledUserRefused() throws Exception
    {
        AuthTestSupport.user("t-off", "poloff", null);
        String[] form = {"username", "poloff", "password", "Right@123" };
        // With isenabled 0 the login is refused with the disabled message. Setting it back to 1
        // and getting 307 shows the refusal came from that flag alone.
        CommonDao.getInstance().execute("update frame_user set isenabled = 0 where userguid = 't-off'");
        assertTrue(message(fresh(form)).contains("您的用户已经被禁用！"));
        CommonDao.getInstance().execute("update frame_user set isenabled = 1 where userguid = 't-off'");
        assertEquals(307, code(fresh(form)));
    }

    @Test
    void oneTimePassword() throws Exception
    {
        AuthTestSupport.user("t-otp", "polotp", null);
        String sql = "insert into frame_onetimepwd (rowguid, loginid, onetimepassword, efftime)"
                + " values (?, 'polotp', ?, ?)";
        // One shared timestamp: 111111 expired one second (1000 ms) ago, and 222222 stays valid
        // for ten minutes (600000 ms).
        long now = System.currentTimeMillis();
        CommonDao.getInstance().execute(sql, "t-otp1", "111111", new Timestamp(now - 1000));
        CommonDao.getInstance().execute(sql, "t-otp2", "222222", new Timestamp(now + 600000));
        // loadtype 66 logs in by one-time password with a dummy password. An unknown code gets the
        // wrong-code message, and the expired 111111 gets the expiry message.
        assertTrue(message(fresh("username", "polotp", "password", "x", "loadtype", "66", "otp", "333333"))
                .startsWith("系统不能完成您的登录请求，用户名或者动态口令输入不正确！"));
        assertTrue(message(fresh("username", "polotp", "password", "x", "loadtype", "66", "otp", "111111"))
                .startsWith("您的动态口令已经超过有效时间，请重新申请！"));
        JSONObject answer = fresh("username", "polotp", "password", "x", "loadtype", "66", "otp", "222222");
        assertEquals(307, code(answer), answer.toJSONString());
        // Of the two rows inserted, one is left after the three attempts above.
        assertEquals(1, CommonDao.getInstance().queryInt(
                "select count(*) from frame_onetimepwd where loginid = 'polotp'"));
        // 77：口令之外还校验密码
        CommonDao.getInstance().execute(sql, "t-otp3", "444444", null);
        assertEquals(307, code(fresh("username", "polotp", "password", "Right@123", "loadtype", "77",
                "otp", "444444")));
        // Removes the remaining rows for polotp so a rerun starts with none.
        CommonDao.getInstance().execute("delete from frame_onetimepwd where loginid = 'polotp'");
    }

    @Test
    void longAbsenceAsksForAnSmsCheck() throws Exception
    {
        // polabs has a mobile number and polabs2 has none. With mobile verification on, polabs2 is
        // refused with the long-absence message, while polabs is sent to SMS verification.
        AuthTestSupport.user("t-abs", "polabs", "13900000019");
        AuthTestSupport.user("t-abs2", "polabs2", null);
        // The same mvc and session carry the first login, the SMS request and the login with the
        // code, since the pending verification lives in that session.
        MockMvc mvc = AuthTestSupport.mvc(wac, shiroFilter);
        MockHttpSession session = new MockHttpSession();
        String[] form = {"username", "polabs", "password", "Right@123" };
        System.setProperty("loginaccess_mobileverificationcode_enable", "1");
        try {
            assertTrue(message(fresh("username", "polabs2", "password", "Right@123")).startsWith("您长时间没有登录"));
            // After the fixed prefix, the answer holds the userguid and the mobile with its middle
            // four digits masked.
            assertTrue(message(login(mvc, session, form)).startsWith("IsSecurityVerification?t-abs&139****0019"));
            // Asks for the SMS code for this session. The newest frame_sms_outbox row for the
            // mobile, by sendtime, holds the code.
            post(mvc, session, "/rest/logincode/sms");
            String sms = CommonDao.getInstance().queryString(
                    "select smscode from frame_sms_outbox where mobile = ? order by sendtime desc", "13900000019");
            // The code with an extra leading "x" is refused. The exact code is then accepted in
            // the same session.
            assertTrue(message(login(mvc, session, "username", "polabs", "password", "Right@123",
                    "isMobileVerification", "x" + sms)).startsWith("短信验证码错误！"));
            JSONObject answer = login(mvc, session, "username", "polabs", "password", "Right@123",
                    "isMobileVerification", sms);
            assertEquals(307, code(answer), answer.toJSONString());
            // 近期登录过，不再要求验证
            assertEquals(307, code(fresh(form)));
        }
        finally {
            System.clearProperty("loginaccess_mobileverificationcode_enable");
        }
    }
}
