/*
 * Exercises the full-search bean as user zhangsan through the shared UiWebTest helpers. The
 * search-source settings are put into JVM system properties only for the first test. A finally
 * block clears them again so that no other test sees them. Search answers come back wrapped twice:
 * the body's custom.frameinfo field holds a JSON string, which search() parses a second time.
 */
package com.quaralia.basic.ui.main;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.dao.CommonDao;

import org.junit.jupiter.api.Test;

/**
 * 全局搜索 fullsearchaction：搜索源来自配置，人员与模块在本地查，其余分类交给全文检索（stubs 中的替身）
 */
class FullSearchTest extends UiWebTest
{
    private static final String F = "fullsearchaction";

    /**
     * Name/value pairs that become system properties. The last one is a category list with a
     * single category, so the tab list asserted below has that one entry after the leading 全部 tab.
     */
    private static final String[][] SETTINGS = {{"ui_fullsearch_ftsurl", "http://localhost/fts" },
        {"ftsUrl", "http://localhost/fts" }, {"ui_fullsearch_systemtype", "{\"categories\":[{\"ftssystemname\":\"待办\","
                + "\"ftssystemcode\":\"oa\",\"toCategorys\":\"waithandle\",\"iconpath\":\"fts/wait.png\"}]}" } };

    /**
     * Posts getFrameInformation with no cmdParams and the given alternating name/value request
     * params. It then parses the body, takes custom.frameinfo and parses that string again into an
     * object.
     */
    private JSONObject search(String... params) throws Exception
    {
        return JSON.parseObject(JSON.parseObject(body("zhangsan", F, "getFrameInformation", null, params))
                .getJSONObject("custom").getString("frameinfo"));
    }

    @Test
    void searchTabsUsersModulesAndTheFullTextIndex() throws Exception
    {
        // MERGE keyed by messageitemguid keeps reruns from adding a second row. The title is the
        // record expected back when searching for 委托.
        CommonDao.getInstance().execute("MERGE INTO messages_center (messageitemguid, userguid, title, handleurl, generatedate)"
                + " KEY (messageitemguid) VALUES ('center-fts-1', 'user-zhangsan', '委托审批：采购单', 'wait/1', current_timestamp)");
        // Properties are set before the try, so the finally clears every one of them even when an
        // assertion fails.
        for (String[] setting : SETTINGS) {
            System.setProperty(setting[0], setting[1]);
        }
        try {
            JSONArray tabs = JSON.parseArray(json("zhangsan", F, "getftsSystem").getString("categories"));
            assertEquals("[\"全部\",\"待办\"]", names(tabs));
            // With one configured category, the 全部 tab's tocategorys is that category's
            // toCategorys value followed by a semicolon.
            assertEquals("waithandle;", tabs.getJSONObject(0).getString("tocategorys"));

            // cnum narrows the search to one kind of result, here users; totalcount then counts
            // only that kind.
            JSONObject users = search("key", "张", "cnum", "user");
            assertEquals("[\"张三\"]", names(users.getJSONArray("users")));
            assertEquals(1, users.getIntValue("totalcount"));

            // Without cnum, one answer carries both matching modules and full-text records.
            JSONObject all = search("key", "委托");
            assertEquals("[\"委托设置\"]", names(all.getJSONArray("modules")));
            // pullpath runs from the module's parent menu down to the module itself.
            assertEquals("[\"个人办公\",\"委托设置\"]", names(all.getJSONArray("modules").getJSONObject(0).getJSONArray("pullpath")));
            assertEquals("委托审批：采购单", all.getJSONArray("records").getJSONObject(0).getString("title"));
            JSONObject modules = search("key", "消息", "cnum", "module");
            assertEquals("[\"我的消息\"]", names(modules.getJSONArray("modules")));
            assertEquals(1, modules.getIntValue("totalcount"));
        }
        finally {
            for (String[] setting : SETTINGS) {
                System.clearProperty(setting[0]);
            }
        }
    }

    @Test
    void contactCardOfAFoundUser() throws Exception
    {
        JSONObject card = json("zhangsan", F, "getUserInfoUrl", "guid", "user-admin");
        assertEquals("管理员", card.getString("name"));
        assertEquals("./image/photo-boy.png", card.getString("portrait"));
        // Without a guid param the cmd returns an empty JSON object instead of a card.
        assertEquals("{}", result("zhangsan", F, "getUserInfoUrl"));
    }
}
