/*
 * Reads home-page UI configuration from frame_ui and frame_ui_module through the shared CommonDao
 * instance and filters UIs by the user's grants. Both listing entry points go through the private
 * listUiHasRight, which loads every UI ordered by ordernumber then pageid and keeps those that
 * FrameRightUtil reports as open or granted; getFirstFrameUiHasRight takes the head of that list.
 * The logo and preview methods pass fixed table and column names to FrameRightUtil.imagePath.
 */
package com.quaralia.frame.service.ui.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.frame.service.ui.api.IFrameUiService;
import com.quaralia.frame.service.ui.entity.FrameUi;
import com.quaralia.frame.service.ui.entity.FrameUiModule;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 首页界面配置服务；界面没有授权时对所有人开放
 */
@Service
public class FrameUiServiceImpl implements IFrameUiService
{
    /**
     * Fetched on every call rather than kept in a field.
     */
    private CommonDao dao()
    {
        return CommonDao.getInstance();
    }

    @Override
    public FrameUi getFirstFrameUiHasRight(String userGuid, String userRoles, String ouGuid)
    {
        // Only ouGuid is supplied, not a base OU; the query's ordering decides which visible UI
        // counts as first, and null is returned when none is visible.
        List<FrameUi> list = listUiHasRight(userGuid, userRoles, null, ouGuid);
        return list.isEmpty() ? null : list.get(0);
    }

    private List<FrameUi> listUiHasRight(String userGuid, String userRoles, String baseOuGuid, String ouGuid)
    {
        List<String> roles = FrameRightUtil.roles(userRoles);
        List<FrameUi> result = new ArrayList<>();
        // Each UI row costs one or two count queries for its grant check.
        for (FrameUi ui : dao().findList("select * from frame_ui order by ordernumber, pageid", FrameUi.class)) {
            if (FrameRightUtil.isOpenOrGranted(ui.getRowGuid(), userGuid, ouGuid, baseOuGuid, roles)) {
                result.add(ui);
            }
        }
        return result;
    }

    @Override
    public String getThemeUrlByPageId(String pageId)
    {
        return dao().queryString("select themeurl from frame_ui where pageid = ?", pageId);
    }

    @Override
    public FrameUi getFrameUiByPageId(String pageId, boolean flag)
    {
        return dao().find("select * from frame_ui where pageid = ?", FrameUi.class, pageId);
    }

    @Override
    public FrameUi getFrameUi(String rowGuid)
    {
        return dao().find(FrameUi.class, rowGuid);
    }

    @Override
    public String getUiGuidByPageId(String pageId)
    {
        return dao().queryString("select rowguid from frame_ui where pageid = ?", pageId);
    }

    @Override
    public List<FrameUi> listUiHasRight(String userGuid, String userRoles, String baseOuGuid, int flag)
    {
        // ouGuid is passed as null, so only the base OU, user, role and 'All' grants can match.
        return listUiHasRight(userGuid, userRoles, baseOuGuid, null);
    }

    @Override
    public String getUiLogoPath(String uiRowGuid, String logoContentType, boolean flag, Date logoUpdateTime)
    {
        // The written file is named <rowguid>_logoimage.<ext> under epointtemp/frameui.
        return FrameRightUtil.imagePath("frame_ui", "rowguid", "logoimage", uiRowGuid, logoContentType, flag,
                logoUpdateTime);
    }

    @Override
    public String getUiPreviewPath(String uiRowGuid, String previewContentType, boolean flag, Date previewUpdateTime)
    {
        return FrameRightUtil.imagePath("frame_ui", "rowguid", "previewimage", uiRowGuid, previewContentType, flag,
                previewUpdateTime);
    }

    @Override
    public List<FrameUiModule> listUIMOduleByUIGuid(String uiGuid)
    {
        // Modules for one UI, ordered by modulecode.
        return dao().findList("select * from frame_ui_module where uiguid = ? order by modulecode", FrameUiModule.class,
                uiGuid);
    }
}
