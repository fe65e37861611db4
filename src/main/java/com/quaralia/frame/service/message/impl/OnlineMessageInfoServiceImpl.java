/*
 * Reads and changes a user's popup reminders in messages_onlinemessageinfo through CommonDao. A
 * row counts as unread while its readtime column is null. Counting and paging each come in an
 * unread-only form and an all-rows form that differ only in that filter. Both paging methods pass
 * sendtime and desc as the sort field and order. Writing a readtime moves a reminder out of the
 * unread count and the unread page.
 */
package com.quaralia.frame.service.message.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.frame.service.message.api.IOnlineMessageInfoService;
import com.quaralia.frame.service.message.entity.OnlineMessageInfo;

import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 系统弹出提醒服务
 */
@Service
public class OnlineMessageInfoServiceImpl implements IOnlineMessageInfoService
{
    /**
     * Looks the dao up from CommonDao.getInstance() on every call rather than holding it in a
     * field.
     */
    private CommonDao dao()
    {
        return CommonDao.getInstance();
    }

    @Override
    public int getNoReadMessageCount(String userGuid)
    {
        return dao().queryInt("select count(*) from messages_onlinemessageinfo where userguid = ? and readtime is null",
                userGuid);
    }

    @Override
    public List<OnlineMessageInfo> paginatorMessageNoRead(String userGuid, int first, int pageSize)
    {
        return dao().findPageList("select * from messages_onlinemessageinfo where userguid = ? and readtime is null",
                OnlineMessageInfo.class, first, pageSize, "sendtime", "desc", userGuid);
    }

    @Override
    public int getMessageCount(String userGuid)
    {
        return dao().queryInt("select count(*) from messages_onlinemessageinfo where userguid = ?", userGuid);
    }

    @Override
    public List<OnlineMessageInfo> paginatorMessage(String userGuid, int first, int pageSize)
    {
        return dao().findPageList("select * from messages_onlinemessageinfo where userguid = ?", OnlineMessageInfo.class,
                first, pageSize, "sendtime", "desc", userGuid);
    }

    @Override
    public void deleteNoReadMessage(String userGuid)
    {
        dao().execute("delete from messages_onlinemessageinfo where userguid = ? and readtime is null", userGuid);
    }

    @Override
    public void deleteMessage(String messageGuid)
    {
        dao().deleteByKey(OnlineMessageInfo.class, messageGuid);
    }

    @Override
    public void updateMessageReadTime(String messageGuid, Date readTime)
    {
        // A null readTime makes the row match readtime is null again, so the reminder counts as
        // unread once more.
        dao().execute("update messages_onlinemessageinfo set readtime = ? where messageguid = ?", readTime, messageGuid);
    }
}
