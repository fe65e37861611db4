/*
 * Declares lookups of home-page UI configurations by page id or row guid, including the first one
 * or the list a user may use given the user guid, role string and org unit. It also declares how
 * logo and preview image paths are resolved and how a UI's modules are listed.
 */
package com.quaralia.frame.service.ui.api;

import com.quaralia.frame.service.ui.entity.FrameUi;
import com.quaralia.frame.service.ui.entity.FrameUiModule;

import java.util.Date;
import java.util.List;

/**
 * 首页界面配置、其使用权限及图片地址；userRoles 为 "r1;r2;" 形式的角色串
 */
public interface IFrameUiService
{
    FrameUi getFirstFrameUiHasRight(String userGuid, String userRoles, String ouGuid);

    String getThemeUrlByPageId(String pageId);

    FrameUi getFrameUiByPageId(String pageId, boolean flag);

    FrameUi getFrameUi(String rowGuid);

    String getUiGuidByPageId(String pageId);

    List<FrameUi> listUiHasRight(String userGuid, String userRoles, String baseOuGuid, int flag);

    /** flag 为 true 时把图片写到 Web 目录下（不存在或已过期时） */
    String getUiLogoPath(String uiRowGuid, String logoContentType, boolean flag, Date logoUpdateTime);

    String getUiPreviewPath(String uiRowGuid, String previewContentType, boolean flag, Date previewUpdateTime);

    List<FrameUiModule> listUIMOduleByUIGuid(String uiGuid);
}
