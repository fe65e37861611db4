/*
 * Serves quick links from frame_quicklink through CommonDao: a paged list sorted by ordernumber in
 * ascending order, and a primary-key lookup by linkguid.
 */
package com.quaralia.frame.service.ui.uiset.quickmenu.quicklink.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.frame.service.ui.uiset.quickmenu.quicklink.api.IQuickLinkService;
import com.quaralia.frame.service.ui.uiset.quickmenu.quicklink.entity.FrameQuickLink;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 快捷链接服务
 */
@Service
public class QuickLinkServiceImpl implements IQuickLinkService
{
    @Override
    public List<FrameQuickLink> getFrameQuickLinkAll(int first, int pageSize)
    {
        // Passes first and pageSize to CommonDao.findPageList unchanged, with ordernumber asc as
        // the sort.
        return CommonDao.getInstance().findPageList("select * from frame_quicklink", FrameQuickLink.class, first, pageSize,
                "ordernumber", "asc");
    }

    @Override
    public FrameQuickLink getDetail(String linkGuid)
    {
        return CommonDao.getInstance().find(FrameQuickLink.class, linkGuid);
    }
}
