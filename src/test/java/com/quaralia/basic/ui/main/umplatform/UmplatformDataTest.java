/*
 * Checks the unified-platform desk bean as zhangsan against the seeded UI umplatform: two desks,
 * 常用 and 办公, with 邮件 and 通知公告 on the first. App ids come from getApps, and each change is checked
 * by reading the desks again. An uninstalled app shows up in getUnerectedApps under its category
 * until it is installed again.
 */
package com.quaralia.basic.ui.main.umplatform;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.ui.main.UiWebTest;

import org.junit.jupiter.api.Test;

/**
 * 统一平台桌面 umplatformdataaction：种子 UI umplatform 的两个桌面与示例应用的模块
 */
class UmplatformDataTest extends UiWebTest
{
    private static final String U = "umplatformdataaction";

    @Test
    void myAppsOrderedMovedUninstalledAndInstalledAgain() throws Exception
    {
        JSONArray desks = desks();
        assertEquals("[\"常用\",\"办公\"]", names(desks));
        JSONArray apps = desks.getJSONObject(0).getJSONArray("apps");
        assertEquals("[\"邮件\",\"通知公告\"]", names(apps));
        String mail = apps.getJSONObject(0).getString("id");
        String notice = apps.getJSONObject(1).getString("id");
        // sort gives the full new app order for desk-umplatform-1.
        result("zhangsan", U, "updateAppPos", "screenId", "desk-umplatform-1", "sort", "[\"" + notice + "\",\"" + mail + "\"]");
        assertEquals("[\"通知公告\",\"邮件\"]", names(desks().getJSONObject(0).getJSONArray("apps")));
        // prevAppId is empty because desk-umplatform-2 has no apps before this move.
        result("zhangsan", U, "moveToScreen", "appId", mail, "screenId", "desk-umplatform-2", "prevAppId", "");
        assertEquals("[\"邮件\"]", names(desks().getJSONObject(1).getJSONArray("apps")));

        assertEquals("success", json("zhangsan", U, "uninstallApp", "appId", notice).getString("status"));
        assertEquals("[]", desks().getJSONObject(0).getString("apps"));
        // Uninstalled apps are grouped by category: one group, 办公类, holding just 通知公告.
        JSONObject uninstalled = JSON.parseArray(result("zhangsan", U, "getUnerectedApps")).getJSONObject(0);
        assertEquals("办公类[\"通知公告\"]", uninstalled.getString("name") + names(uninstalled.getJSONArray("apps")));
        // With prevAppId set to the mail app, the reinstalled notice ends up ahead of it on desk
        // 2, and the uninstalled list is empty again.
        JSONObject installed = json("zhangsan", U, "installApp", "appId", notice, "screenId", "desk-umplatform-2",
                "prevAppId", mail);
        assertEquals("blank", installed.getString("openType"));
        assertEquals("[\"通知公告\",\"邮件\"]", names(desks().getJSONObject(1).getJSONArray("apps")));
        assertEquals("[]", result("zhangsan", U, "getUnerectedApps"));
    }

    @Test
    void deskBackground() throws Exception
    {
        // admin starts with no backgrounds; getBgUrl's answer is compared as a literal string with
        // a space after the colon.
        assertEquals("[]", result("admin", U, "getAllBgUrl"));
        result("admin", U, "setBgUrl", "bg", "skinbg/2.jpg");
        assertEquals("{\"bg\": \"skinbg/2.jpg\"}", result("admin", U, "getBgUrl"));
    }

    private JSONArray desks() throws Exception
    {
        return JSON.parseArray(result("zhangsan", U, "getApps", "themeId", "umplatform"));
    }
}
