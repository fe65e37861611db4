/*
 * Drives the personal-profile action and the picture-reading REST endpoint through MockMvc, mostly
 * as admin and sometimes as another user. Results are checked in the responses and in frame_user,
 * frame_userconfig and frame_user_extendinfo. One test covers profile fields and the reminder and
 * visibility flags. One covers portrait and signature images: ETag caching, upload, cropping, and
 * deletion falling back to the default portrait image. The last covers the phrase editing on the
 * profile page. DAO is a single static CommonDao instance shared by all methods.
 */
package com.quaralia.basic.controller.sysconf.personalset;

import static com.quaralia.core.dto.DtoTestSupport.comp;
import static com.quaralia.core.dto.DtoTestSupport.control;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.message.MessageWebTest;
import com.quaralia.core.dao.CommonDao;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * 个人信息：资料读写、头像与签名图片的上传、读取和删除、我的常用意见、扩展页签、只读资料
 */
class MyInfoModifyTest extends MessageWebTest
{
    /**
     * Fixed content posted as an uploaded image; the tests compare what is read back with it byte
     * for byte.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 7, 7, 7 };

    private static final CommonDao DAO = CommonDao.getInstance();

    /** 图片页的 GET 请求 */
    private MockHttpServletResponse picture(String cmd, String etag) throws Exception
    {
        // Fetches raw response bytes and status from readpictureaction; cmd may carry its own
        // query string. An empty If-None-Match header is sent when no etag is given, so the first
        // fetch returns the full body together with an ETag.
        return mvc().perform(MockMvcRequestBuilders.get("/rest/readpictureaction/" + cmd).servletPath("/rest")
                .param("isCommondto", "true").header("If-None-Match", etag == null ? "" : etag)
                .session(session("admin"))).andReturn().getResponse();
    }

    private String config(String name)
    {
        // Reads one of admin's stored settings by name; values come back as strings such as "1" or
        // "0".
        return DAO.queryString("select configvalue from frame_userconfig where belonguserguid = 'user-admin'"
                + " and configname = ?", name);
    }

    @Test
    void profileIsShownAndSavedWithItsFlags() throws Exception
    {
        JSONObject page = post("myinfomodifyaction", "page_Load", "{}");
        assertEquals("系统管理部", custom(page, "userDept"));
        assertEquals("管理员", custom(page, "userName"));
        // Before the save the reminder flag is on ("1"), so the save below visibly switches it
        // off.
        assertEquals("1", config("WaitHandleSmsReminder"));
        // No extension tabs are set up, so the result is an empty JSON array string.
        assertEquals("[]", post("myinfomodifyaction", "getExtTabsInfo", "[]").getString("result"));

        // A mobile number already held by another user is refused, and the later checks show
        // nothing from this call was stored.
        assertEquals("用户手机号已经被使用", custom(post("myinfomodifyaction", "save", "[]",
                text("userinfoAudit.mobile", "13800000001")), "msg"));
        // Both checkboxes are posted unchecked and come back as "0" configs; the telephone flag is
        // not posted and keeps its "1".
        JSONObject saved = post("myinfomodifyaction", "save", "[]", text("userinfoAudit.mobile", "13900000171"),
                text("userinfoAudit.email", "admin@j172.cn"), comp("sms", "checkbox", "chkwaithandleSms", false),
                comp("m", "checkbox", "chkShowMobile", false));
        // The third argument prints the whole response when the message does not match.
        assertEquals("保存成功", custom(saved, "msg"), saved.toJSONString());
        assertEquals("admin@j172.cn", DAO.queryString("select email from frame_user where userguid = 'user-admin'"));
        assertEquals("0", config("WaitHandleSmsReminder"));
        assertEquals("0", config("PublicShowMobile"));
        assertEquals("1", config("PublicShowTelephone"));

        // 还没有扩展信息行的用户也保存扩展字段
        DAO.execute("delete from frame_user_extendinfo where userguid = 'user-zhangsan'");
        // The same number admin was refused above is accepted here for this user, and an extension
        // row is created for the user, who has none after the delete.
        assertEquals("保存成功", custom(postAs("zhangsan", "myinfomodifyaction", "save", "[]",
                text("userinfoAudit.mobile", "13800000001"), text("userinfoAudit.qqnumber", "172172")), "msg"));
        assertEquals("172172", DAO.queryString("select qqnumber from frame_user_extendinfo where userguid = 'user-zhangsan'"));
        // The read-only detail page shows the mobile admin saved earlier through an output control
        // bound to frameUser.mobile.
        JSONObject detail = post("myinfomodifydetailaction", "page_Load", "{}", comp("m", "outputtext", "frameUser.mobile", null));
        assertEquals("13900000171", control(detail, "m").getString("value"));
    }

    @Test
    void photoAndSignatureImagesAreUploadedReadAndDeleted() throws Exception
    {
        // The default portrait image is read from the webapp tree; a user without a stored picture
        // gets exactly these bytes.
        byte[] boy = Files.readAllBytes(Paths.get("src/main/webapp/frame/fui/css/images/photo-boy.png"));
        MockHttpServletResponse first = picture("getMyPicture", null);
        assertArrayEquals(boy, first.getContentAsByteArray());
        // Sending back the ETag from the first response yields 304 Not Modified.
        assertEquals(304, picture("getMyPicture", first.getHeader("ETag")).getStatus());

        // The upload response holds a PNG data URL for the page, and the stored picture is then
        // served unchanged by user guid.
        JSONObject up = upload("myinfomodifyaction", "getFileUploadModel", "me.png", PNG);
        assertTrue(control(up, "up").getJSONObject("data").getString("lblPicture").startsWith("data:image/png;base64,"));
        assertArrayEquals(PNG, picture("getUserPicture?userGuid=user-admin", null).getContentAsByteArray());
        assertEquals("false", custom(post("myinfomodifyaction", "page_Load", "{}"), "isDefaultPortrait"));

        // delPhoto returns its JSON as a string in result; the portrait falls back to the default
        // image, encoded as a PNG data URL.
        JSONObject deleted = JSON.parseObject(post("myinfomodifyaction", "delPhoto", "[]").getString("result"));
        assertEquals("data:image/png;base64," + Base64.getEncoder().encodeToString(boy), deleted.getString("portrait"));
        assertArrayEquals(boy, picture("getMyPicture?nativePic=1", null).getContentAsByteArray());

        byte[] cropped = {1, 2, 3, 4 };
        // The cropped image is sent as a data URL in the imgData query parameter; the stored
        // picture must then equal the cropped bytes.
        post("myinfomodifyaction", "upLoadPortrait?imgData=data:image/jpeg;base64,AQIDBA==", "[]");
        assertArrayEquals(cropped, picture("getMyPicture?nativePic=1", null).getContentAsByteArray());

        // The second upload model stores a signature image rather than a portrait.
        up = upload("myinfomodifyaction", "getFileUploadModel2", "sign.png", PNG);
        assertTrue(control(up, "up").getJSONObject("data").getString("signPicture").startsWith("data:image/png;"));
        assertArrayEquals(PNG, picture("getSignPicture", null).getContentAsByteArray());
        assertTrue(custom(post("myinfomodifyaction", "page_Load", "{}"), "signPicture").startsWith("data:image/png;"));
        assertEquals("删除成功", custom(post("myinfomodifyaction", "delUserSign", "[]"), "msg"));
        // With the signature deleted, the endpoint answers with a body that starts with "{"
        // instead of image bytes.
        assertTrue(picture("getSignPicture", null).getContentAsString().startsWith("{"));
    }

    @Test
    void myPhrasesFromTheProfilePage() throws Exception
    {
        // Without an id, editOrAddOpinion adds a phrase with the given sort and text from the
        // query string.
        post("myinfomodifyaction", "editOrAddOpinion?sort=2&text=J180意见", "[]");
        // The same text again is refused, and the message starts with a comma exactly as asserted.
        assertEquals("，不能设置重复的意见", custom(post("myinfomodifyaction", "editOrAddOpinion?sort=3&text=J180意见",
                "[]"), "msg"));
        JSONArray list = JSON.parseArray(post("myinfomodifyaction", "getMyOpinionList", "[]").getString("result"));
        // The list comes back as a JSON array string of objects with id, text and sort; it holds
        // only this phrase, so index 0 is used.
        String id = list.getJSONObject(0).getString("id");
        // Passing the id updates that phrase's text and sort in place instead of adding a new one.
        assertEquals("success", custom(post("myinfomodifyaction", "editOrAddOpinion?sort=5&text=J180改&id=" + id,
                "[]"), "success"));
        list = JSON.parseArray(post("myinfomodifyaction", "getMyOpinionList", "[]").getString("result"));
        assertEquals("J180改", list.getJSONObject(0).getString("text"));
        assertEquals(5, list.getJSONObject(0).getIntValue("sort"));
        postAs("zhangsan", "myinfomodifyaction", "deleteOpinion?id=" + id, "[]");
        post("myinfomodifyaction", "deleteOpinion?id=" + id, "[]");
        // After admin's delete the list is an empty array again.
        assertEquals("[]", post("myinfomodifyaction", "getMyOpinionList", "[]").getString("result"));
    }
}
