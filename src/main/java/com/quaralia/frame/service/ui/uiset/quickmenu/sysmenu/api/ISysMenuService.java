/*
 * Declares the shared default shortcut menu list; its type constants have the same values, 1 and
 * 2, as those of IPersonalMenuService.
 */
package com.quaralia.frame.service.ui.uiset.quickmenu.sysmenu.api;

import com.quaralia.frame.service.ui.uiset.quickmenu.sysmenu.entity.FrameSysMenu;

import java.util.List;

/**
 * 系统默认常用菜单（用户没有个人设置时使用）
 */
public interface ISysMenuService
{
    Integer SYSMENU_TYPE_MODULE = 1;

    Integer SYSMENU_TYPE_QUICKLINK = 2;

    List<FrameSysMenu> getFrameSysMenuAll(int first, int pageSize);
}
