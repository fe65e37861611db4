/*
 * Declares reads of the shared quick link list, paged in ordernumber order, and a read of a single
 * link by linkguid.
 */
package com.quaralia.frame.service.ui.uiset.quickmenu.quicklink.api;

import com.quaralia.frame.service.ui.uiset.quickmenu.quicklink.entity.FrameQuickLink;

import java.util.List;

/**
 * 快捷链接
 */
public interface IQuickLinkService
{
    /** pageSize 小于等于 0 为全部 */
    List<FrameQuickLink> getFrameQuickLinkAll(int first, int pageSize);

    FrameQuickLink getDetail(String linkGuid);
}
