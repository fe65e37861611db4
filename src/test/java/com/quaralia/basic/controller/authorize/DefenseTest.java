/*
 * Drives the request defenses that apply without a login through the full scanned application
 * context, checking in each test that crafted requests are refused and that an ordinary variant
 * still passes. Most requests go to the request-scoped controller named by BEAN. The two post
 * helpers turn every answer into a JSON object carrying status.code, so the tests can compare
 * refusal codes in one way. Switches are system properties set through set, and reset clears them
 * after each test and points page files back at src/main/webapp. Tests that insert configuration
 * rows delete them in finally blocks so later tests see the default setup.
 */
package com.quaralia.basic.controller.authorize;

import static com.quaralia.core.dto.DtoTestSupport.comp;
import static com.quaralia.core.dto.DtoTestSupport.control;
import static com.quaralia.core.dto.DtoTestSupport.request;
import static com.quaralia.core.dto.DtoTestSupport.viewData;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.controller.PageTestConfig;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dto.DtoTestSupport;
import com.quaralia.core.dto.RequestContext;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.security.crypto.ParamEncryptUtil;
import com.quaralia.core.utils.security.crypto.sm.sm2.SM2ClientUtil;
import com.quaralia.frame.service.attach.api.IAttachService;
import com.quaralia.frame.service.attach.entity.FrameAttachInfo;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.WebApplicationContext;

/**
 * 不需要登录的请求切面：各自拒绝的请求被拒绝，普通请求通过
 */
@SpringJUnitWebConfig(PageTestConfig.class)
class DefenseTest
{
    /**
     * Bean name of DefenseTestAction, used as the first path segment of each action request and as
     * the value written into the URL-protection, whitelist, service and rate-limit settings.
     */
    private static final String BEAN = "defensetestaction";

    /**
     * cmdParams for page_Load naming defense.html, which is read from whatever folder pageRoot
     * last set.
     */
    private static final String PAGE = "{\"pageUrl\":\"defense.html\"}";

    /** 带点的最后一段地址用的普通 REST 控制器 */
    @RestController
    static class DefenseTestRest
    {
        /**
         * Maps a plain REST path outside the action-bean convention, so the dot-in-last-segment
         * defense can be tested; echoing the segment shows in the body that a request passed.
         */
        @RequestMapping("/defensetest/{name}")
        public String echo(@PathVariable("name") String name)
        {
            return name;
        }
    }

    @Autowired
    private WebApplicationContext wac;

    /**
     * Keys set during the current test, collected so reset can clear exactly those properties
     * afterwards.
     */
    private final List<String> switches = new ArrayList<>();

    private void set(String key, String value)
    {
        // The property is cleared in reset, not restored to an earlier value, so a switch never
        // carries into the next test.
        System.setProperty(key, value);
        switches.add(key);
    }

    /** 页面文件取自 src/test/resources/pages */
    private static void pageRoot(String path)
    {
        // Replaces the servlet context seen by ClassPathUtil with a mock whose base path is
        // resolved on the file system, so page files are read from the given folder; reset sets it
        // back after each test.
        new ClassPathUtil().setServletContext(new MockServletContext(path, new FileSystemResourceLoader()));
    }

    @AfterEach
    void reset()
    {
        switches.forEach(System::clearProperty);
        // Every test ends with the default page root, including tests that switched to
        // src/test/resources/pages.
        pageRoot("src/main/webapp");
    }

    private JSONObject post(MockHttpServletRequestBuilder builder) throws Exception
    {
        // When the body carries no status, it is wrapped as {"status":{"code":<HTTP
        // status>},"body":<answer>}; for example, a refused rate-limited call becomes status.code
        // 429 with its customverification field under body.
        MockHttpServletResponse res = DtoTestSupport.perform(wac, builder);
        JSONObject answer = JSON.parseObject(res.getContentAsString(StandardCharsets.UTF_8));
        return answer.containsKey("status") ? answer : new JSONObject().fluentPut("status",
                new JSONObject().fluentPut("code", res.getStatus())).fluentPut("body", answer);
    }

    /**
     * cmd may carry a query string, as in "echo?rowguid=42", and components become the request's
     * controls.
     */
    private JSONObject post(String cmd, String cmdParams, JSONObject... components) throws Exception
    {
        return post(request(BEAN, cmd, cmdParams, components));
    }

    private static int code(JSONObject answer)
    {
        return answer.getJSONObject("status").getIntValue("code");
    }

    /** 页面上的用户表格，提交一行 */
    private static JSONObject users(String mobile, String telephone)
    {
        // One grid row with a mobile and an office telephone; the data-marking test submits it to
        // see which masked values are accepted back.
        JSONObject row = new JSONObject().fluentPut("mobile", mobile).fluentPut("telephoneoffice", telephone);
        // The action getUserModel ties the grid to DefenseTestAction's data method of that name.
        return comp("users", "datagrid", null, null).fluentPut("action", "getUserModel").fluentPut("data",
                List.of(row));
    }

    private static JSONObject title(String value)
    {
        // Textbox bound to the action's title field, whose value save returns as "saved:" plus the
        // title.
        return comp("title", "textbox", "title", value);
    }

    @Test
    void xssDefenseRefusesMarkupInHiddenFieldsCmdParamsAndUrl() throws Exception
    {
        // Markup in a hidden field, in cmdParams or URL-encoded in the query string is refused
        // with 403. The last call shows that a lone "<" and JSON inside a hidden field pass, and
        // echo returns "1 < 2" unchanged.
        assertEquals(403, code(post("save", "[]", comp("h", "hidden", null, "\"><img src=x onerror=alert(1)>"))));
        assertEquals(403, code(post("echo", "[\"<script>alert(1)</script>\"]")));
        assertEquals(403, code(post("echo?x=%3Csvg%20onload%3Dalert(1)%3E", "[\"a\"]")));
        assertEquals("1 < 2", post("echo", "[\"1 < 2\"]", comp("h", "hidden", null, "{\"k\":\"v\"}"))
                .getString("result"));
    }

    @Test
    void inputBoxDefenseRefusesSqlFragments() throws Exception
    {
        // A semicolon followed by a drop statement in an input box is refused, while the harmless
        // phrase "drop the table" binds and comes back as "saved:drop the table".
        assertEquals(403, code(post("save", "[]", title("1; drop table frame_user"))));
        assertEquals("saved:drop the table", post("save", "[]", title("drop the table")).getString("result"));
    }

    @Test
    void bindDefenseRefusesBindsThePageDoesNotHave() throws Exception
    {
        // Binds are checked against the page file, so this test needs the test pages folder.
        pageRoot("src/test/resources/pages");
        // A textbox bound to note, a bind this test expects the page not to have, is refused at
        // page_Load. The same load with only title returns 200, and its view data then still
        // refuses the extra bind on save.
        assertEquals(403, code(post("page_Load", PAGE, title("a"), comp("x", "textbox", "note", "n"))));
        JSONObject page = post("page_Load", PAGE, title("a"));
        assertEquals(200, code(page));
        assertEquals(403, code(post("save", "[]", viewData(page), title("a"), comp("x", "textbox", "note", "n"))));
    }

    @Test
    void vtypeDefenseRefusesMissingRequiredValues() throws Exception
    {
        pageRoot("src/test/resources/pages");
        JSONObject page = post("page_Load", PAGE);
        // An empty title is refused, and so is a request that sends code but leaves title out;
        // only a filled title reaches save and returns "saved:b".
        assertEquals(403, code(post("save", "[]", viewData(page), title(""))));
        assertEquals(403, code(post("save", "[]", viewData(page), comp("code", "textbox", "code", "c0"))));
        assertEquals("saved:b", post("save", "[]", viewData(page), title("b")).getString("result"));
    }

    @Test
    void readOnlyDefenseRefusesChangedReadOnlyValues() throws Exception
    {
        set("security_readOnly_enable", "1");
        // The read-only check uses view data that records read-only values at page_Load, so both
        // the switch and the test page file must be in place before loading.
        pageRoot("src/test/resources/pages");
        JSONObject page = post("page_Load", PAGE, title("x"), comp("code", "textbox", "code", "c0"));
        assertTrue(control(page, "_common_hidden_viewdata").getString("value").contains("viewDataReadOnly"));
        // Changing code from its loaded c0 to c9 is refused.
        assertEquals(403, code(post("save", "[]", viewData(page), title("a"), comp("code", "textbox", "code", "c9"))));
        JSONObject withoutToken = JSON.parseObject(control(page, RequestContext.VIEWDATA_ID).getString("value"));
        // Removing the viewDataReadOnly entry from otherwise valid view data is also refused, so
        // dropping the record does not get past the check.
        withoutToken.remove("viewDataReadOnly");
        assertEquals(403, code(post("save", "[]", comp(RequestContext.VIEWDATA_ID, "hidden", null,
                withoutToken.toJSONString()), title("a"), comp("code", "textbox", "code", "c9"))));
        // Sending code unchanged as c0 passes.
        assertEquals("saved:a",
                post("save", "[]", viewData(page), title("a"), comp("code", "textbox", "code", "c0")).getString("result"));
    }

    @Test
    void dataSourceTamperedDefenseRefusesComboboxValuesOutsideItsData() throws Exception
    {
        // gz is not among the values getCityModel returns (bj and sh), so the combobox value is
        // refused; sh is accepted and comes back in the answer's city control.
        JSONObject city = comp("city", "combobox", "city", "gz").fluentPut("action", "getCityModel");
        assertEquals(403, code(post("save", "[]", city)));
        city.put("value", "sh");
        JSONObject answer = post("save", "[]", city);
        assertEquals(200, code(answer));
        assertEquals("sh", control(answer, "city").getString("value"));
    }

    @Test
    void attachUploadDefenseRefusesFilesOverThePagesLimits() throws Exception
    {
        set("isEnableFileNumLimitCheck", "true");
        // The upload limits come from the test page, so the page root is switched along with the
        // file-number switch.
        pageRoot("src/test/resources/pages");
        String dto = "[{\"id\":\"up\",\"type\":\"webuploader\",\"action\":\"getFileUploadModel\"}]";
        String[][] refused = {{"a.txt", "b.txt" }, {"a.exe" } };
        // Two files, and a single .exe file, are both refused; the joined file names label a
        // failing assertion.
        for (String[] files : refused) {
            assertEquals(403, code(post(upload(dto, files))), String.join(",", files));
        }
        // One .txt file passes; no title is bound, so save returns "saved:null".
        assertEquals("saved:null", post(upload(dto, "a.txt")).getString("result"));
    }

    private static MockHttpServletRequestBuilder upload(String dto, String... files)
    {
        // Builds a multipart body with boundary XB and one part per file, named file0, file1 and
        // so on, each holding "hello" as text/plain.
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < files.length; i++) {
            body.append("--XB\r\nContent-Disposition: form-data; name=\"file").append(i).append("\"; filename=\"")
                    .append(files[i]).append("\"\r\nContent-Type: text/plain\r\n\r\nhello\r\n");
        }
        body.append("--XB--\r\n");
        // The command DTO and cmdParams go in query parameters because the body is taken by the
        // multipart content; servletPath "/rest" lets the mapping match the rest of the path.
        return MockMvcRequestBuilders.post("/rest/" + BEAN + "/save").servletPath("/rest")
                .queryParam("isCommondto", "true").queryParam("cmdParams", "[]").queryParam("commonDto", dto)
                .contentType("multipart/form-data; boundary=XB")
                .content(body.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void encryptedParamsOfAnotherUserAreRefused() throws Exception
    {
        // Encrypts 42 for the login id "someone" and this bean; the caller here is not that user.
        String enc = ParamEncryptUtil.encrypt("42", "someone", BEAN);
        // The encrypted value is refused both URL-encoded in the query string and inside
        // cmdParams, while plain 42 passes and echoes back.
        assertEquals(403, code(post("echo?rowguid=" + URLEncoder.encode(enc, "UTF-8"), "[\"a\"]")));
        assertEquals(403, code(post("echo", JSON.toJSONString(new String[] {enc }))));
        assertEquals("42", post("echo?rowguid=42", "[\"42\"]").getString("result"));
    }

    @Test
    void urlAuthorizeDefenseRefusesProtectedUrlsWithoutTheirLoginId() throws Exception
    {
        // A URL carrying complexUrlSecretParam with a frameLoginID is refused. After echo is
        // listed in security_urlcopy_defense_urls it is refused too, while the unlisted save still
        // passes.
        assertEquals(403, code(post("echo?complexUrlSecretParam=x&frameLoginID=admin", "[\"a\"]")));
        set("security_urlcopy_defense_urls", BEAN + "/echo");
        assertEquals(403, code(post("echo", "[\"a\"]")));
        assertEquals("saved:null", post("save", "[]").getString("result"));
    }

    @Test
    void serviceRightDefenseRefusesAServiceWithoutRight() throws Exception
    {
        CommonDao dao = CommonDao.getInstance();
        // A frame_service row named after the bean makes save a service that needs a right this
        // caller lacks, so it is refused. The row is deleted in finally, after which the same call
        // gets 200.
        dao.execute("insert into frame_service (serviceguid, servicename) values ('svc-defensetest', ?)", BEAN);
        try {
            assertEquals(403, code(post("save", "[]")));
        }
        finally {
            dao.execute("delete from frame_service where serviceguid = 'svc-defensetest'");
        }
        assertEquals(200, code(post("save", "[]")));
    }

    @Test
    void whiteListDefenseRefusesWhatNoRuleAllowedInWhiteListMode() throws Exception
    {
        set("ui_whitelist_enable", "1");
        // In whitelist mode save is refused until the bean is listed in getNoNeedAuthActions.
        assertEquals(403, code(post("save", "[]")));
        set("getNoNeedAuthActions", BEAN);
        assertEquals(200, code(post("save", "[]")));
    }

    @Test
    void replayAttackDefenseRefusesMissingTokensAndUnsignedCalls() throws Exception
    {
        set("security_replayattack_defense_enable", "1");
        // page_Load with the switch on issues a replay token inside the view data under
        // replayAttack.
        JSONObject page = post("page_Load", "{\"pageUrl\":\"\"}");
        String token = JSON.parseObject(control(page, "_common_hidden_viewdata").getString("value"))
                .getString("replayAttack");
        // Refused in turn: no view data, view data without a signature, and a replayAttack token
        // that page_Load did not issue.
        assertEquals(403, code(post("save", "[]", title("a"))));
        assertEquals(403, code(post("save", "[]", viewData(page), title("a"))));
        assertEquals(403, code(post("save", "[]", comp(RequestContext.VIEWDATA_ID, "hidden", null,
                "{\"replayAttack\":\"00ff\"}"), title("a"))));
        // The signature is SM2 ciphertext of "uid;" plus the first 8 characters of the token. This
        // signed call reuses the first page's view data and is refused.
        assertEquals(403, code(post("save?uid=u1&sign=" + sm2("u1;" + token.substring(0, 8)), "[]", viewData(page),
                title("a"))));
        // A fresh page_Load gives a new token, and the same signing over it is accepted and
        // returns "saved:a".
        page = post("page_Load", "{\"pageUrl\":\"\"}");
        token = JSON.parseObject(control(page, "_common_hidden_viewdata").getString("value")).getString("replayAttack");
        String sign = sm2("u1;" + token.substring(0, 8));
        assertEquals("saved:a", post(request(BEAN, "save?uid=u1&sign=" + sign, "[]", viewData(page), title("a")))
                .getString("result"));
    }

    private static String sm2(String plain) throws Exception
    {
        // Encrypts with the server's SM2 public key, given as a hex-encoded point on the sm2p256v1
        // curve, using C1C3C2 ciphertext order, and returns the ciphertext as hex.
        X9ECParameters curve = GMNamedCurves.getByName("sm2p256v1");
        ECDomainParameters domain = new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN(),
                curve.getH());
        ECPublicKeyParameters key = new ECPublicKeyParameters(
                curve.getCurve().decodePoint(HexFormat.of().parseHex(SM2ClientUtil.getInstance().getSm2PubKey())),
                domain);
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        // ParametersWithRandom without an explicit source uses a fresh SecureRandom, so two
        // signatures of the same text differ.
        engine.init(true, new ParametersWithRandom(key));
        byte[] data = plain.getBytes(StandardCharsets.UTF_8);
        return HexFormat.of().formatHex(engine.processBlock(data, 0, data.length));
    }

    @Test
    void operationRatelimitDefenseRefusesTooFrequentCalls() throws Exception
    {
        CommonDao dao = CommonDao.getInstance();
        // Limits BEAN/echo to 2 calls per 60-second interval, with captcha as the verification
        // mode.
        dao.execute("insert into frame_operateratelimitconfig (rowguid, pageurl, timeinterval, maxcount, policyenabled,"
                + " policyvalidperiod, verificationmode) values ('orl-defensetest', ?, 60, 2, 0, 0, 'captcha')",
                BEAN + "/echo");
        set("operationratelimit_enable", "1");
        try {
            assertEquals("1", post("echo", "[\"1\"]").getString("result"));
            assertEquals("2", post("echo", "[\"2\"]").getString("result"));
            JSONObject refused = post("echo", "[\"3\"]");
            // The third echo inside the interval gets 429, and its body names captcha as the
            // verification to perform; save has no limit row and still passes.
            assertEquals(429, code(refused));
            assertTrue(refused.getJSONObject("body").getString("customverification").contains("captcha"));
            assertEquals("saved:null", post("save", "[]").getString("result"));
        }
        finally {
            dao.execute("delete from frame_operateratelimitconfig where rowguid = 'orl-defensetest'");
        }
    }

    @Test
    void attachRightDefenseRefusesDownloadsOfUnknownAttachments() throws Exception
    {
        // An unknown attachGuid is refused.
        assertEquals(403, code(post(request("attachAction", "getContent?attachGuid=none", "[]"))));
        FrameAttachInfo info = new FrameAttachInfo("att-defensetest");
        info.setAttachFileName("a.txt");
        // Stores an attachment through the service so that its guid is known.
        wac.getBean(IAttachService.class).addAttach(info, new ByteArrayInputStream("abc".getBytes(StandardCharsets.UTF_8)));
        // Calls perform directly, because the content comes back as the raw text "abc" and not as
        // a JSON answer.
        assertEquals("abc", DtoTestSupport.perform(wac, request("attachAction", "getContent?attachGuid=att-defensetest",
                "[]")).getContentAsString(StandardCharsets.UTF_8));
    }

    @Test
    void restUrlAddressDefenseRefusesADotInTheLastSegment() throws Exception
    {
        // A last segment containing a dot, such as a.jsp, gets 404, while "ab" reaches the
        // controller.
        assertEquals(404, DtoTestSupport.perform(wac,
                MockMvcRequestBuilders.get("/rest/defensetest/a.jsp").servletPath("/rest")).getStatus());
        assertEquals("ab", DtoTestSupport.perform(wac,
                MockMvcRequestBuilders.get("/rest/defensetest/ab").servletPath("/rest")).getContentAsString());
    }

    @Test
    void dataMarkingDefenseMasksOutputAndKeepsUnchangedMaskedInput() throws Exception
    {
        CommonDao dao = CommonDao.getInstance();
        // Marks FRAME_USER.mobile for masking with the MOBILE_PHONE type; both rows are removed in
        // finally.
        dao.execute("insert into frame_antitamper (rowguid, tablename, datatype, anticolumns)"
                + " values ('at-defensetest', 'FRAME_USER', 'datamasking', 'mobile')");
        dao.execute("insert into frame_datamasking_column (tablename, columnname, maskingtype)"
                + " values ('frame_user', 'mobile', 'MOBILE_PHONE')");
        try {
            JSONObject shown = comp("mobile", "outputtext", "dataBean.mobile", null);
            String masked = control(post("page_Load", "{\"pageUrl\":\"\"}", shown), "mobile").getString("value");
            // 13800000001 is shown as 138****0001, keeping the first 3 and last 4 digits.
            assertEquals("138****0001", masked);
            // The showSensitive header does not unmask the value for this caller.
            assertEquals(masked, control(post(request(BEAN, "page_Load", "{\"pageUrl\":\"\"}", shown)
                    .header("showSensitive", "true")), "mobile").getString("value"));
            JSONObject mobile = comp("mobile", "textbox", "dataBean.mobile", null);
            // Posting back the masked text unchanged keeps the stored 13800000001, while a real
            // new number is bound as sent.
            assertEquals("13800000001", post("mobile", "[]", mobile.fluentPut("value", masked)).getString("result"));
            assertEquals("13900000009", post("mobile", "[]", mobile.fluentPut("value", "13900000009"))
                    .getString("result"));

            pageRoot("src/test/resources/pages");
            JSONObject page = post("page_Load", PAGE);
            // In the grid, a masked mobile with telephone 12 saves, but the same row with
            // telephone 1*2 is refused.
            assertEquals("saved:b", post("save", "[]", viewData(page), title("b"), users(masked, "12"))
                    .getString("result"));
            assertEquals(403, code(post("save", "[]", viewData(page), title("b"), users(masked, "1*2"))));
        }
        finally {
            dao.execute("delete from frame_antitamper where rowguid = 'at-defensetest'");
            dao.execute("delete from frame_datamasking_column where tablename = 'frame_user'");
        }
    }

    @Test
    void xssEncodeDefenseEncodesOutputText() throws Exception
    {
        JSONObject page = post("page_Load", "{\"pageUrl\":\"\"}", comp("note", "outputtext", "note", null));
        // pageLoad seeds note with markup, and the outputtext control returns it HTML-escaped.
        assertEquals("&lt;b&gt;n&lt;/b&gt;", control(page, "note").getString("value"));
    }
}
