/*
 * Returns the extension tabs of one type, sorted by ordernumber, with a single query through the
 * CommonDao singleton.
 */
package com.quaralia.frame.service.ui.exttabsconfig.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.frame.service.ui.exttabsconfig.api.IExtTabsConfigService;
import com.quaralia.frame.service.ui.exttabsconfig.entity.FrameExtTabsConfig;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 扩展页签服务
 */
@Service
public class ExtTabsConfigServiceImpl implements IExtTabsConfigService
{
    @Override
    public List<FrameExtTabsConfig> listTabsConfigByType(int type)
    {
        return CommonDao.getInstance().findList("select * from frame_exttabsconfig where type = ? order by ordernumber",
                FrameExtTabsConfig.class, type);
    }
}
