/*
 * Drives the defenses that act after login, running requests through the Shiro filter with a
 * temporary user logged in by loggedIn. Each test turns on a switch or changes database rows, then
 * checks that the same echo call passes, is refused with 403, or comes back as a 307 ajax redirect
 * to a forced page. set remembers each property's value from before the test, and restore puts
 * those values back, drops the temporary users and deletes the privacy rows.
 */
package com.quaralia.basic.controller.authorize;

import static com.quaralia.authenticator.AuthTestSupport.login;
import static com.quaralia.authenticator.AuthTestSupport.page;
import static com.quaralia.core.dto.DtoTestSupport.viewData;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.quaralia.authenticator.AuthTestSupport;
import com.quaralia.basic.controller.PageTestConfig;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dto.security.EpointSecurity;
import com.quaralia.core.utils.security.DataEncryptionUtil;
import com.quaralia.core.utils.security.crypto.AESUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.context.WebApplicationContext;

/**
 * 需要登录的请求切面：经 Shiro 登录临时用户，拒绝或跳转该拒绝的请求，放行普通请求
 */
@SpringJUnitWebConfig(PageTestConfig.class)
class LoggedInDefenseTest
{
    /**
     * Bean name of the test controller that echo and page_Load target.
     */
    private static final String BEAN = "defensetestaction";

    @Autowired
    private WebApplicationContext wac;

    /**
     * Passed to AuthTestSupport.mvc so that requests pass through login and session checks.
     */
    @Autowired
    @Qualifier("shiroFilter")
    private Filter shiroFilter;

    /**
     * Original property values, with null for a property that was unset.
     */
    private final Map<String, String> saved = new HashMap<>();

    private void set(String key, String value)
    {
        // putIfAbsent keeps the first original when a test sets the same key twice, as the
        // password test does with defaultvalue.
        saved.putIfAbsent(key, System.getProperty(key));
        System.setProperty(key, value);
    }

    @AfterEach
    void restore()
    {
        saved.forEach((key, value) -> {
            // A property that was absent before the test is cleared, not set to null.
            if (value == null) {
                System.clearProperty(key);
            }
            else {
                System.setProperty(key, value);
            }
        });
        AuthTestSupport.dropUsers("t-ld1", "t-ld2");
        // Deleting by privacyguid also removes the agreement row the privacy test inserts under
        // another rowguid.
        CommonDao.getInstance().execute("delete from frame_privacy where rowguid = 't-ld-privacy'");
        CommonDao.getInstance().execute("delete from frame_privacy_agree where privacyguid = 't-ld-privacy'");
    }

    /** 新建临时用户（密码 Right@123）并登录，返回其会话 */
    private MockHttpSession loggedIn(MockMvc mvc, String userGuid, String loginId) throws Exception
    {
        AuthTestSupport.user(userGuid, loginId, null);
        MockHttpSession session = new MockHttpSession();
        JSONObject answer = login(mvc, session, "username", loginId, "password", "Right@123");
        // A successful login answers with a 307 redirect; the whole answer serves as the failure
        // message.
        assertEquals(307, status(answer).getIntValue("code"), answer.toJSONString());
        return session;
    }

    private static JSONObject status(JSONObject answer)
    {
        return answer.getJSONObject("status");
    }

    private static JSONObject echo(MockMvc mvc, MockHttpSession session, JSONObject... components) throws Exception
    {
        // Every check uses the same call, so that "hi" in the result means no defense interfered.
        return page(mvc, session, BEAN, "echo", "[\"hi\"]", components);
    }

    private static void passes(JSONObject answer)
    {
        assertEquals("hi", answer.getString("result"), answer.toJSONString());
    }

    /** ajax 跳转：307，地址（查询串解密后）含 url */
    private static void redirected(JSONObject answer, String url)
    {
        assertEquals(307, status(answer).getIntValue("code"), answer.toJSONString());
        // The redirect URL is decoded first, since its query string is encrypted.
        String decoded = EpointSecurity.decodeUrl(status(answer).getString("url"));
        assertTrue(decoded.contains(url), decoded);
    }

    @Test
    void forceChangePasswordRedirectsOnDefaultOrExpiredPassword() throws Exception
    {
        MockMvc mvc = AuthTestSupport.mvc(wac, shiroFilter);
        MockHttpSession session = loggedIn(mvc, "t-ld1", "ldforce");
        set("usermanage_user_password_forcechange", "1");
        set("usermanage_user_password_defaultvalue", "Right@123");
        // With the default password set to the user's own password, the call is redirected to the
        // forced password change.
        redirected(echo(mvc, session), "passwordmodify/pwdsetting.html?neededit=1&reason=force&uri=");

        set("usermanage_user_password_defaultvalue", "Other#Pass1");
        set("usermanage_user_password_validdays", "90");
        // With a different default and a 90-day validity, the password is neither default nor
        // expired, so the call passes.
        passes(echo(mvc, session));
        // Backdating the last password update by 91 days exceeds the 90 days and brings back the
        // forced redirect.
        CommonDao.getInstance().execute("update frame_user set updatepwd = dateadd(day, -91, current_timestamp)"
                + " where userguid = 't-ld1'");
        redirected(echo(mvc, session), "reason=force");
    }

    @Test
    void privacyAgreeRedirectsUntilTheUserAgrees() throws Exception
    {
        MockMvc mvc = AuthTestSupport.mvc(wac, shiroFilter);
        MockHttpSession session = loggedIn(mvc, "t-ld1", "ldprivacy");
        set("isOpenPrivacy", "true");
        CommonDao.getInstance().execute("insert into frame_privacy (rowguid, content, version, ispublish, publishtime)"
                + " values ('t-ld-privacy', 'terms', '1', 1, current_timestamp)");
        // A published privacy text the user has not agreed to redirects to the agreement page with
        // its rowguid.
        redirected(echo(mvc, session), "privacy/frameprivacyagree.html?neededit=1&reason=force&rowguid=t-ld-privacy");

        CommonDao.getInstance().execute("insert into frame_privacy_agree (rowguid, privacyguid, userguid, agreetime)"
                + " values ('t-ld-agree', 't-ld-privacy', 't-ld1', current_timestamp)");
        // Once an agreement row links the user to that text, the call passes.
        passes(echo(mvc, session));
    }

    @Test
    void sessionChangeRefusesAPageOfAnotherLoginId() throws Exception
    {
        MockMvc mvc = AuthTestSupport.mvc(wac, shiroFilter);
        MockHttpSession first = loggedIn(mvc, "t-ld1", "ldfirst");
        MockHttpSession second = loggedIn(mvc, "t-ld2", "ldsecond");
        JSONObject firstPage = viewData(page(mvc, first, BEAN, "page_Load", "{\"pageUrl\":\"\"}"));
        passes(echo(mvc, first, firstPage));
        // The second user's session sending the first user's page view data is refused with code
        // ESD100017 in the text, while the second user without it passes.
        JSONObject answer = echo(mvc, second, firstPage);
        assertEquals(403, status(answer).getIntValue("code"));
        assertTrue(status(answer).getString("text").contains("ESD100017"), answer.toJSONString());
        passes(echo(mvc, second));
        // Builds a URL secret parameter carrying the first login id, reversibly encrypted inside
        // an AES-ECB value; the second user's session is refused for it.
        String firstAddress = AESUtils.ecbEncrypt("a=1@epoint_user_loginid="
                + DataEncryptionUtil.getInstanceReversible().encryption("ldfirst"));
        answer = page(mvc, second, BEAN, "echo?frameUrlSecretParam=" + URLEncoder.encode(firstAddress,
                StandardCharsets.UTF_8), "[\"hi\"]");
        assertEquals(403, status(answer).getIntValue("code"), answer.toJSONString());
    }

    @Test
    void userInvalidLogsOutDisabledAndDeletedUsers() throws Exception
    {
        MockMvc mvc = AuthTestSupport.mvc(wac, shiroFilter);
        MockHttpSession session = loggedIn(mvc, "t-ld1", "ldinvalid");
        passes(echo(mvc, session));
        // Disabling the user refuses the next call with the disabled message and invalidates the
        // session.
        CommonDao.getInstance().execute("update frame_user set isenabled = 0 where userguid = 't-ld1'");
        JSONObject answer = echo(mvc, session);
        assertEquals(403, status(answer).getIntValue("code"));
        assertEquals("当前用户已被禁用，禁止访问", status(answer).getString("text"));
        assertTrue(session.isInvalid());

        // A fresh login is needed because the previous session was invalidated.
        session = loggedIn(mvc, "t-ld1", "ldinvalid");
        // Deleting the user row gives a message starting with the deleted notice and also
        // invalidates the session.
        CommonDao.getInstance().execute("delete from frame_user where userguid = 't-ld1'");
        answer = echo(mvc, session);
        assertEquals(403, status(answer).getIntValue("code"));
        assertTrue(status(answer).getString("text").startsWith("当前用户已被删除"), answer.toJSONString());
        assertTrue(session.isInvalid());
    }
}
