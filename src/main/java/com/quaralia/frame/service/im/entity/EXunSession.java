/*
 * Maps one row of exun_session, keyed by sessionid. The session service writes type as 'friend'
 * for one-to-one sessions and 'group' for group chats. The launch fields record who created the
 * session and when, and the history list is sorted by launchdate.
 */
package com.quaralia.frame.service.im.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.util.Date;

/**
 * 会话（friend 单聊 / group 群聊）
 */
@Entity(table = "exun_session", id = {"sessionid"})
public class EXunSession extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getSessionid()
    {
        return getStr("sessionid");
    }

    public void setSessionid(String sessionid)
    {
        set("sessionid", sessionid);
    }

    // Empty for one-to-one sessions; for groups it holds the group name, which renaming changes.
    public String getSessionname()
    {
        return getStr("sessionname");
    }

    public void setSessionname(String sessionname)
    {
        set("sessionname", sessionname);
    }

    // The one-to-one lookup filters on 'friend', so a pair of users can also share group sessions
    // without being matched.
    public String getType()
    {
        return getStr("type");
    }

    public void setType(String type)
    {
        set("type", type);
    }

    public Date getLaunchdate()
    {
        return getDate("launchdate");
    }

    public void setLaunchdate(Date launchdate)
    {
        set("launchdate", launchdate);
    }

    public String getLaunchuserguid()
    {
        return getStr("launchuserguid");
    }

    public void setLaunchuserguid(String launchuserguid)
    {
        set("launchuserguid", launchuserguid);
    }

    public String getLaunchdisplayname()
    {
        return getStr("launchdisplayname");
    }

    public void setLaunchdisplayname(String launchdisplayname)
    {
        set("launchdisplayname", launchdisplayname);
    }
}
