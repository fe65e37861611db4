/*
 * Declares the ordered lookup of an interface's desks.
 */
package com.quaralia.frame.service.ui.desk.api;

import com.quaralia.frame.service.ui.desk.entity.FrameDesk;

import java.util.List;

/**
 * 界面的桌面（屏）
 */
public interface IFrameDeskService
{
    List<FrameDesk> listAllDeskOfUI(String uiGuid);
}
