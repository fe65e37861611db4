/*
 * Exercises the web-desktop bean, whose initData cmd branches on the query param, all as zhangsan.
 * initData writes its content directly, so answers are read as raw bodies through init. Apps move
 * between pages, toolbar and screen by module id, and each move is checked by reading screen-apps
 * or toolbar-apps again. With type=webosBackSet the same queries act on the shared layout. The
 * last test writes a temporary background file, fetches it through getSkinBg and deletes it.
 */
package com.quaralia.basic.ui.main.imac;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.ui.main.UiWebTest;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.frame.service.metadata.systemparameters.api.IUserConfigService;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * Web 桌面 imacdataaction：initData 按 query 分派；type=webosBackSet 改公共布局
 */
class IMacDataTest extends UiWebTest
{
    private static final String I = "imacdataaction";

    /**
     * Used to point zhangsan's imacDeskBg setting at the temporary file.
     */
    @Autowired
    private IUserConfigService userConfigService;

    private String init(String... params) throws Exception
    {
        return body("zhangsan", I, "initData", null, params);
    }

    private JSONArray apps(String query) throws Exception
    {
        return JSON.parseArray(init("query", query));
    }

    @Test
    void desktopAppsPlacedUninstalledAndInstalled() throws Exception
    {
        assertEquals("[\"待办事宜\",\"我的消息\",\"委托设置\"]", names(apps("screen-apps")));
        assertEquals("[]", init("query", "toolbar-apps"));
        assertEquals("张三", JSON.parseObject(init("query", "user-info")).getString("name"));
        assertTrue(JSON.parseObject(init("query", "online-user-count")).getIntValue("count") >= 1);

        // After module-00010002 is moved to page 2, it appears last in screen-apps with page "2".
        init("query", "update-app-index", "id", "module-00010002", "page", "2", "index", "0");
        assertEquals("2", apps("screen-apps").getJSONObject(2).getString("page"));
        // screen-to-toolbar makes 委托设置 the only toolbar app; toolbar-to-screen returns it and
        // leaves the toolbar empty again.
        init("query", "screen-to-toolbar", "id", "module-00010003", "page", "1", "index", "0");
        assertEquals("[\"委托设置\"]", names(apps("toolbar-apps")));
        init("query", "toolbar-to-screen", "id", "module-00010003", "page", "1", "index", "5");
        assertEquals("[]", init("query", "toolbar-apps"));

        // After the uninstall the screen keeps two apps. install-app returns the reinstalled app's
        // data, including its name.
        init("query", "uninstall-app", "id", "module-00010001");
        assertEquals("[\"委托设置\",\"我的消息\"]", names(apps("screen-apps")));
        assertEquals("待办事宜", JSON.parseObject(init("query", "install-app", "id", "module-00010001", "page", "1",
                "index", "0")).getString("name"));

        // With webosBackSet, the page change goes into the shared layout. Reading with the same
        // type shows the moved app last, on page 3.
        init("query", "update-app-index", "type", "webosBackSet", "id", "module-00010002", "page", "3", "index", "1");
        JSONArray shared = JSON.parseArray(init("query", "screen-apps", "type", "webosBackSet"));
        assertEquals("3", shared.getJSONObject(shared.size() - 1).getString("page"));
    }

    @Test
    void desktopElementsInstalledMovedResizedRemoved() throws Exception
    {
        assertEquals("[]", init("query", "imac-elements"));
        // Installed at left 10, top 20, then moved and resized. The read-back values are the moved
        // position and the new size, all as strings.
        init("query", "install-elem", "id", "element-waithandle", "page", "1", "left", "10", "top", "20");
        init("query", "update-elem-pos", "id", "element-waithandle", "left", "30", "top", "40");
        init("query", "update-elem-size", "id", "element-waithandle", "width", "300", "height", "200");
        JSONObject element = apps("imac-elements").getJSONObject(0);
        assertEquals("待办事宜 30 40 300 200", element.getString("name") + " " + element.getString("left") + " "
                + element.getString("top") + " " + element.getString("width") + " " + element.getString("height"));
        init("query", "uninstall-elem", "id", "element-waithandle");
        assertEquals("[]", init("query", "imac-elements"));
    }

    @Test
    void backgroundImageAndLayoutNumbers() throws Exception
    {
        // Placed in a temp folder under the deploy path; mkdirs creates the folder if it is
        // missing.
        File bg = new File(ClassPathUtil.getDeployWarPath() + "epointtemp/imac-test-bg.jpg");
        bg.getParentFile().mkdirs();
        // A few arbitrary bytes; only a byte-for-byte match with the served body is checked.
        Files.write(bg.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3 });
        userConfigService.updateUserConfig("user-zhangsan", "imacDeskBg", "epointtemp/imac-test-bg.jpg");
        // A plain GET under the /rest servlet path, with isCommondto set, returns the file's raw
        // bytes.
        byte[] sent = mvc().perform(MockMvcRequestBuilders.get("/rest/" + I + "/getSkinBg").servletPath("/rest")
                .param("isCommondto", "true").session(session("zhangsan"))).andReturn().getResponse().getContentAsByteArray();
        assertArrayEquals(Files.readAllBytes(bg.toPath()), sent);
        Files.delete(bg.toPath());

        // Three numeric settings are joined into one string so a single assertion checks them all.
        assertEquals("6 12 0", result("zhangsan", I, "getImacRows") + " " + result("zhangsan", I, "getMaxDockAppNum") + " "
                + result("zhangsan", I, "getDefaultImacShowIndex"));
        assertEquals("frame/fui/pages/themes/imac/images/epoint-logo.png", result("zhangsan", I, "getLogoSet"));
    }
}
