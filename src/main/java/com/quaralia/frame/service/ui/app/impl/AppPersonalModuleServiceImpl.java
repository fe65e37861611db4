/*
 * Keeps each user's application desktop for an interface in app_personalmodule and reads it back
 * through view_app_mymodule, with all SQL going through the CommonDao singleton.
 * initAllAppOfMyself seeds rows for modules the user lacks, listAppOfMyself reads them with an
 * optional right filter, and updateAppPos, moveToScreen and updateAppStausOfMyself rewrite desk,
 * position and install state.
 */
package com.quaralia.frame.service.ui.app.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.frame.service.ui.app.api.IAppPersonalModuleService;
import com.quaralia.frame.service.ui.app.entity.AppPersonalModule;
import com.quaralia.frame.service.ui.app.entity.ViewAppMyModule;
import com.quaralia.frame.service.ui.impl.FrameRightUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.stereotype.Service;

/**
 * 个人应用桌面服务
 */
@Service
public class AppPersonalModuleServiceImpl implements IAppPersonalModuleService
{
    private CommonDao dao()
    {
        return CommonDao.getInstance();
    }

    @Override
    public void initAllAppOfMyself(String uiGuid, String userGuid)
    {
        // Desks are sorted by ordernumber so the lowest-ordered desk comes first.
        String deskGuid = dao().queryString("select rowguid from frame_desk where uiguid = ? order by ordernumber",
                uiGuid);
        // Coalescing to -1 makes the first pre-increment give 0 when the user has no rows; an
        // existing maximum of 4 numbers new rows 5, 6 and so on.
        int order = dao().queryInt("select coalesce(max(ordernumber), -1) from app_personalmodule where uiguid = ?"
                + " and userguid = ?", uiGuid, userGuid);
        // Selects only modules with no row yet for this interface and user, in app_module's own
        // order, so a repeat call adds nothing once every module is present.
        List<String> missing = dao().findList("select moduleguid from app_module where moduleguid not in"
                + " (select moduleguid from app_personalmodule where uiguid = ? and userguid = ?) order by ordernumber",
                String.class, uiGuid, userGuid);
        for (String moduleGuid : missing) {
            AppPersonalModule m = new AppPersonalModule();
            m.setRowGuid(UUID.randomUUID().toString());
            m.setUiGuid(uiGuid);
            m.setUserGuid(userGuid);
            m.setModuleGuid(moduleGuid);
            m.setMyDeskGuid(deskGuid);
            m.setOrderNumber(++order);
            m.setIsUninstall(0);
            dao().insert(m);
        }
    }

    @Override
    public List<ViewAppMyModule> listAppOfMyself(String uiGuid, String userGuid, String userRoles, String ouGuid,
            int uninstalled, boolean flag)
    {
        // coalesce counts a null isuninstall as 0, so rows never marked show up as installed.
        List<ViewAppMyModule> list = dao().findList("select * from view_app_mymodule where uiguid = ? and userguid = ?"
                + " and coalesce(isuninstall, 0) = ? order by ordernumber", ViewAppMyModule.class, uiGuid, userGuid,
                uninstalled);
        if (!flag) {
            return list;
        }
        // The role string is split by FrameRightUtil.roles; a row stays only when isOpenOrGranted
        // accepts its module for this user and unit. With flag false this check is skipped.
        List<String> roles = FrameRightUtil.roles(userRoles);
        List<ViewAppMyModule> result = new ArrayList<>();
        for (ViewAppMyModule m : list) {
            if (FrameRightUtil.isOpenOrGranted(m.getModuleGuid(), userGuid, ouGuid, null, roles)) {
                result.add(m);
            }
        }
        return result;
    }

    @Override
    public void updateAppPos(String deskGuid, List<String> sortedRowGuids)
    {
        if (sortedRowGuids == null) {
            return;
        }
        // Positions are the 0-based list index: ["a", "b"] moves both to deskGuid with a at 0 and
        // b at 1; unlisted rows keep their numbers, and an empty list changes nothing.
        for (int i = 0; i < sortedRowGuids.size(); i++) {
            dao().execute("update app_personalmodule set mydeskguid = ?, ordernumber = ? where rowguid = ?", deskGuid, i,
                    sortedRowGuids.get(i));
        }
    }

    @Override
    public void moveToScreen(String rowGuid, String deskGuid, String prevRowGuid)
    {
        AppPersonalModule prev = getAppPersonalModule(prevRowGuid);
        // The slot is one past the previous row, so prev at 3 gives 4; with no previous row, or
        // one without a number, it is 0.
        int order = prev == null || prev.getOrderNumber() == null ? 0 : prev.getOrderNumber() + 1;
        AppPersonalModule moved = getAppPersonalModule(rowGuid);
        if (moved != null) {
            // The shift runs before the final update and skips the moved row, so the owner's rows
            // at 4 and 5 on that desk become 5 and 6 and slot 4 is free. If the moved row is not
            // found the shift is skipped, since its owner is unknown.
            dao().execute("update app_personalmodule set ordernumber = ordernumber + 1 where mydeskguid = ?"
                    + " and userguid = ? and ordernumber >= ? and rowguid <> ?", deskGuid, moved.getUserGuid(), order,
                    rowGuid);
        }
        dao().execute("update app_personalmodule set mydeskguid = ?, ordernumber = ? where rowguid = ?", deskGuid, order,
                rowGuid);
    }

    @Override
    public AppPersonalModule getAppPersonalModule(String rowGuid)
    {
        // The null guard lets moveToScreen pass a null prevRowGuid without a lookup.
        return rowGuid == null ? null : dao().find(AppPersonalModule.class, rowGuid);
    }

    @Override
    public ViewAppMyModule getViewAppMyModule(String rowGuid)
    {
        return dao().find(ViewAppMyModule.class, rowGuid);
    }

    @Override
    public void updateAppStausOfMyself(String rowGuid, String deskGuid, Integer orderNumber, boolean uninstall)
    {
        // A missing row is ignored; a null deskGuid or orderNumber leaves that column unchanged,
        // but the uninstall flag is written on every call.
        AppPersonalModule m = getAppPersonalModule(rowGuid);
        if (m == null) {
            return;
        }
        if (deskGuid != null) {
            m.setMyDeskGuid(deskGuid);
        }
        if (orderNumber != null) {
            m.setOrderNumber(orderNumber);
        }
        m.setIsUninstall(uninstall ? 1 : 0);
        dao().update(m);
    }
}
