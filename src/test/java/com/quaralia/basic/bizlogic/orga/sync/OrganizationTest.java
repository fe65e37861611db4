/*
 * Drives the organization REST interface end to end through MockMvc as app demo-app, then reads
 * back what each write left, either through the same interface or straight from tables with
 * CommonDao. Every request passes through call, which sets the /rest servlet path and the appKey.
 * Most go through api, which parses the JSON answer, asserts status "1" and hands back result;
 * object and text only cast or re-serialize that result. Tests that need their own department and
 * user call ouAndUser first. removeWhatTheApiMade deletes that user and department after every
 * test, including tests that never made them or already deleted them, so those deletes must still
 * answer status 1 or the test fails.
 */
package com.quaralia.basic.bizlogic.orga.sync;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.controller.orga.OrgaWebTest;
import com.quaralia.core.dao.CommonDao;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * 统一组织结构接口 /rest/organization/*：接入应用 demo-app 的调用，读回经接口写入的数据
 */
class OrganizationTest extends OrgaWebTest
{
    /**
     * Used by ouAndUser for the insert and by userIsAddedAndUpdated, which swaps only the display
     * name so the update keeps the same userguid, loginid and department.
     */
    private static final String USER = "{\"userguid\":\"org-user\",\"loginid\":\"orguser\",\"displayname\":\"接口用户\","
            + "\"ouguid\":\"org-ou\",\"isenabled\":1,\"ordernumber\":1}";

    /**
     * Sent as the uploaded file body and compared byte for byte with what the image endpoints
     * return; its length of 7 also sizes the hand-built multipart buffer.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };

    /**
     * params is read as name/value pairs, and the loop test i + 1 < params.length drops an
     * unpaired last element, e.g. 5 elements send only pairs (0,1) and (2,3); the raw response is
     * returned unchecked so callers can inspect failures or binary bodies.
     */
    private MockHttpServletResponse call(MockHttpServletRequestBuilder request, String... params) throws Exception
    {
        // MockMvc param adds values, so a caller's own appKey pair becomes a second value of the
        // same parameter, after demo-app.
        request.servletPath("/rest").param("appKey", "demo-app");
        for (int i = 0; i + 1 < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        return mvc().perform(request).andReturn().getResponse();
    }

    private static MockHttpServletRequestBuilder to(String path)
    {
        // Every endpoint, reads and image downloads included, is reached by POST under
        // /rest/organization/.
        return MockMvcRequestBuilders.post("/rest/organization/" + path);
    }

    /** 调用并返回 result（status 须为 1） */
    private Object api(String path, String... params) throws Exception
    {
        // Decoded explicitly as UTF-8 so Chinese names in the answer compare correctly.
        JSONObject answer = JSON.parseObject(call(to(path), params).getContentAsString(StandardCharsets.UTF_8));
        // The failure message carries the path and the whole answer, so a refused call shows the
        // server's reason.
        assertEquals("1", answer.getString("status"), path + " " + answer);
        // Depending on the endpoint, result is an object, array, string, boolean, number or null,
        // and callers cast or compare it accordingly.
        return answer.get("result");
    }

    private JSONObject object(String path, String... params) throws Exception
    {
        return (JSONObject) api(path, params);
    }

    private String text(String path, String... params) throws Exception
    {
        // Re-serializing lets tests search for a quoted guid with contains, whatever shape the
        // result has.
        return JSON.toJSONString(api(path, params));
    }

    /** 经接口新建部门 org-ou（总部下）与其中的用户 orguser（车牌 苏E12345） */
    private void ouAndUser() throws Exception
    {
        // The department sits under ou-root, and its extension JSON is sent as an empty string.
        api("insertFrameOU", "ouJsonStr", "{\"ouguid\":\"org-ou\",\"ouname\":\"接口部\",\"parentouguid\":\"ou-root\","
                + "\"baseouguid\":\"ou-root\",\"oucode\":\"001099\",\"ordernumber\":1}", "ouExtendJsonStr", "");
        // The carnum in the extension JSON is what listUserByCarNum later finds the user by.
        api("insertFrameUser", "userJsonStr", USER, "userExtendJsonStr", "{\"carnum\":\"苏E12345\"}");
    }

    @AfterEach
    void removeWhatTheApiMade() throws Exception
    {
        // The user goes first, while its department still exists.
        api("deleteUserByUserGuid", "userGuid", "org-user");
        api("deleteOUByOUGuid", "ouGuid", "org-ou");
    }

    @Test
    void soaSettingsOfTheApp() throws Exception
    {
        // A known appKey returns the app's settings; an unknown one answers status "0", checked on
        // raw text because api would fail its own status assertion.
        assertEquals("示例应用", object("getSoaAttributes", "params", "{\"appKey\":\"demo-app\"}").getString("appname"));
        assertTrue(call(to("getSoaAttributes"), "params", "{\"appKey\":\"none\"}").getContentAsString(
                StandardCharsets.UTF_8).contains("\"status\":\"0\""));
    }

    @Test
    void syncFlagMovesWhenTheAppsGroupsAreSaved() throws Exception
    {
        // post and grid come from OrgaWebTest; saving app-demo's groups, here with an empty list,
        // is the step that moves the sync flag.
        post("groupmanagelistaction", "saveAll?appGuid=app-demo", "[]", grid("getDataGridData"));
        String flag = (String) api("getAppSyncFlag");
        // The flag is checked only by its 36-character length, then by being the same value
        // getSoaAttributes reports as syncflag.
        assertEquals(36, flag.length());
        assertEquals(flag, object("getSoaAttributes", "params", "{\"appKey\":\"demo-app\"}").getString("syncflag"));
    }

    @Test
    void syncStatusIsRecorded() throws Exception
    {
        // The recorded status is read straight from frame_app_syncstatus, keyed by demo-app and
        // flag f-392.
        assertEquals(true, api("updateAppSyncStatus", "appSyncFlag", "f-392", "status", "1"));
        assertEquals(1, CommonDao.getInstance().queryInt("select status from frame_app_syncstatus where appkey = ?"
                + " and syncflag = 'f-392'", "demo-app"));
    }

    @Test
    void passwordIsChecked() throws Exception
    {
        // The seeded admin account accepts its known password and rejects a wrong one, both with
        // status 1 and a boolean result.
        assertEquals(true, api("checkPassword", "loginId", "admin", "password", "Admin@123"));
        assertEquals(false, api("checkPassword", "loginId", "admin", "password", "wrong"));
    }

    @Test
    void fullDumps() throws Exception
    {
        // For these dumps only the result type is checked, not the content.
        for (String dump : new String[] {"getAllUserConfig", "getAllRoleType", "getAllAddressGroup",
            "getAllAddressBook", "getAllSecondOu", "getAllFrameSecretLevel", "getAllAccountRelation" }) {
            assertTrue(api(dump) instanceof JSONArray, dump);
        }
        // The remaining dumps must contain rows seeded for the tests, matched by quoted guid.
        assertTrue(text("getAllOu").contains("\"ou-admin\""));
        assertTrue(text("getAllUser").contains("\"user-zhangsan\""));
        assertTrue(text("getAllRole").contains("\"role-admin\""));
        assertTrue(text("getAllUserRole").contains("\"role-admin\""));
        assertTrue(text("getAllJob").contains("\"job-clerk\""));
    }

    @Test
    void pagedFullDataForPushedSync() throws Exception
    {
        // first=0 asks for the first page; rowCount is the total for FrameOu, expected to be at
        // least 2 on the seeded data.
        JSONObject page = object("listAllData", "clientTag", "FrameOu", "first", "0");
        assertTrue(page.getIntValue("rowCount") >= 2, page.toJSONString());
        assertTrue(page.getJSONArray("list").toJSONString().contains("\"ou-admin\""));
        // Without first, the answer must still carry rowCount.
        assertTrue(object("listAllData", "clientTag", "FrameUserSecondOU").containsKey("rowCount"));
    }

    @Test
    void subscriptionScopes() throws Exception
    {
        ouAndUser();
        // An empty userConfigGuid is sent; the config name J396 must then show up in the
        // subscription info.
        api("insertUserConfig", "userConfigGuid", "", "belongUserGuid", "org-user", "configName", "J396",
                "configValue", "1");
        assertTrue(text("getUserConfigSubscribeInfo").contains("J396"));
        assertTrue(api("getFrameConfigSubscribeInfo") instanceof JSONArray);
    }

    @Test
    void incrementsSinceTheLastCallMoveTheSnapshot() throws Exception
    {
        // The first call sets the snapshot for app key org-397, so only changes after it are
        // reported next; the key goes as a second appKey value.
        api("getAllIncrement", "appKey", "org-397");
        ouAndUser();
        // The department and user inserted by ouAndUser appear as the first insert of their
        // tables.
        JSONObject changes = object("getAllIncrement", "appKey", "org-397");
        assertEquals("org-ou", changes.getJSONObject("FrameOu").getJSONArray("insert").getJSONObject(0)
                .getString("ouguid"));
        assertEquals("org-user", changes.getJSONObject("FrameUser").getJSONArray("insert").getJSONObject(0)
                .getString("userguid"));
        // This call asked right after the previous one finds no new department insert, since each
        // getAllIncrement call moved the snapshot.
        assertEquals(0, object("getAllIncrement", "appKey", "org-397").getJSONObject("FrameOu")
                .getJSONArray("insert").size());
    }

    @Test
    void incrementsWithoutMovingUntilAsked() throws Exception
    {
        api("getAllIncrement", "appKey", "org-398");
        ouAndUser();
        // Reads without moving the snapshot, so the next identical read still reports org-ou.
        api("getAllIncrementNotUpdate", "appKey", "org-398");
        assertTrue(text("getAllIncrementNotUpdate", "appKey", "org-398").contains("org-ou"));
        // Only this call moves the snapshot; after it, org-ou is no longer reported.
        api("updateIncrementSnapShot", "appKey", "org-398");
        assertFalse(text("getAllIncrementNotUpdate", "appKey", "org-398").contains("org-ou"));
    }

    @Test
    void ouLookups() throws Exception
    {
        ouAndUser();
        assertEquals("接口部", object("getOuByOuGuid", "ouGuid", "org-ou").getString("ouname"));
        // The parameter is spelled filedName as the interface expects.
        assertEquals("org-ou", object("getOuByOuField", "filedName", "ouname", "fieldValue", "接口部")
                .getString("ouguid"));
        assertEquals("org-ou", object("getOuByUserGuid", "userGuid", "org-user").getString("ouguid"));
        // Looks up by partial name under ou-root with isDirect set.
        assertTrue(text("listOu", "parentouguid", "ou-root", "ouname", "接口", "isDirect", "true").contains("org-ou"));
        assertTrue(text("listDependOuByParentGuid", "parentGuid", "ou-root", "level", "2").contains("org-ou"));
        assertTrue(text("listOUByGuid", "ouguid", "ou-root", "level", "2").contains("org-ou"));
    }

    @Test
    void userLookups() throws Exception
    {
        ouAndUser();
        assertEquals("org-user", object("getUserByLoginID", "loginId", "orguser").getString("userguid"));
        assertEquals("org-user", object("getUserByUserField", "filedName", "displayName", "fieldValue", "接口用户")
                .getString("userguid"));
        // Reused as name/value pairs: level=1, firstResult=0, maxResults=10.
        String[] ints = {"level", "1", "firstResult", "0", "maxResults", "10" };
        assertTrue(text("listUserByOuGuid", "ouguid", "org-ou", ints[0], ints[1]).contains("org-user"));
        // org-ou holds only orguser, so count and page total are both 1.
        assertEquals(1, api("getUserCountByOuGuid", "ouguid", "org-ou", ints[0], ints[1]));
        assertEquals(1, object("paginatorUserViewByOuGuid", "ouguid", "org-ou", ints[2], ints[3], ints[4], ints[5])
                .getIntValue("rowCount"));
        assertTrue(text("listUserByCarNum", "carNum", "苏E12345").contains("org-user"));
        assertTrue(text("getUserRoles", "userGuid", "user-admin").contains("role-admin"));
        // listUserRelation is empty before any part-time post exists.
        assertEquals("[]", text("listUserRelation", "userGuid", "org-user"));
    }

    @Test
    void userIsAddedAndUpdated() throws Exception
    {
        ouAndUser();
        // Sends the full USER JSON with a new display name and an empty extension string.
        api("updateFrameUser", "userJsonStr", USER.replace("接口用户", "接口用户二"), "userExtendJsonStr", "");
        assertEquals("接口用户二", object("getUserByLoginID", "loginId", "orguser").getString("displayname"));
    }

    @Test
    void userIsDeleted() throws Exception
    {
        ouAndUser();
        api("deleteUserByUserGuid", "userGuid", "org-user");
        // A missing user yields a null result with status 1; the after-test delete then runs on a
        // user already gone.
        assertNull(api("getUserByLoginID", "loginId", "orguser"));
    }

    @Test
    void passwordIsSet() throws Exception
    {
        ouAndUser();
        api("updateUserPassWord", "userGuid", "org-user", "newPwd", "New@12345");
        assertEquals(true, api("checkPassword", "loginId", "orguser", "password", "New@12345"));
    }

    @Test
    void partTimePosts() throws Exception
    {
        ouAndUser();
        // A part-time post of org-user in ou-admin carrying tel 700.
        String post = "{\"userguid\":\"org-user\",\"ouguid\":\"ou-admin\",\"tel\":\"700\"}";
        // Insert takes an array of posts, while update and delete below take a single object.
        api("insertFrameUserSecondOU", "userSecoudOuJsonStr", "[" + post + "]");
        assertEquals("700", object("getFrameUserSecondOU", "userGuid", "org-user", "ouGuid", "ou-admin")
                .getString("tel"));
        api("updateFrameUserSecondOU", "userSecoudOuJsonStr", post.replace("700", "701"));
        assertTrue(text("listFrameUserSecondOU", "userGuid", "org-user").contains("701"));
        api("deleteFrameUserSecondOU", "userSecoudOuJsonStr", post);
        assertEquals("[]", text("listFrameUserSecondOU", "userGuid", "org-user"));
        // Re-inserted so deleteUserRelation, given a list of department guids, can remove it;
        // listUserRelation then comes back empty.
        api("insertFrameUserSecondOU", "userSecoudOuJsonStr", post);
        api("deleteUserRelation", "userGuid", "org-user", "ouGuidListJsonStr", "[\"ou-admin\"]");
        assertEquals("[]", text("listUserRelation", "userGuid", "org-user"));
    }

    @Test
    void userRoleLinks() throws Exception
    {
        ouAndUser();
        String link = "{\"userguid\":\"org-user\",\"roleguid\":\"role-clerk\"}";
        api("insertFrameUserRoleRelation", "frameUserRoleRelationStr", link);
        assertTrue(text("getUserRoles", "userGuid", "org-user").contains("role-clerk"));
        api("deleteFrameUserRoleRelation", "frameUserRoleRelationStr", link);
        assertFalse(text("getUserRoles", "userGuid", "org-user").contains("role-clerk"));
    }

    /** 以 multipart 上传一张图（userGuid 与 contentType 在查询串中） */
    private void upload(String path) throws Exception
    {
        // The multipart body is built by hand with boundary b1: part header, file bytes, then the
        // closing boundary.
        String head = "--b1\r\nContent-Disposition: form-data; name=\"file\"; filename=\"p.png\"\r\n"
                + "Content-Type: image/png\r\n\r\n";
        // The size is header + 7 file bytes + 8, where 8 is the length of the closing
        // "\r\n--b1--"; head.length() serves as a byte count, which holds only while the header
        // stays ASCII.
        byte[] body = new byte[head.length() + PNG.length + 8];
        System.arraycopy(head.getBytes(StandardCharsets.UTF_8), 0, body, 0, head.length());
        System.arraycopy(PNG, 0, body, head.length(), PNG.length);
        System.arraycopy("\r\n--b1--".getBytes(StandardCharsets.UTF_8), 0, body, head.length() + PNG.length, 8);
        // userGuid and contentType travel as query parameters, not as multipart fields.
        String answer = call(to(path).contentType("multipart/form-data; boundary=b1").content(body), "userGuid",
                "org-user", "contentType", "image/png").getContentAsString(StandardCharsets.UTF_8);
        // The status is checked on raw text rather than through api.
        assertTrue(answer.contains("\"status\":\"1\""), answer);
    }

    private byte[] image(String path) throws Exception
    {
        // Returns the raw body without JSON parsing; after deletion it is an empty array.
        return call(to(path), "userGuid", "org-user").getContentAsByteArray();
    }

    @Test
    void userPhotos() throws Exception
    {
        ouAndUser();
        upload("uploadUserImage");
        assertArrayEquals(PNG, image("getUserImage"));
        assertArrayEquals(PNG, image("getUserImageNative"));
        // judgeUserPic answers plain text, not JSON, beginning with the user guid followed by "="
        // for users of the department.
        assertTrue(call(to("judgeUserPic"), "ouGuid", "org-ou").getContentAsString(StandardCharsets.UTF_8)
                .startsWith("org-user="));
        api("deleteUserImage", "userGuid", "org-user");
        assertEquals(0, image("getUserImage").length);
    }

    @Test
    void signatureImages() throws Exception
    {
        ouAndUser();
        upload("uploadUserSignImage");
        assertArrayEquals(PNG, image("getUserSignImage"));
        api("deleteUserSignImage", "userGuid", "org-user");
        assertEquals(0, image("getUserSignImage").length);
    }

    @Test
    void ouWrites() throws Exception
    {
        ouAndUser();
        // Only ouguid and a new ouname are sent; the read-back shows the name changed.
        api("updateFrameOU", "ouJsonStr", "{\"ouguid\":\"org-ou\",\"ouname\":\"接口二部\"}", "ouExtendJsonStr", "");
        assertEquals("接口二部", object("getOuByOuGuid", "ouGuid", "org-ou").getString("ouname"));
        api("deleteOUByOUGuid", "ouGuid", "org-ou");
        // After deletion the lookup gives a null result; the after-test delete then runs on a
        // department already gone.
        assertNull(api("getOuByOuGuid", "ouGuid", "org-ou"));
    }

    @Test
    void userConfigs() throws Exception
    {
        ouAndUser();
        api("insertUserConfig", "userConfigGuid", "", "belongUserGuid", "org-user", "configName", "PublicShowMobile",
                "configValue", "0");
        // The update is keyed by user and config name rather than by config guid.
        api("updateUserConfig", "belongUserGuid", "org-user", "configName", "PublicShowMobile", "configValue", "1");
        assertTrue(((JSONArray) api("getAllUserConfig")).stream().anyMatch(c -> "org-user".equals(((JSONObject) c)
                .getString("belonguserguid")) && "1".equals(((JSONObject) c).getString("configvalue"))));
        api("deleteUserConfig", "userGuid", "org-user", "configName", "PublicShowMobile");
        // After deletion no config of org-user remains anywhere in the full dump.
        assertFalse(text("getAllUserConfig").contains("org-user"));
    }

    @Test
    void systemParameters() throws Exception
    {
        // The system parameter is not covered by the after-test cleanup, so the test deletes it
        // itself.
        api("insertFrameConfig", "frameConfigStr", "{\"configname\":\"OrgApiJ410\",\"configvalue\":\"1\"}");
        api("updateFrameConfig", "frameConfigStr", "{\"configname\":\"OrgApiJ410\",\"configvalue\":\"2\"}");
        assertTrue(((JSONArray) api("getFrameConfigSubscribeInfo")).stream().anyMatch(c -> "OrgApiJ410".equals(
                ((JSONObject) c).getString("configname")) && "2".equals(((JSONObject) c).getString("configvalue"))));
        api("deleteFrameConfig", "configName", "OrgApiJ410");
        assertFalse(text("getFrameConfigSubscribeInfo").contains("OrgApiJ410"));
    }

    private String delegation() throws Exception
    {
        // Admin delegates to zhangsan; the result is the new delegation's guid.
        return (String) api("insertFrameCommissionSet", "frameCommissionSetStr", "{\"leaduserguid\":\"user-admin\","
                + "\"commissionuserguid\":\"user-zhangsan\",\"commissiontype\":1}");
    }

    @Test
    void delegationSets() throws Exception
    {
        String guid = delegation();
        api("updateFrameCommissionSet", "frameCommissionSetStr", "{\"commissionguid\":\"" + guid
                + "\",\"commissiontype\":2}");
        // The change is checked directly in frame_commissionset.
        assertEquals(2, CommonDao.getInstance().queryInt("select commissiontype from frame_commissionset"
                + " where commissionguid = ?", guid));
        api("deleteFrameCommissionSet", "commissionGuid", guid);
        assertEquals(0, CommonDao.getInstance().queryInt("select count(*) from frame_commissionset"
                + " where commissionguid = ?", guid));
    }

    @Test
    void delegatedItems() throws Exception
    {
        String guid = delegation();
        // Name/value pairs reused for the existence checks; the insert JSON below names the item
        // messageitemsguid.
        String[] item = {"commissionGuid", guid, "messageitemguid", "msg-412" };
        api("insertCommissionHandle", "frameCommissionHandleStr", "{\"commissionguid\":\"" + guid
                + "\",\"messageitemsguid\":\"msg-412\"}");
        assertEquals(true, api("isExistsMessage", item));
        // The same pair answers true for isExistsMessage but false for isExistsMessageInfo.
        assertEquals(false, api("isExistsMessageInfo", item));
        assertEquals("[\"msg-412\"]", text("selectMessageItemGuidBycommissionGuid", "commissionGuid", guid));
        assertEquals(1, ((JSONArray) api("getHandle", "commissionGuid", guid)).size());
        // Only the status is checked here.
        api("checkHandleDeal", "commissionUserGuid", "user-zhangsan", "mesGuid", "msg-412");
        api("delectMessageItemGuidBycommissionGuid", "commissionGuid", guid, "messageItemsGuid", "msg-412");
        assertEquals(false, api("isExistsMessage", item));
        // Cleanup calls whose results are not asserted beyond status 1.
        api("delectMessageItemGuidByOU", "commissionGuid", guid, "userguid", "user-zhangsan", "ouguid", "ou-admin");
        api("deleteFrameCommissionSet", "commissionGuid", guid);
    }

    @Test
    void wrongOldPasswordCount() throws Exception
    {
        ouAndUser();
        // Clearing first makes the count start from zero regardless of earlier runs.
        api("clearPwdEditStatus", "loginId", "orguser");
        api("savePwdEditStatus", "loginId", "orguser");
        String second = String.valueOf(api("savePwdEditStatus", "loginId", "orguser"));
        api("clearPwdEditStatus", "loginId", "orguser");
        // After clearing, the first save must differ from the second save before it, showing the
        // count was reset.
        assertFalse(second.equals(String.valueOf(api("savePwdEditStatus", "loginId", "orguser"))));
        // Cleared again so no count is left for the user.
        api("clearPwdEditStatus", "loginId", "orguser");
    }

    @Test
    void addressGroupsOfAnApp() throws Exception
    {
        // ownerUserGuid is sent as "public" with one department; the result is the new group guid.
        String guid = (String) api("insertFrameMyAddressGroup", "groupName", "接口组", "ownerUserGuid", "public",
                "orderNumber", "1", "ouguids", "ou-admin");
        assertEquals("接口组", object("getAddressGroupByGuid", "groupGuid", guid).getString("groupname"));
        assertTrue(text("listGroupGuidByAppkey").contains(guid));
        assertEquals("[\"ou-admin\"]", text("listGroupOuByGroupGuid", "groupGuid", guid));
        // The same group name is found under app-demo.
        assertEquals(true, api("isExistSameGroup", "groupName", "接口组", "appGuid", "app-demo"));
        api("insertFrameMyAddressGroup", "groupName", "接口子组", "parentGroupGuid", guid, "orderNumber", "1");
        // The child group is the only one under the parent, so the count is 1.
        assertEquals(1, api("countAddressGroupsByParentGuid", "parentGroupGuid", guid));
        assertTrue(text("listAddressGroupByParentGuid", "parentGroupGuid", guid).contains("接口子组"));
    }

    @Test
    void jobs() throws Exception
    {
        // The parameter is spelled JobGuid as the interface expects.
        assertEquals("文员", object("getFrameJobDetail", "JobGuid", "job-clerk").getString("jobname"));
        assertTrue(object("getFrameJobList", "ouGuid", "ou-admin", "startRow", "0", "pageSize", "10")
                .getIntValue("rowCount") >= 1);
        assertTrue(text("listJobByOu", "ouguid", "ou-admin").contains("job-clerk"));
    }

    @Test
    void opinionPhrases() throws Exception
    {
        // A private phrase carries a userguid, the public one below a baseouguid; each insert
        // returns the new guid.
        String mine = (String) api("insertOpinion", "opinionJsonStr", "{\"opiniontext\":\"同意\",\"userguid\":\"org-user\"}");
        String pub = (String) api("insertOpinion", "opinionJsonStr", "{\"opiniontext\":\"已阅\",\"baseouguid\":\"org-b\"}");
        // Used whole for paginatorPublicOpinion and as its first four elements for the count and
        // existence checks.
        String[] text = {"baseOuGuid", "org-b", "text", "已阅", "first", "0", "pageSize", "10" };
        assertEquals("同意", object("selectOpinionByGuid", "opinionGuid", mine).getString("opiniontext"));
        // text here still calls the method, since Java keeps local variables and methods in
        // separate namespaces.
        assertTrue(text("selectOpinionByUserGuid", "userGuid", "org-user").contains(mine));
        assertEquals(1, object("paginatorPrivateOpinion", "userGuid", "org-user", "first", "0", "pageSize", "10")
                .getIntValue("rowCount"));
        assertEquals(1, object("paginatorPublicOpinion", text).getIntValue("rowCount"));
        assertTrue(text("listPublicOpinion", "baseOuGuid", "org-b").contains(pub));
        assertEquals(1, api("countPubOpiCount", text[0], text[1], text[2], text[3]));
        assertEquals(true, api("isExistPubOpinion", text[0], text[1], text[2], text[3]));
        api("updateOpinion", "opinionJsonStr", "{\"opinionguid\":\"" + mine + "\",\"opiniontext\":\"同意办理\","
                + "\"userguid\":\"org-user\"}");
        assertEquals("同意办理", object("selectOpinionByGuid", "opinionGuid", mine).getString("opiniontext"));
        // Phrases are not covered by the after-test cleanup, so both are deleted here.
        api("deleteOpinion", "opinionGuid", mine);
        api("deleteOpinion", "opinionGuid", pub);
        assertNull(api("selectOpinionByGuid", "opinionGuid", mine));
    }
}
