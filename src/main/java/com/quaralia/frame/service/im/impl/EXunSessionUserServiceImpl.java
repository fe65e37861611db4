/*
 * Provides membership reads and group exit. The member query is delegated to the session service,
 * so both methods return rows in the same rowguid order.
 */
package com.quaralia.frame.service.im.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.frame.service.im.api.IEXunSessionUserService;
import com.quaralia.frame.service.im.entity.EXunSessionUser;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 即时通讯会话成员服务
 */
@Service
public class EXunSessionUserServiceImpl implements IEXunSessionUserService
{
    @Override
    public List<EXunSessionUser> getUserBySessionID(String sessionid)
    {
        return EXunSessionServiceImpl.members(sessionid);
    }

    @Override
    public List<EXunSessionUser> quitGroup(String sessionid, String userGuid, String displayName)
    {
        // Deletes the row outright instead of flagging it, so later sends skip this user. The
        // remaining members are then returned.
        CommonDao.getInstance().execute("delete from exun_sessionuser where sessionid = ? and userguid = ?",
                sessionid, userGuid);
        return EXunSessionServiceImpl.members(sessionid);
    }
}
