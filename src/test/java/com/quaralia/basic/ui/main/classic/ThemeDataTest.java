/*
 * Drives the classic/desktop theme bean as admin and zhangsan, covering menus, module search,
 * desktop app placement, common apps, metro tiles and folders on the seeded screens desk-classic-1
 * and desk-classic-2. App ids are taken from a first listing, not hard-coded. After each change
 * the test re-reads the desktops through getImacApps or getMetroApp instead of trusting the cmd's
 * own reply. Badge is referenced by class name from a desk module's custom parameter, which is how
 * the badge-count cmd gets its 7.
 */
package com.quaralia.basic.ui.main.classic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.ui.main.UiWebTest;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.frame.service.ui.api.IAPPModuleBadgeService;

import org.junit.jupiter.api.Test;

/**
 * 经典/桌面主题数据 themedataaction：菜单、模块检索、桌面应用、常用应用、磁贴与文件夹
 */
class ThemeDataTest extends UiWebTest
{
    private static final String T = "themedataaction";

    /** 角标插件：固定为 7 */
    public static class Badge implements IAPPModuleBadgeService
    {
        @Override
        public Integer getCount(String userGuid)
        {
            return 7;
        }
    }

    @Test
    void menusModuleSearchAndTopMenuOrder() throws Exception
    {
        // getData runs several actions in one call. actions is a JSON array of {action, params},
        // where params is itself a JSON string. The answer maps each action name to its result
        // string, which is parsed again.
        JSONObject data = json("admin", T, "getData", "pageId", "classic", "actions",
                "[{\"action\":\"getUserInfo\"},{\"action\":\"getMenu\",\"params\":\"{\\\"query\\\":\\\"top\\\"}\"}]");
        assertEquals("管理员", JSON.parseObject(data.getString("getUserInfo")).getString("name"));
        JSONObject top = JSON.parseObject(data.getString("getMenu"));
        assertEquals("[\"个人办公\",\"系统管理\"]", names(top.getJSONArray("items")));
        // The top menu's code is 0001, and its second item 系统管理 reports hasSub true.
        assertEquals("0001:true", top.getString("code") + ":" + top.getJSONArray("items").getJSONObject(1).get("hasSub"));
        // cmdParams is a JSON array whose single element is a JSON string. query sub with code
        // 9999 lists the children of 系统管理.
        assertEquals("[\"消息类型\",\"消息渠道\",\"模块管理\"]",
                names(JSON.parseArray(call("admin", T, "getMenu", "[\"{\\\"query\\\":\\\"sub\\\",\\\"code\\\":\\\"9999\\\"}\"]"))));
        // "[null]" fills the one cmd parameter with null, and query=all arrives as a request param
        // instead. zhangsan sees only 个人办公 with its three modules.
        JSONArray all = JSON.parseArray(call("zhangsan", T, "getMenu", "[null]", "query", "all"));
        assertEquals("[\"个人办公\"]", names(all));
        assertEquals("[\"待办事宜\",\"我的消息\",\"委托设置\"]", names(all.getJSONObject(0).getJSONArray("items")));
        // Module search follows the user's rights: admin finds three modules for 消息, zhangsan one.
        assertEquals("[\"我的消息\",\"消息类型\",\"消息渠道\"]", names(JSON.parseArray(result("admin", T, "searchModule", "key", "消息"))));
        assertEquals("[\"我的消息\"]", names(JSON.parseArray(result("zhangsan", T, "searchModule", "key", "消息"))));

        // The saved order is read back while ui_customsort_enable is true. The property is cleared
        // in finally so other menu tests keep the seeded order.
        System.setProperty("ui_customsort_enable", "true");
        try {
            // sort lists top-level menu codes in the wanted order.
            result("admin", T, "saveMenuSort", "sort", "[\"9999\",\"0001\"]");
            assertEquals("[\"系统管理\",\"个人办公\"]", names(JSON.parseObject(call("admin", T, "getMenu",
                    "[\"{\\\"query\\\":\\\"top\\\"}\"]", "pageId", "classic")).getJSONArray("items")));
        }
        finally {
            System.clearProperty("ui_customsort_enable");
        }
    }

    @Test
    void desktopAppsMoveReorderBadgeInstallAndBackground() throws Exception
    {
        JSONArray apps = desks("admin").getJSONObject(0).getJSONArray("apps");
        assertEquals("[\"待办事宜\",\"我的消息\"]", names(apps));
        String wait = apps.getJSONObject(0).getString("id");
        String msg = apps.getJSONObject(1).getString("id");
        // sort is the full new id order for the first desk.
        result("admin", T, "updateAppPos", "sort", "[\"" + msg + "\",\"" + wait + "\"]");
        assertEquals("[\"我的消息\",\"待办事宜\"]", names(desks("admin").getJSONObject(0).getJSONArray("apps")));
        // Moves the wait app onto the second screen, where it is then the only app.
        result("admin", T, "moveToScreen", "appId", wait, "screenId", "desk-classic-2");
        assertEquals("[\"待办事宜\"]", names(desks("admin").getJSONObject(1).getJSONArray("apps")));

        // costomparam's msg names the Badge class. updateAppMsgCount then returns a map from each
        // requested app id to its count.
        CommonDao.getInstance().execute("update frame_deskmodule set costomparam = ? where rowguid = 'deskmodule-message'",
                "{\"icon\":\"modicon-3\",\"msg\":\"" + Badge.class.getName() + "\"}");
        assertEquals("{\"" + msg + "\":7}", result("admin", T, "updateAppMsgCount", "appIds", "[\"" + msg + "\"]"));

        // After uninstalling, the second desk is empty. The app center lists the app in appList
        // but no longer in installedApps.
        result("admin", T, "uninstallImacApp", "appId", wait);
        assertEquals("[]", desks("admin").getJSONObject(1).getString("apps"));
        JSONObject center = json("admin", T, "getAppCenterApps", "pageId", "classic");
        assertEquals("[\"我的消息\"]", names(center.getJSONArray("installedApps")));
        assertTrue(center.getString("appList").contains("\"id\":\"" + wait + "\""));
        // installImacApp returns the installed app, which lands after 我的消息 on desk-classic-1.
        assertEquals("待办事宜", json("admin", T, "installImacApp", "screenId", "desk-classic-1", "appId", wait, "pageId",
                "classic").getString("name"));
        assertEquals("[\"我的消息\",\"待办事宜\"]", names(desks("admin").getJSONObject(0).getJSONArray("apps")));

        // No backgrounds exist at first. getBgUrl's answer has a space after the colon, so it is
        // compared as a literal string.
        assertEquals("[]", call("admin", T, "getAllBgUrl", "[\"classic\"]"));
        result("admin", T, "setBgUrl", "pageId", "classic", "bg", "skinbg/3.jpg");
        assertEquals("{\"bg\": \"skinbg/3.jpg\"}", result("admin", T, "getBgUrl", "pageId", "classic"));
    }

    @Test
    void commonAppsAndSmartRecommendation() throws Exception
    {
        String msg = id(desks("admin").getJSONObject(0).getJSONArray("apps"), "我的消息");
        // user-setting mode with one chosen app id; getQuickApp then lists just that app.
        result("admin", T, "saveCommonApps", "pageId", "classic", "type", "user-setting", "userSelected", "[\"" + msg + "\"]");
        JSONObject common = json("admin", T, "getCommonApps", "pageId", "classic");
        assertEquals("[\"" + msg + "\"]", common.getString("userSelected"));
        // appList in the answer lists the desktops by name, not the apps.
        assertEquals("[\"我的桌面\",\"办公桌面\"]", names(common.getJSONArray("appList")));
        assertEquals("[\"我的消息\"]", names(JSON.parseArray(result("admin", T, "getQuickApp", "pageId", "classic"))));

        // 50 recorded uses of the 待办事宜 module. Under using-rate the quick list becomes that module
        // alone.
        CommonDao.getInstance().execute("MERGE INTO frame_modulefrequency (rowguid, userguid, moduleguid, count) KEY (rowguid)"
                + " VALUES ('freq-admin-wait', 'user-admin', 'module-00010001', 50)");
        result("admin", T, "saveCommonApps", "pageId", "classic", "type", "using-rate");
        assertEquals("[\"待办事宜\"]", names(JSON.parseArray(result("admin", T, "getQuickApp", "pageId", "classic"))));
    }

    @Test
    void metroTilesAndFolders() throws Exception
    {
        // One entry per desk, each with leftNav.screenIndex and its screenApps.
        JSONArray tiles = JSON.parseArray(result("zhangsan", T, "getMetroApp", "pageId", "classic"));
        assertEquals("desk-classic-1", tiles.getJSONObject(0).getJSONObject("leftNav").getString("screenIndex"));
        JSONArray screen = tiles.getJSONObject(0).getJSONArray("screenApps");
        String wait = screen.getJSONObject(0).getString("id");
        String msg = screen.getJSONObject(1).getString("id");
        // uninstall and install report fixed info messages; install-app places the app on
        // desk-classic-2.
        assertEquals("{\"info\":\"卸载模块成功\"}", metro("uninstall-app", wait, "0", null));
        assertEquals("{\"info\":\"安装模块成功\"}", metro("install-app", wait, "0", "desk-classic-2"));
        assertEquals("[\"待办事宜\"]", names(metroScreen(1)));
        // Moved back to the first desk; update-app-index then sets its index to 5, which is read
        // back on that screen's second entry.
        metro("screen-to-screen", wait, "0", "desk-classic-1");
        metro("update-app-index", wait, "5", null);
        assertEquals(5, metroScreen(0).getJSONObject(1).getIntValue("index"));

        // creatFolder built from the msg app returns the folder id. The folder then holds msg, and
        // after addAppToFolder holds wait too, in that order.
        String folder = json("zhangsan", T, "creatFolder", "appId", msg).getString("id");
        result("zhangsan", T, "updateFolderName", "folderId", folder, "name", "常用");
        result("zhangsan", T, "addAppToFolder", "folderId", folder, "appId", wait);
        assertEquals("[\"我的消息\",\"待办事宜\"]", names(folder("zhangsan", folder).getJSONArray("apps")));
        assertEquals("常用", folder("zhangsan", folder).getString("name"));
        // Removing the folder puts its apps back on the first desk in the folder's order.
        result("zhangsan", T, "reomveFolder", "folderId", folder);
        assertNull(folder("zhangsan", folder));
        assertEquals("[\"我的消息\",\"待办事宜\"]", names(desks("zhangsan").getJSONObject(0).getJSONArray("apps")));
    }

    private JSONArray desks(String user) throws Exception
    {
        return JSON.parseArray(result(user, T, "getImacApps", "pageId", "classic"));
    }

    /**
     * Returns the id of the first app with that name, or null when none matches.
     */
    private static String id(JSONArray apps, String name)
    {
        for (Object app : apps) {
            if (name.equals(((JSONObject) app).getString("name"))) {
                return ((JSONObject) app).getString("id");
            }
        }
        return null;
    }

    /**
     * Looks only at the first desk and returns null when the id is not there; the assertNull after
     * reomveFolder relies on that.
     */
    private JSONObject folder(String user, String folderGuid) throws Exception
    {
        for (Object app : desks(user).getJSONObject(0).getJSONArray("apps")) {
            if (folderGuid.equals(((JSONObject) app).getString("id"))) {
                return (JSONObject) app;
            }
        }
        return null;
    }

    /**
     * Sends one updateMetroApp query as zhangsan; a null screen is sent as an empty screenIndex.
     */
    private String metro(String query, String id, String index, String screen) throws Exception
    {
        return result("zhangsan", T, "updateMetroApp", "query", query, "id", id, "index", index, "screenIndex",
                screen == null ? "" : screen);
    }

    private JSONArray metroScreen(int desk) throws Exception
    {
        return JSON.parseArray(result("zhangsan", T, "getMetroApp", "pageId", "classic")).getJSONObject(desk)
                .getJSONArray("screenApps");
    }
}
