/*
 * Drives username-and-password login through the Shiro filter against the database. Two users are
 * written before all tests and dropped after them. Each call builds a MockMvc with only the Shiro
 * filter and posts ajax form data. The tests then check the JSON answer, the authenticated state
 * found through the session, and the rows in frame_login_log and frame_login_fail. One test logs
 * in and out; the other drives five wrong passwords into the lock.
 */
package com.quaralia.authenticator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.authenticator.identity.Authenticator;
import com.quaralia.authenticator.utils.CheckTokenUtil;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.frame.service.organ.util.UserEncodeUtil;

import java.nio.charset.StandardCharsets;

import javax.servlet.Filter;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * 用户名密码登录经Shiro过滤器、Realm、用户服务、凭证匹配器和监听器：成功、失败计数、锁定、登出
 */
@SpringJUnitWebConfig(LoginFlowTest.Config.class)
class LoginFlowTest
{
    /**
     * The scan pulls in the authenticator configuration, the frame services and SpringContextUtil,
     * so the static bean lookup works inside the test.
     */
    @Configuration
    @ComponentScan({"com.quaralia.authenticator.config", "com.quaralia.frame.service", "com.quaralia.frame.spring.util"})
    static class Config
    {
    }

    @AfterAll
    static void dropUsers()
    {
        // These guids match the "t-" + loginId keys written in users().
        AuthTestSupport.dropUsers("t-authok", "t-authlock");
    }

    @Autowired
    private WebApplicationContext wac;

    @Autowired
    @Qualifier("shiroFilter")
    private Filter shiroFilter;

    @BeforeAll
    static void users()
    {
        for (String loginId : new String[] {"authok", "authlock" }) {
            // merge keyed on userguid lets the suite rerun against a database left over from an
            // earlier run.
            CommonDao.getInstance().execute("merge into frame_user (userguid, loginid, displayname, ouguid, password,"
                    + " isenabled, updatepwd) key (userguid) values (?, ?, ?, 'ou-admin', ?, 1, current_timestamp)",
                    "t-" + loginId, loginId, loginId, new UserEncodeUtil().encryption("Right@123", loginId));
        }
    }

    private MockHttpServletResponse perform(MockHttpSession session, String uri, String... params) throws Exception
    {
        // Built on every call with only the Shiro filter, unlike AuthTestSupport.mvc, which also
        // binds RequestContextHolder.
        MockMvc mvc = MockMvcBuilders.webAppContextSetup(wac).addFilters(shiroFilter).build();
        // Parameters alternate name and value, with the same pairing as AuthTestSupport.post.
        var request = MockMvcRequestBuilders.post(uri).session(session).header("X-Requested-With", "XMLHttpRequest");
        for (int i = 0; i + 1 < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        return mvc.perform(request).andReturn().getResponse();
    }

    private JSONObject login(MockHttpSession session, String loginId, String password) throws Exception
    {
        MockHttpServletResponse res = perform(session, "/login", "username", loginId, "password", password);
        return JSON.parseObject(res.getContentAsString(StandardCharsets.UTF_8));
    }

    /**
     * The session is the only link to the login state, so a fresh request carrying it is enough
     * for the Authenticator and CheckTokenUtil lookups.
     */
    private static MockHttpServletRequest requestIn(MockHttpSession session)
    {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setSession(session);
        return request;
    }

    @Test
    void rightPasswordLogsInAndLogoutEndsTheSubject() throws Exception
    {
        MockHttpSession session = new MockHttpSession();
        JSONObject answer = login(session, "authok", "Right@123");
        // Status code 307 in the JSON answer marks a successful login; the whole answer is printed
        // if it differs.
        assertEquals(307, answer.getJSONObject("status").getIntValue("code"), answer.toJSONString());
        assertTrue(Authenticator.isAuthenticated(requestIn(session)));
        assertEquals("authok", CheckTokenUtil.getCheckTokenInfo(requestIn(session)).getLoginid());
        assertEquals(1, CommonDao.getInstance()
                .queryInt("select count(*) from frame_login_log where loginid = 'authok' and success = 1"));

        MockHttpServletResponse res = perform(session, "/logout");
        // Logout redirects to the login page and invalidates the session.
        assertEquals("/frame/pages/login/login.html", res.getRedirectedUrl());
        assertTrue(session.isInvalid());
        // A new, empty session is not authenticated.
        assertFalse(Authenticator.isAuthenticated(requestIn(new MockHttpSession())));
    }

    @Test
    void wrongPasswordsAreCountedAndLockTheAccount() throws Exception
    {
        JSONObject answer = login(new MockHttpSession(), "authlock", "Wrong#1");
        // On the first failure, the answer reports 4 chances left: the limit of 5 minus failcount
        // 1.
        assertTrue(answer.getString("systemMessages").endsWith("还剩下4次机会!"), answer.toJSONString());
        // Form logins count their failures under channel pc.
        assertEquals(1, CommonDao.getInstance()
                .queryInt("select failcount from frame_login_fail where loginid = 'authlock' and channel = 'pc'"));
        assertEquals(1, CommonDao.getInstance()
                .queryInt("select count(*) from frame_login_log where loginid = 'authlock' and success = 0"));
        // Four more wrong passwords bring failcount to 5, the lock threshold, and the last answer
        // is the lock message.
        for (int i = 2; i <= 5; i++) {
            answer = login(new MockHttpSession(), "authlock", "Wrong#" + i);
        }
        String locked = "您连续登录失败过多，您的账号已暂时被锁定，请稍后再试！";
        assertEquals(locked, answer.getString("systemMessages"));

        MockHttpSession session = new MockHttpSession();
        // Even the right password is refused while the lock lasts, because the failure row is at
        // the limit and the last failure is within the lock time. Nothing becomes authenticated in
        // the session.
        answer = login(session, "authlock", "Right@123");
        assertEquals(locked, answer.getString("systemMessages"));
        assertFalse(Authenticator.isAuthenticated(requestIn(session)));
    }
}
