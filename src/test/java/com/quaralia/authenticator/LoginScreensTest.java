/*
 * Drives the login-related page actions through MockMvc behind the Shiro filter.
 * AuthTestSupport.page names an action class and method, an argument string and page controls
 * built with comp. Answers are read either as the action's result string or as a control's fields
 * through control. The tests cover login page data and licence upload, the forgot-password flow,
 * QR-code login across two sessions, and switching between a user's organisation units. Steps that
 * build on each other share one MockMvc and one session, because captcha, SMS and identity-check
 * state is kept in the session.
 */
package com.quaralia.authenticator;

import static com.quaralia.authenticator.AuthTestSupport.json;
import static com.quaralia.authenticator.AuthTestSupport.login;
import static com.quaralia.authenticator.AuthTestSupport.page;
import static com.quaralia.core.dto.DtoTestSupport.comp;
import static com.quaralia.core.dto.DtoTestSupport.control;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.controller.PageTestConfig;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.utils.security.crypto.sm.sm2.SM2ClientUtil;
import com.quaralia.frame.mobile.F922MobileService4EpointOASecurity.ValiDate;
import com.quaralia.security.LicenseInstall;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;

import javax.servlet.Filter;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * 登录相关页面经路由：登录页、忘记密码（含短信验证码接口）、授权登记、扫码登录、兼职切换
 */
@SpringJUnitWebConfig(PageTestConfig.class)
class LoginScreensTest
{
    @AfterAll
    static void dropUsers()
    {
        // Drops the users created by the forgot-password and part-time tests.
        AuthTestSupport.dropUsers("t-pwd", "t-pt");
    }

    @Autowired
    private WebApplicationContext wac;

    @Autowired
    @Qualifier("shiroFilter")
    private Filter shiroFilter;

    /**
     * Builds a new MockMvc on each call from the web context and the shiroFilter bean. Session
     * state travels only through the MockHttpSession each test passes.
     */
    private MockMvc mvc()
    {
        return AuthTestSupport.mvc(wac, shiroFilter);
    }

    private static String result(JSONObject answer)
    {
        // Fails with the whole answer as the message unless the status code is 200. Otherwise it
        // returns the result string, which callers parse as JSON.
        assertEquals(200, answer.getJSONObject("status").getIntValue("code"), answer.toJSONString());
        return answer.getString("result");
    }

    @Test
    void loginPageDataAndLicencePageSerial() throws Exception
    {
        MockHttpSession session = new MockHttpSession();
        // The value stored in the session before the call comes back in the login data, so
        // getLoginData reads isFailureLogin from the session.
        session.setAttribute("isFailureLogin", "fail");
        JSONObject data = JSON.parseObject(result(page(mvc(), session, "loginaction", "getLoginData", "[]")));
        assertEquals("fail", data.getString("isFailureLogin"));
        assertTrue(data.containsKey("title") && data.containsKey("logoImg"), data.toJSONString());

        JSONObject answer = page(mvc(), new MockHttpSession(), "registeraction", "page_Load", "{\"pageUrl\":\"\"}",
                comp("diskSerial", "outputtext", "diskSerial", null));
        assertEquals(LicenseInstall.getSerialNum(), control(answer, "diskSerial").getString("value"));
        // 只收 .lic 文件；收下后页面转到登录页（.lic 写进部署目录的 WEB-INF/lib 与 keys，试后删除）
        assertEquals("请选择正确的授权文件!", licence("key.txt").getString("msg"));
        // A relative path, resolved against the JVM working directory. The finally block deletes
        // the files before their folders, because File.delete removes a directory only when it is
        // empty.
        File lib = new File("src/main/webapp/WEB-INF/lib");
        try {
            // Once the .lic upload is accepted, the answer's url points at the login page, and the
            // file is found under keys.
            assertEquals("frame/pages/login/login", licence("j61.lic").getString("url"));
            assertTrue(new File(lib, "keys/j61.lic").isFile());
        }
        finally {
            new File(lib, "keys/j61.lic").delete();
            new File(lib, "keys").delete();
            new File(lib, "j61.lic").delete();
            lib.delete();
        }
    }

    /** 授权页上传控件提交一个文件，返回控件的 data */
    private JSONObject licence(String fileName) throws Exception
    {
        // Builds the webuploader control with its action name. It is sent JSON-encoded as a
        // one-element commonDto array, together with isCommondto and lic_action=upload.
        JSONObject uploader = comp("lic", "webuploader", null, null).fluentPut("action", "getFileUploadModel");
        // A hand-built multipart body with boundary b0 and a single part named "file" holding the
        // byte "x". Only the filename changes between calls, and it decides whether the upload is
        // accepted.
        byte[] file = ("--b0\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: text/plain\r\n\r\nx\r\n--b0--\r\n").getBytes(StandardCharsets.UTF_8);
        // servletPath "/rest" maps the request under the rest servlet. The body is decoded as
        // UTF-8, and the "data" of the control with id lic is returned.
        String body = mvc().perform(MockMvcRequestBuilders.post("/rest/registeraction/getFileUploadModel")
                .servletPath("/rest").param("isCommondto", "true").param("lic_action", "upload")
                .param("commonDto", JSON.toJSONString(new Object[] {uploader }))
                .contentType("multipart/form-data; boundary=b0").content(file)).andReturn().getResponse()
                .getContentAsString(StandardCharsets.UTF_8);
        return control(JSON.parseObject(body), "lic").getJSONObject("data");
    }

    /** 页面用公钥加密密码 */
    private static String sm2(String plain) throws Exception
    {
        // Uses the server's SM2 public key from SM2ClientUtil on curve sm2p256v1. The key's hex is
        // decoded into a point, the password is encrypted with fresh randomness and the ciphertext
        // is returned as hex.
        X9ECParameters curve = GMNamedCurves.getByName("sm2p256v1");
        ECDomainParameters domain = new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN(), curve.getH());
        // C1C3C2 sets the ciphertext layout. The successful reset below shows resetPassword reads
        // it in this order.
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(curve.getCurve()
                .decodePoint(HexFormat.of().parseHex(SM2ClientUtil.getInstance().getSm2PubKey())), domain),
                new SecureRandom()));
        byte[] bytes = plain.getBytes(StandardCharsets.UTF_8);
        return HexFormat.of().formatHex(engine.processBlock(bytes, 0, bytes.length));
    }

    @Test
    void forgottenPasswordFindsTheAccountChecksCaptchaAndSmsAndResets() throws Exception
    {
        // Gives the user a mobile number, so the account can be looked up by phone. The userName
        // control carries the number, not the login id.
        AuthTestSupport.user("t-pwd", "pwduser", "13900000009");
        MockMvc mvc = mvc();
        MockHttpSession session = new MockHttpSession();
        JSONObject name = comp("userName", "textbox", "userName", "13900000009");
        JSONObject answer = page(mvc, session, "frameforgetpwdaction", "page_Load", "{\"pageUrl\":\"\"}", name,
                comp("mobile", "outputtext", "frameUser.mobilesafe", null));
        // page_Load finds the user by that number and shows the mobile with its middle four digits
        // masked.
        assertEquals("139****0009", control(answer, "mobile").getString("value"), answer.toJSONString());

        // Requesting the image for id passwordverifycode stores its value in the session under
        // verifycodevalue plus that id. That is how the test reads the expected captcha.
        mvc.perform(MockMvcRequestBuilders.get("/rest/logincode/image").servletPath("/rest")
                .param("id", "passwordverifycode").session(session));
        String captcha = (String) session.getAttribute("verifycodevaluepasswordverifycode");
        answer = page(mvc, session, "frameforgetpwdaction", "checkLoginInfo", "[]", name,
                comp("code", "textbox", "codeinput", "XXXXX"));
        assertEquals("您输入的验证码不正确，请重试！", answer.getJSONObject("custom").getString("msg"));
        // The lower-cased captcha is accepted after the wrong one was refused, in the same
        // session.
        answer = page(mvc, session, "frameforgetpwdaction", "checkLoginInfo", "[]", name,
                comp("code", "textbox", "codeinput", captcha.toLowerCase()));
        assertEquals("1", answer.getJSONObject("custom").getString("success"));

        // 短信验证码：替身只记录，不发送
        JSONObject sent = json(AuthTestSupport.post(mvc, session, "/rest/shellverifycode/send", "mobile",
                "13900000009", "verifyId", "pwd"));
        // The first send for this mobile and verifyId returns status code "1". An immediate second
        // send is refused as too frequent.
        assertEquals("1", sent.getJSONObject("status").getString("code"), sent.toJSONString());
        sent = json(AuthTestSupport.post(mvc, session, "/rest/shellverifycode/send", "mobile", "13900000009",
                "verifyId", "pwd"));
        assertEquals("短信验证码获取过于频繁，请稍后再试！", sent.getJSONObject("status").getString("text"));
        // The newest outbox row for the mobile holds the code just sent.
        String sms = CommonDao.getInstance().queryString(
                "select smscode from frame_sms_outbox where mobile = ? order by sendtime desc", "13900000009");
        // Checks a wrong code, with an extra leading "x", and then the real one. The status is "0"
        // for the first and "1" for the second.
        for (String code : new String[] {"x" + sms, sms }) {
            JSONObject checked = json(AuthTestSupport.post(mvc, session, "/rest/shellverifycode/check", "mobile",
                    "13900000009", "verifyId", "pwd", "verifyCode", code));
            assertEquals(code.equals(sms) ? "1" : "0", checked.getJSONObject("status").getString("code"));
        }
        // checkIdentity with the SMS code marks this session as verified. The new session below,
        // which skipped this step, cannot reset the password.
        answer = page(mvc, session, "frameforgetpwdaction", "checkIdentity", "[]", name,
                comp("sms", "textbox", "smscodeinput", sms));
        assertEquals("1", answer.getJSONObject("custom").getString("success"), answer.toJSONString());

        // "simple" fails the password rule with the minimum-length message. "New#Pass99" is
        // accepted, and a fresh login with it answers 307.
        answer = page(mvc, session, "frameforgetpwdaction", "resetPassword", "[]", name,
                comp("pwd", "password", "password", sm2("simple")));
        assertTrue(answer.getJSONObject("custom").getString("msg").startsWith("默认长度不小于8位"));
        answer = page(mvc, session, "frameforgetpwdaction", "resetPassword", "[]", name,
                comp("pwd", "password", "password", sm2("New#Pass99")));
        assertEquals("success", answer.getJSONObject("custom").getString("success"), answer.toJSONString());
        assertEquals(307, login(mvc, new MockHttpSession(), "username", "pwduser", "password", "New#Pass99")
                .getJSONObject("status").getIntValue("code"));

        // A session that never passed checkIdentity is told to verify first. An unknown account
        // name gets the wrong-account message.
        MockHttpSession other = new MockHttpSession();
        answer = page(mvc, other, "frameforgetpwdaction", "resetPassword", "[]", name,
                comp("pwd", "password", "password", sm2("Other#Pass99")));
        assertEquals("请先完成身份验证！", answer.getJSONObject("custom").getString("msg"), answer.toJSONString());
        answer = page(mvc, other, "frameforgetpwdaction", "checkIdentity", "[]",
                comp("userName", "textbox", "userName", "nosuchuser"));
        assertEquals("你输入的账号/手机号码/身份证号码错误，请重新输入！", answer.getJSONObject("custom").getString("msg"));
    }

    @Test
    void qrCodeScannedConfirmedByTheAppThenLoggedIn() throws Exception
    {
        MockMvc mvc = mvc();
        MockHttpSession browser = new MockHttpSession();
        // nanoTime makes a code that earlier runs did not use.
        String code = "qr" + System.nanoTime();
        // A separate, throwaway session reports the scan, as a phone would. The browser session's
        // query then sees scanned true.
        page(mvc, new MockHttpSession(), "qrloginaction", "qrLoginQuery?order=scan&code=" + code, "[]");
        JSONObject polled = JSON.parseObject(result(page(mvc, browser, "qrloginaction",
                "qrLoginQuery?order=query&code=" + code, "[]")));
        assertEquals(true, polled.getBoolean("scanned"));

        // A token for user-zhangsan is sent as ValidateData, with paras naming the code. The JSON
        // is URL-encoded into the data parameter, and BusinessInfo.Code "1" means the confirmation
        // was taken.
        String token = ValiDate.createToken("user-zhangsan");
        String data = URLEncoder.encode(new JSONObject().fluentPut("ValidateData", token)
                .fluentPut("paras", "{\"code\":\"" + code + "\"}").toJSONString(), StandardCharsets.UTF_8);
        JSONObject confirmed = JSON.parseObject(result(page(mvc, new MockHttpSession(), "qrloginaction",
                "qrLoginConfirm?data=" + data, "[]")));
        assertEquals("1", confirmed.getJSONObject("BusinessInfo").getString("Code"), confirmed.toJSONString());

        // After confirmation, the login query returns the code. Logging in with that code as the
        // username and loadtype 3 answers 307 and puts user-zhangsan in the session.
        JSONObject ready = JSON.parseObject(result(page(mvc, browser, "qrloginaction",
                "qrLoginQuery?order=login&code=" + code, "[]")));
        assertEquals(code, ready.getString("code"));
        JSONObject answer = login(mvc, browser, "username", code, "loadtype", "3");
        assertEquals(307, answer.getJSONObject("status").getIntValue("code"), answer.toJSONString());
        assertEquals("user-zhangsan", browser.getAttribute("userGuid"));
    }

    @Test
    void partTimeOusListedSwitchedAndKeptAsDefault() throws Exception
    {
        AuthTestSupport.user("t-pt", "ptuser", null);
        // merge with key (userguid, ouguid) leaves an existing row as it is, so a rerun does not
        // fail on a duplicate.
        CommonDao.getInstance().execute("merge into frame_user_secondou (userguid, ouguid) key (userguid, ouguid)"
                + " values ('t-pt', 'ou-root')");
        MockMvc mvc = mvc();
        MockHttpSession session = new MockHttpSession();
        // Logs t-pt in on this session, whose userGuid and ouGuid the later steps check.
        login(mvc, session, "username", "ptuser", "password", "Right@123");

        JSONArray ous = JSON.parseArray(result(page(mvc, session, "parttimeswitchaction",
                "getParttimeList?userguid=t-pt", "[]")));
        // The list holds ou-admin first, with isHidden empty, and then the added ou-root, marked
        // hidden.
        assertEquals("ou-admin", ous.getJSONObject(0).getString("ouguid"));
        assertEquals("", ous.getJSONObject(0).getString("isHidden"));
        assertEquals("hidden", ous.getJSONObject(1).getString("isHidden"));
        // Switching sets ouGuid in the session and stores ou-root as the user's IsDefaultOU in
        // frame_userconfig.
        page(mvc, session, "parttimeswitchaction", "changgeParttimeOU?userguid=t-pt&ouguid=ou-root", "[]");
        assertEquals("ou-root", session.getAttribute("ouGuid"));
        String defaultOu = "select configvalue from frame_userconfig where belonguserguid = 't-pt'"
                + " and configname = 'IsDefaultOU'";
        assertEquals("ou-root", CommonDao.getInstance().queryString(defaultOu));
        // A switch for another userguid leaves the session's userGuid at t-pt.
        page(mvc, session, "parttimeswitchaction", "changgeParttimeOU?userguid=user-zhangsan&ouguid=ou-root", "[]");
        assertEquals("t-pt", session.getAttribute("userGuid"));

        // A datagrid control asking for page 0 with 10 rows.
        JSONObject grid = comp("grid", "datagrid", null, null).fluentPut("action", "getDataGridData")
                .fluentPut("pageIndex", 0).fluentPut("pageSize", 10);
        JSONArray rows = control(page(mvc, session, "switchparttimeaction", "page_Load?userguid=t-pt",
                "{\"pageUrl\":\"\"}", grid), "grid").getJSONArray("data");
        // After the switch, row 1 (ou-root) is both the current and the default identity, and row
        // 0 offers to log in as that unit.
        assertEquals("以此身份登录", rows.getJSONObject(0).getString("currentText"), rows.toJSONString());
        assertEquals("当前登录身份", rows.getJSONObject(1).getString("currentText"));
        assertEquals("当前默认", rows.getJSONObject(1).getString("defaultText"));

        // Arguments go as a JSON array of userguid, config name and value, which sets the default
        // back to ou-admin.
        page(mvc, session, "switchparttimeaction", "saveOrUpdateUserConfig", "[\"t-pt\",\"IsDefaultOU\",\"ou-admin\"]");
        assertEquals("ou-admin", CommonDao.getInstance().queryString(defaultOu));
        // changgeOU answers success and sets ouGuid for the logged-in user. For another userguid
        // it leaves userGuid unchanged, and on a session that never logged in it answers
        // needlogin.
        JSONObject answer = page(mvc, session, "switchparttimeaction", "changgeOU", "[\"t-pt\",\"ou-admin\"]");
        assertEquals("success", answer.getJSONObject("custom").getString("msg"), answer.toJSONString());
        assertEquals("ou-admin", session.getAttribute("ouGuid"));
        page(mvc, session, "switchparttimeaction", "changgeOU", "[\"user-zhangsan\",\"ou-admin\"]");
        assertEquals("t-pt", session.getAttribute("userGuid"));
        answer = page(mvc, new MockHttpSession(), "switchparttimeaction", "changgeOU", "[\"t-pt\",\"ou-admin\"]");
        assertEquals("needlogin", answer.getJSONObject("custom").getString("msg"), answer.toJSONString());
    }
}
