/*
 * Lists an interface's desks from frame_desk in ordernumber order with one query through the
 * CommonDao singleton.
 */
package com.quaralia.frame.service.ui.desk.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.frame.service.ui.desk.api.IFrameDeskService;
import com.quaralia.frame.service.ui.desk.entity.FrameDesk;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 桌面服务
 */
@Service
public class FrameDeskServiceImpl implements IFrameDeskService
{
    @Override
    public List<FrameDesk> listAllDeskOfUI(String uiGuid)
    {
        return CommonDao.getInstance().findList("select * from frame_desk where uiguid = ? order by ordernumber",
                FrameDesk.class, uiGuid);
    }
}
