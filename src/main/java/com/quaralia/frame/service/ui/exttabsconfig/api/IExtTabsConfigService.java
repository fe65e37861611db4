/*
 * Declares the lookup of extension tabs by their type code.
 */
package com.quaralia.frame.service.ui.exttabsconfig.api;

import com.quaralia.frame.service.ui.exttabsconfig.entity.FrameExtTabsConfig;

import java.util.List;

/**
 * 扩展页签：type 1 顶部栏，0 个人信息页
 */
public interface IExtTabsConfigService
{
    List<FrameExtTabsConfig> listTabsConfigByType(int type);
}
