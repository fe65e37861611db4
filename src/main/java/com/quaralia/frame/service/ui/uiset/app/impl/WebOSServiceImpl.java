/*
 * Serves the web desktop's data as JSON strings built with fastjson. syncAppAndElement reconciles
 * webos_personalapp with the modules a user may open, seeding new rows from admin positions in
 * webos_appposition, and prunes rows whose module or portal element no longer exists. The default
 * and personal listings join rows to frame_module and split them by the showintoolbar flag.
 * Installs write through PersonalAppServiceImpl.save or a delete-then-insert, then read the row
 * back so the returned JSON reflects what was stored.
 */
package com.quaralia.frame.service.ui.uiset.app.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.grammar.Record;
import com.quaralia.frame.service.ui.impl.FrameRightUtil;
import com.quaralia.frame.service.ui.uiset.app.api.IWebOSService;
import com.quaralia.frame.service.ui.uiset.module.api.IModuleServiceInternal;
import com.quaralia.frame.service.ui.uiset.module.entity.FrameModule;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * "imac" Web 桌面：应用是有地址的模块（按模块权限），元素是门户元素
 */
@Service
public class WebOSServiceImpl implements IWebOSService
{
    /**
     * Module columns needed by app(); every query feeding app() selects these with the position
     * columns.
     */
    private static final String APP_COLUMNS = "m.moduleguid, m.modulename, m.moduleurl, m.bigiconaddress, m.isblank";

    /**
     * Supplies the per-module permission check used during sync.
     */
    @Autowired
    private IModuleServiceInternal moduleService;

    private CommonDao dao()
    {
        return CommonDao.getInstance();
    }

    @Override
    public void syncAppAndElement(String userGuid, String userRoles, String ouGuid, String p4, String theme)
    {
        // Only modules with a non-empty URL count as apps, ordered by modulecode.
        List<String> roles = FrameRightUtil.roles(userRoles);
        List<FrameModule> apps = dao().findList("select * from frame_module where moduleurl is not null and moduleurl <> ''"
                + " order by modulecode", FrameModule.class);
        // The count includes uninstalled rows; it seeds showindex for new apps lacking an admin
        // position, so with 3 existing rows two such apps get "3" and "4" on page "1".
        int index = dao().queryInt("select count(*) from webos_personalapp where userguid = ? and theme = ?", userGuid,
                theme);
        for (FrameModule app : apps) {
            boolean visible = moduleService.checkModuleHasRight(false, false, null, ouGuid, userGuid, roles,
                    app.getModuleGuid());
            // A module the user may not open loses its row, including an uninstalled marker row.
            if (!visible) {
                dao().execute("delete from webos_personalapp where appguid = ? and userguid = ? and theme = ?",
                        app.getModuleGuid(), userGuid, theme);
                continue;
            }
            // Any existing row, even one marked UNINSTALLED, blocks re-adding, so a removed app
            // stays removed across syncs.
            if (dao().queryInt("select count(*) from webos_personalapp where appguid = ? and userguid = ? and theme = ?",
                    app.getModuleGuid(), userGuid, theme) == 0) {
                Record pos = dao().find("select * from webos_appposition where appguid = ? and theme = ?", Record.class,
                        app.getModuleGuid(), theme);
                // Without an admin position the defaults are page "1", the next showindex and not
                // in the toolbar.
                PersonalAppServiceImpl.save(app.getModuleGuid(), pos == null ? "1" : pos.getStr("pageindex"),
                        pos == null ? String.valueOf(index++) : pos.getStr("showindex"),
                        pos == null ? "0" : pos.getStr("showintoolbar"), theme, userGuid);
            }
        }
        // Rows for deleted modules are dropped; rows for modules that merely lost their URL are
        // left alone by the loop above.
        dao().execute("delete from webos_personalapp where userguid = ? and theme = ? and appguid not in"
                + " (select moduleguid from frame_module)", userGuid, theme);
        // Elements whose portal element no longer exists are removed from the user's desktop.
        dao().execute("delete from webos_personalelement where userguid = ? and theme = ? and eleguid not in"
                + " (select rowguid from frame_portalelement)", userGuid, theme);
    }

    private static JSONObject app(Record r)
    {
        // A LinkedHashMap keeps keys in insertion order in the JSON text.
        JSONObject o = new JSONObject(new LinkedHashMap<>());
        o.put("id", r.getStr("moduleguid"));
        o.put("name", r.getStr("modulename"));
        // Only the part before the first ';' is used, and a null URL becomes "", e.g.
        // "a.html;b.html" gives "a.html".
        o.put("url", r.getStr("moduleurl") == null ? "" : r.getStr("moduleurl").split(";")[0]);
        o.put("icon", r.getStr("bigiconaddress"));
        // Only isblank equal to 1 gives "blank"; 0, null or other values give "dialog".
        o.put("openType", Integer.valueOf(1).equals(r.getInt("isblank")) ? "blank" : "dialog");
        o.put("page", r.getStr("pageindex"));
        o.put("index", r.getStr("showindex"));
        o.put("toolbar", r.getStr("showintoolbar"));
        return o;
    }

    private static String toJson(List<Record> rows)
    {
        JSONArray array = new JSONArray();
        for (Record r : rows) {
            array.add(app(r));
        }
        return array.toJSONString();
    }

    /**
     * A left join keeps modules without an admin position; coalesce treats a missing showintoolbar
     * as '0', so those appear in the desktop list, not the toolbar list.
     */
    private String defaults(String theme, boolean toolbar)
    {
        return toJson(dao().findList("select " + APP_COLUMNS + ", p.pageindex, p.showindex, p.showintoolbar"
                + " from frame_module m left join webos_appposition p on p.appguid = m.moduleguid and p.theme = ?"
                + " where m.moduleurl is not null and m.moduleurl <> '' and coalesce(p.showintoolbar, '0') "
                + (toolbar ? "=" : "<>") + " '1' order by p.pageindex, p.showindex, m.modulecode", Record.class, theme));
    }

    /**
     * The inner join drops rows whose module is gone, and rows marked UNINSTALLED are excluded, so
     * only installed apps are listed.
     */
    private String personal(String userGuid, String theme, boolean toolbar)
    {
        return toJson(dao().findList("select " + APP_COLUMNS + ", p.pageindex, p.showindex, p.showintoolbar"
                + " from webos_personalapp p join frame_module m on m.moduleguid = p.appguid where p.userguid = ?"
                + " and p.theme = ? and p.pageindex <> ? and coalesce(p.showintoolbar, '0') " + (toolbar ? "=" : "<>")
                + " '1' order by p.pageindex, p.showindex", Record.class, userGuid, theme,
                PersonalAppServiceImpl.UNINSTALLED));
    }

    @Override
    public String getAppInfoOfJson(String theme)
    {
        return defaults(theme, false);
    }

    @Override
    public String getUserAppInfoOfJson(String userGuid, String theme)
    {
        return personal(userGuid, theme, false);
    }

    @Override
    public String getToolbarAppInfoOfJson(String theme)
    {
        return defaults(theme, true);
    }

    @Override
    public String getUserToolbarAppInfoOfJson(String userGuid, String theme)
    {
        return personal(userGuid, theme, true);
    }

    @Override
    public String installApp(String appGuid, String pageIndex, String showIndex, String showInToolbar, String theme,
            String userGuid)
    {
        // save updates or inserts the row, so reinstalling an uninstalled app overwrites its -1
        // pageindex.
        PersonalAppServiceImpl.save(appGuid, pageIndex, showIndex, showInToolbar, theme, userGuid);
        Record row = dao().find("select " + APP_COLUMNS + ", p.pageindex, p.showindex, p.showintoolbar"
                + " from webos_personalapp p join frame_module m on m.moduleguid = p.appguid where p.appguid = ?"
                + " and p.userguid = ? and p.theme = ?", Record.class, appGuid, userGuid, theme);
        // An empty string is returned when the module row is missing, since the join then finds
        // nothing.
        return row == null ? "" : app(row).toJSONString();
    }

    private static JSONObject element(Record r)
    {
        JSONObject o = new JSONObject(new LinkedHashMap<>());
        o.put("id", r.getStr("eleguid"));
        o.put("name", r.getStr("elementname"));
        o.put("url", r.getStr("elementurl"));
        o.put("page", r.getStr("pageindex"));
        o.put("left", r.getStr("posleft"));
        o.put("top", r.getStr("postop"));
        o.put("width", r.getStr("width"));
        o.put("height", r.getStr("height"));
        return o;
    }

    /**
     * userGuid and theme are bound first, so any extra condition appended by callers must bind its
     * values after them.
     */
    private static final String ELEMENT_SQL = "select p.*, e.elementname, e.elementurl from webos_personalelement p"
            + " join frame_portalelement e on e.rowguid = p.eleguid where p.userguid = ? and p.theme = ?";

    @Override
    public String getUserEleInfoOfJson(String userGuid, String theme)
    {
        JSONArray array = new JSONArray();
        for (Record r : dao().findList(ELEMENT_SQL + " order by p.pageindex", Record.class, userGuid, theme)) {
            array.add(element(r));
        }
        return array.toJSONString();
    }

    @Override
    public String installEle(String eleGuid, String pageIndex, String left, String top, String width, String height,
            String userGuid, String theme)
    {
        // Deleting first leaves exactly one row per element, user and theme, with a new rowguid on
        // each install.
        dao().execute("delete from webos_personalelement where eleguid = ? and userguid = ? and theme = ?", eleGuid,
                userGuid, theme);
        dao().execute("insert into webos_personalelement (rowguid, eleguid, userguid, theme, pageindex, posleft, postop,"
                + " width, height) values (?, ?, ?, ?, ?, ?, ?, ?, ?)", UUID.randomUUID().toString(), eleGuid, userGuid,
                theme, pageIndex, left, top, width, height);
        // An empty string is returned when the portal element row is missing, since the join then
        // finds nothing.
        Record row = dao().find(ELEMENT_SQL + " and p.eleguid = ?", Record.class, userGuid, theme, eleGuid);
        return row == null ? "" : element(row).toJSONString();
    }

    @Override
    public int getImacRows()
    {
        // Fixed values rather than settings read from the database.
        return 6;
    }

    @Override
    public int getImacMaxDockAppNum()
    {
        return 12;
    }

    @Override
    public int getDefaultImacShowIndex()
    {
        return 0;
    }
}
