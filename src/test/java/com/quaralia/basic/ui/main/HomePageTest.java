/*
 * Calls cmds of the home-page base bean on themedataaction as admin or zhangsan, checking them
 * against seeded data plus rows these tests write. Several tests change shared state: the app_info
 * row, system properties, the quick-menu mode, the default page and the default OU. Some of these
 * are restored (finally blocks, a final switch back to user-setting) so that later tests start
 * from the same setup. Messages are inserted with random guids under a random title key, so list
 * counts are filtered by that key and not thrown off by other rows.
 */
package com.quaralia.basic.ui.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.dao.CommonDao;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * 首页基类 UIBaseAction / AppAction 的 cmd，在经典主题 bean themedataaction 上以登录用户调用
 */
class HomePageTest extends UiWebTest
{
    private static final String T = "themedataaction";

    @Test
    void linkAddressKindFollowsTheRequestRoot() throws Exception
    {
        // While no app_info row matches soa_local_appkey, the link kind is inner.
        assertEquals("inner", result("admin", T, "getUrlTypeByAppInfo"));
        // The row's appconfigurl equals the MockMvc request root (localhost), so once the local
        // appkey points at it the kind becomes outer. After appconfigurl is cleared and apprealurl
        // is set to the same root, the kind becomes realm.
        CommonDao.getInstance().execute("MERGE INTO app_info (rowguid, appname, appkey, approoturl, appconfigurl) KEY (rowguid)"
                + " VALUES ('app-soa', '本系统', 'soa-self', 'http://inner.example', 'http://localhost')");
        // Set only after the row exists and cleared in finally, so the property does not leak into
        // other tests.
        System.setProperty("soa_local_appkey", "soa-self");
        try {
            assertEquals("outer", result("admin", T, "getUrlTypeByAppInfo"));
            CommonDao.getInstance().execute("update app_info set appconfigurl = null, apprealurl = 'http://localhost'"
                    + " where rowguid = 'app-soa'");
            assertEquals("realm", result("admin", T, "getUrlTypeByAppInfo"));
        }
        finally {
            System.clearProperty("soa_local_appkey");
        }
    }

    @Test
    void userCardPageInfoAndExtensionTabs() throws Exception
    {
        JSONObject user = json("admin", T, "getUserInfo");
        assertEquals("管理员", user.getString("name"));
        assertEquals("管理部", user.getString("ouName"));
        assertEquals("协同办公平台", user.getString("title"));
        JSONObject page = json("zhangsan", T, "getPageInfo", "pageId", "classic");
        assertEquals("portal-home", page.getString("defaultHome"));
        assertEquals("首页", page.getJSONArray("homes").getJSONObject(0).getJSONArray("items").getJSONObject(0)
                .getString("name"));
        // The extension tabs depend on the user: admin's list ends with 系统设置, while zhangsan gets
        // only 帮助.
        JSONArray adminTabs = JSON.parseArray(result("admin", T, "getExtTabsInfo"));
        assertEquals("系统设置", adminTabs.getJSONObject(adminTabs.size() - 1).getString("name"));
        assertEquals("[\"帮助\"]", names(JSON.parseArray(result("zhangsan", T, "getExtTabsInfo"))));
    }

    @Test
    void quickMenusFromSystemDefaultsUserChoiceAndUsingRate() throws Exception
    {
        // Removing zhangsan's personal menu rows makes getQuickMenu fall back to the system
        // default entries.
        CommonDao.getInstance().execute("delete from frame_personalmenu where userguid = 'user-zhangsan'");
        assertEquals("[\"待办事宜\",\"我的消息\"]", names(JSON.parseArray(result("zhangsan", T, "getQuickMenu"))));
        JSONObject common = json("zhangsan", T, "getCommonMenu");
        assertEquals("0001", common.getJSONArray("menu").getJSONObject(0).getString("code"));
        assertEquals("user-setting", common.getString("type"));

        // userSelected is a JSON array of menu codes and quick-link ids. The quick menu keeps that
        // order, and getCommonMenu returns the array unchanged.
        result("zhangsan", T, "saveCommonMenu", "userSelected", "[\"00010003\",\"quicklink-help\"]", "type", "user-setting");
        assertEquals("[\"委托设置\",\"帮助中心\"]", names(JSON.parseArray(result("zhangsan", T, "getQuickMenu"))));
        assertEquals("[\"00010003\",\"quicklink-help\"]", json("zhangsan", T, "getCommonMenu").getString("userSelected"));
        // showNum caps the list; with 1 only the first chosen entry remains.
        assertEquals("[\"委托设置\"]", names(JSON.parseArray(result("zhangsan", T, "getQuickMenu", "showNum", "1"))));

        // A count of 99 for the 我的消息 module makes it come first once the mode is switched to
        // using-rate. The MERGE on rowguid keeps reruns idempotent.
        CommonDao.getInstance().execute("MERGE INTO frame_modulefrequency (rowguid, userguid, moduleguid, count) KEY (rowguid)"
                + " VALUES ('freq-zhangsan-msg', 'user-zhangsan', 'module-00010002', 99)");
        result("zhangsan", T, "saveCommonMenu", "type", "using-rate");
        assertEquals("using-rate", json("zhangsan", T, "getCommonMenu").getString("type"));
        assertEquals("我的消息", JSON.parseArray(result("zhangsan", T, "getQuickMenu")).getJSONObject(0).getString("name"));
        // Switches back to user-setting so other tests that read zhangsan's quick menu see the
        // same mode.
        result("zhangsan", T, "saveCommonMenu", "type", "user-setting");
    }

    @Test
    void messageCentreCountsListsMarksAndDeletes() throws Exception
    {
        // An 8-character random prefix makes these titles unique to this run, so the key-filtered
        // list counts exactly the two messages made here.
        String key = UUID.randomUUID().toString().substring(0, 8);
        String[] ids = {message("type-waithandle", key + "甲"), message("type-waithandle", key + "乙") };
        message("type-systemupdate", "升级到 9.1");
        JSONObject count = json("zhangsan", T, "getMsgCount");
        assertEquals("升级到 9.1", count.getString("systemUpdate"));
        // At least 2, not exactly 2, because zhangsan may hold other unread messages.
        assertTrue(count.getIntValue("remind") >= 2);
        assertTrue(result("zhangsan", T, "getTypeListUrl").contains("\"name\":\"待办事宜\""));
        String[] mine = {"index", "1", "page", "10", "msgtype", "type-waithandle", "key", key };
        assertEquals(2, json("zhangsan", T, "getMsglistUrl", mine).getJSONObject("pageInfo").getIntValue("sum"));
        // The tip count is compared with a direct database count, since other tests can also leave
        // unread messages of this type.
        int unread = CommonDao.getInstance().queryInt("select count(*) from messages_message where status = 0"
                + " and targetuserid = 'user-zhangsan' and typeguid = 'type-waithandle'");
        assertTrue(result("zhangsan", T, "getMsgTipsUrl").contains("{\"num\":" + unread + ",\"id\":\"type-waithandle\"}"));

        // Marking by id leaves one of the two unread. Marking by msgtype alone then clears the
        // rest.
        result("zhangsan", T, "markToReadUrl", "id", ids[0], "msgtype", "type-waithandle");
        assertEquals(1, unread(key));
        result("zhangsan", T, "markToReadUrl", "msgtype", "type-waithandle");
        assertEquals(0, unread(key));
        // admin deleting zhangsan's message removes nothing, so the sum stays 2. id also accepts a
        // comma-separated list.
        result("admin", T, "deleteUrl", "id", ids[0]);
        assertEquals(2, json("zhangsan", T, "getMsglistUrl", mine).getJSONObject("pageInfo").getIntValue("sum"));
        result("zhangsan", T, "deleteUrl", "id", ids[0] + "," + ids[1]);
        assertEquals(0, json("zhangsan", T, "getMsglistUrl", mine).getJSONObject("pageInfo").getIntValue("sum"));
        // id "all" together with msgtype deletes every message of that type for the calling user,
        // as the database count confirms.
        result("zhangsan", T, "deleteUrl", "id", "all", "msgtype", "type-systemupdate");
        assertEquals(0, CommonDao.getInstance().queryInt("select count(*) from messages_message"
                + " where targetuserid = 'user-zhangsan' and typeguid = 'type-systemupdate'"));
    }

    @Test
    void pagesDefaultPageAndNoviceGuide() throws Exception
    {
        JSONObject pages = json("zhangsan", T, "getAllPage");
        assertEquals("[\"经典界面\",\"统一平台\"]", names(pages.getJSONArray("pages")));
        assertEquals("frame/fui/pages/themes/classic/classic?pageId=classic",
                pages.getJSONArray("pages").getJSONObject(0).getString("url"));
        // setAsDefault stores the given page id, which getAllPage then reports as defaultPage.
        result("zhangsan", T, "setAsDefault", "id", "umplatform");
        assertEquals("umplatform", json("zhangsan", T, "getAllPage").getString("defaultPage"));
        // Two step updates in a row; getCurrentStepUrl returns the last one as a string value.
        result("zhangsan", T, "updateStepUrl", "step", "3");
        result("zhangsan", T, "updateStepUrl", "step", "4");
        assertEquals("{\"step\":\"4\"}", result("zhangsan", T, "getCurrentStepUrl"));
    }

    @Test
    void onlineUsersAndDefaultOu() throws Exception
    {
        // Opening a session for zhangsan adds a second online user besides admin.
        session("zhangsan");
        JSONObject answer = JSON.parseObject(body("admin", T, "getOnlineUserCount", null));
        assertTrue(answer.getJSONObject("custom").getIntValue("count") >= 2);
        // tree(...) builds the tree request. The answer's tree data holds one root node whose
        // children are organisations labelled like 总部(n).
        JSONObject root = data(postAs("admin", T, "getTreeOnlineUserModel", null, tree("getTreeOnlineUserModel", null)),
                "tree").getJSONObject(0);
        assertEquals("在线人员", root.getString("text"));
        assertTrue(root.getJSONArray("data").getJSONObject(0).getString("text").matches("总部\\(\\d+\\)"));
        // isDefaultOU answers the strings "false" and "true"; setDefaultOU turns it on for
        // zhangsan.
        assertEquals("false", result("zhangsan", T, "isDefaultOU"));
        result("zhangsan", T, "setDefaultOU");
        assertEquals("true", result("zhangsan", T, "isDefaultOU"));
    }

    /**
     * Inserts one unread (status 0) message for user-zhangsan, using the title as the content too.
     * It returns the random guid so callers can mark or delete that message.
     */
    private static String message(String type, String title)
    {
        String guid = UUID.randomUUID().toString();
        CommonDao.getInstance().execute("insert into messages_message (messageguid, typeguid, title, messagecontent,"
                + " targetuserid, sendtime, status) values (?, ?, ?, ?, 'user-zhangsan', current_timestamp, 0)", guid, type,
                title, title);
        return guid;
    }

    /**
     * Counts zhangsan's messages whose title matches key with unread=true, passing msgtype "0".
     * The results 1 and 0 after marking show that this covers the two waithandle messages.
     */
    private int unread(String key) throws Exception
    {
        return json("zhangsan", T, "getMsglistUrl", "index", "1", "page", "10", "msgtype", "0", "key", key, "unread",
                "true").getJSONObject("pageInfo").getIntValue("sum");
    }
}
