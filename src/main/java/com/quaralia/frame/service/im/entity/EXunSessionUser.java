/*
 * Maps one membership row of exun_sessionuser, keyed by its own random rowguid rather than by
 * session and user. The session service checks for an existing row before adding a member.
 */
package com.quaralia.frame.service.im.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 会话成员
 */
@Entity(table = "exun_sessionuser", id = {"rowguid"})
public class EXunSessionUser extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getRowguid()
    {
        return getStr("rowguid");
    }

    public void setRowguid(String rowguid)
    {
        set("rowguid", rowguid);
    }

    public String getSessionid()
    {
        return getStr("sessionid");
    }

    public void setSessionid(String sessionid)
    {
        set("sessionid", sessionid);
    }

    public String getUserguid()
    {
        return getStr("userguid");
    }

    public void setUserguid(String userguid)
    {
        set("userguid", userguid);
    }

    public String getDisplayname()
    {
        return getStr("displayname");
    }

    public void setDisplayname(String displayname)
    {
        set("displayname", displayname);
    }

    // Holds 0 while the session shows in the user's history and 1 once the user hides it. The
    // history query treats null as 0, and a new message resets the flag to 0 for every member.
    public Integer getHistorydeleted()
    {
        return getInt("historydeleted");
    }

    public void setHistorydeleted(Integer historydeleted)
    {
        set("historydeleted", historydeleted);
    }
}
