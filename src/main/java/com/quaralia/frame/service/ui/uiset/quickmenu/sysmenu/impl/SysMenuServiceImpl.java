/*
 * Reads the rows of frame_sysmenu as FrameSysMenu entities through CommonDao, one page per call,
 * sorted by ordernumber ascending.
 */
package com.quaralia.frame.service.ui.uiset.quickmenu.sysmenu.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.frame.service.ui.uiset.quickmenu.sysmenu.api.ISysMenuService;
import com.quaralia.frame.service.ui.uiset.quickmenu.sysmenu.entity.FrameSysMenu;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 系统默认常用菜单服务
 */
@Service
public class SysMenuServiceImpl implements ISysMenuService
{
    @Override
    public List<FrameSysMenu> getFrameSysMenuAll(int first, int pageSize)
    {
        // first and pageSize are passed to findPageList unchanged, and the sort column and
        // direction are fixed here, so callers cannot change the order.
        return CommonDao.getInstance().findPageList("select * from frame_sysmenu", FrameSysMenu.class, first, pageSize,
                "ordernumber", "asc");
    }
}
