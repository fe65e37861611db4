/*
 * Declares per-user shortcut menu storage; its two constants are the menu types, and
 * addFramePersonalMenu fills in type 1 when none is set. Deleting by related guid removes the
 * matching rows of every user.
 */
package com.quaralia.frame.service.ui.uiset.quickmenu.personalmenu.api;

import com.quaralia.frame.service.ui.uiset.quickmenu.personalmenu.entity.FramePersonalMenu;

import java.util.List;

/**
 * 个人常用菜单（frame_personalmenu）；MenuType 1 模块，2 快捷链接，0 桌面模块，3 选中的常用桌面应用
 */
public interface IPersonalMenuService
{
    Integer PERSONALMENU_TYPE_MODULE = 1;

    Integer PERSONALMENU_TYPE_QUICKLINK = 2;

    List<FramePersonalMenu> getFramePersonalMenuByUserGuid(String userGuid);

    void addFramePersonalMenu(FramePersonalMenu m);

    void updateFramePersonalMenu(FramePersonalMenu m);

    void deleteFramePersonalMenu(String userGuid);

    void deleteFramePersonalMenuByRelatedGuid(String relatedGuid);
}
