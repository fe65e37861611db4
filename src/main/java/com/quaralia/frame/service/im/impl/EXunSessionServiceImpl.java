/*
 * Manages sessions and their member rows through CommonDao. createGroup adds the creator first and
 * then reuses editGroup for the invitees. sendMessage writes one copy to every member except the
 * sender, taking the member list from members. Hiding from history is a flag on the member row,
 * cleared when the user reopens a one-to-one session or anyone sends into it.
 */
package com.quaralia.frame.service.im.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.frame.service.im.api.IEXunSessionService;
import com.quaralia.frame.service.im.entity.EXunMessage;
import com.quaralia.frame.service.im.entity.EXunSession;
import com.quaralia.frame.service.im.entity.EXunSessionUser;
import com.quaralia.frame.service.organ.user.api.IUserService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.stereotype.Service;

/**
 * 即时通讯会话服务
 */
@Service
public class EXunSessionServiceImpl implements IEXunSessionService
{
    @Override
    public EXunSession createSession(String openUserGuid, String displayName, String userGuid)
    {
        // Null or empty ids on either side give null without touching the database.
        if (openUserGuid == null || openUserGuid.isEmpty() || userGuid == null || userGuid.isEmpty()) {
            return null;
        }
        // Finds an existing 'friend' session that holds both users; the parameters bind the
        // current user first, then the other user.
        EXunSession session = CommonDao.getInstance().find("select * from exun_session s where s.type = 'friend'"
                + " and exists (select 1 from exun_sessionuser u where u.sessionid = s.sessionid and u.userguid = ?)"
                + " and exists (select 1 from exun_sessionuser u where u.sessionid = s.sessionid and u.userguid = ?)",
                EXunSession.class, userGuid, openUserGuid);
        if (session != null) {
            // Reopening unhides the session only for the caller; the other user's flag is left as
            // it is.
            CommonDao.getInstance().execute(
                    "update exun_sessionuser set historydeleted = 0 where sessionid = ? and userguid = ?",
                    session.getSessionid(), userGuid);
            return session;
        }
        // One-to-one sessions get an empty name. The caller is added with the given name, and the
        // other user with null, so addMember looks that name up.
        session = newSession("friend", "", userGuid, displayName);
        addMember(session.getSessionid(), userGuid, displayName);
        addMember(session.getSessionid(), openUserGuid, null);
        return session;
    }

    @Override
    public List<EXunSession> getHistorySessionList(String userGuid)
    {
        // coalesce treats a null historydeleted as visible. Sessions are ordered by creation time,
        // newest first, not by their last message.
        return CommonDao.getInstance().findList("select s.* from exun_session s join exun_sessionuser u"
                + " on u.sessionid = s.sessionid where u.userguid = ? and coalesce(u.historydeleted, 0) = 0"
                + " order by s.launchdate desc", EXunSession.class, userGuid);
    }

    @Override
    public EXunSession getSessionByID(String sessionid)
    {
        return CommonDao.getInstance().find(EXunSession.class, sessionid);
    }

    @Override
    public EXunSession createGroup(String userGuid, String displayName, String memberIds, String groupName)
    {
        EXunSession session = newSession("group", groupName, userGuid, displayName);
        addMember(session.getSessionid(), userGuid, displayName);
        // memberNames is null here, so each invitee's name is looked up. If the creator appears in
        // memberIds, that entry is skipped because the creator is already a member.
        editGroup(session.getSessionid(), memberIds, null);
        return session;
    }

    @Override
    public String editGroup(String sessionid, String memberIds, String memberNames)
    {
        JSONArray added = new JSONArray();
        if (memberIds == null) {
            return added.toJSONString();
        }
        String[] ids = memberIds.split(";");
        // Names pair with ids by position and missing names are tolerated. For example, ids a;b;c
        // with names A;B gives c a looked-up name.
        String[] names = memberNames == null ? new String[0] : memberNames.split(";");
        for (int i = 0; i < ids.length; i++) {
            String id = ids[i].trim();
            // Blank ids and users already in the session are skipped and left out of the returned
            // array.
            if (id.isEmpty() || isMember(sessionid, id)) {
                continue;
            }
            // The JSON reports the name addMember actually stored, including looked-up names.
            String name = addMember(sessionid, id, i < names.length ? names[i] : null);
            JSONObject member = new JSONObject();
            member.put("uid", id);
            member.put("name", name);
            added.add(member);
        }
        return added.toJSONString();
    }

    @Override
    public List<EXunSessionUser> renameGroup(String sessionid, String displayName, String newName)
    {
        // Only the session row's name changes; the returned list is every member, including the
        // one who renamed it.
        CommonDao.getInstance().execute("update exun_session set sessionname = ? where sessionid = ?", newName,
                sessionid);
        return members(sessionid);
    }

    @Override
    public List<EXunMessage> sendMessage(String sessionid, String fromUserGuid, String fromDisplayName,
            String content, String type, Date sendTime, String attachguid, Long filesize)
    {
        List<EXunMessage> messages = new ArrayList<>();
        // Members are taken in rowguid order. Rows without a userguid and the sender's own row get
        // no copy.
        for (EXunSessionUser member : members(sessionid)) {
            if (member.getUserguid() == null || member.getUserguid().equals(fromUserGuid)) {
                continue;
            }
            EXunMessage message = new EXunMessage();
            message.setMessageguid(UUID.randomUUID().toString());
            message.setSessionid(sessionid);
            message.setFromUserGuid(fromUserGuid);
            message.setFromDisplayName(fromDisplayName);
            message.setToUserGuid(member.getUserguid());
            message.setToDisplayName(member.getDisplayname());
            message.setContent(content);
            message.setType(type);
            // All copies share sendTime, which the message service relies on to show the sender a
            // single copy.
            message.setSendTime(sendTime);
            message.setAttachguid(attachguid);
            message.setFilesize(filesize);
            CommonDao.getInstance().insert(message);
            messages.add(message);
        }
        // 新消息让会话重新出现在各成员的会话记录中
        CommonDao.getInstance().execute("update exun_sessionuser set historydeleted = 0 where sessionid = ?",
                sessionid);
        return messages;
    }

    @Override
    public int delHistorySession(String userGuid, String sessionid)
    {
        // Sets the flag to 1 instead of deleting, so the membership and messages remain; the
        // result is 0 when the user is not a member.
        return CommonDao.getInstance().execute(
                "update exun_sessionuser set historydeleted = 1 where userguid = ? and sessionid = ?", userGuid,
                sessionid);
    }

    @Override
    public int getUnReadSessionCount(String userGuid)
    {
        // Counts sessions, not messages: three unread messages in one session and one in another
        // give 2.
        return CommonDao.getInstance().queryInt(
                "select count(distinct sessionid) from exun_message where touserguid = ? and readtime is null",
                userGuid);
    }

    /**
     * Package-private so the member service uses the same query and ordering.
     */
    static List<EXunSessionUser> members(String sessionid)
    {
        return CommonDao.getInstance().findList("select * from exun_sessionuser where sessionid = ? order by rowguid",
                EXunSessionUser.class, sessionid);
    }

    private EXunSession newSession(String type, String name, String userGuid, String displayName)
    {
        EXunSession session = new EXunSession();
        session.setSessionid(UUID.randomUUID().toString());
        session.setSessionname(name);
        session.setType(type);
        session.setLaunchdate(new Date());
        session.setLaunchuserguid(userGuid);
        session.setLaunchdisplayname(displayName);
        CommonDao.getInstance().insert(session);
        return session;
    }

    private boolean isMember(String sessionid, String userGuid)
    {
        return CommonDao.getInstance().queryInt(
                "select count(*) from exun_sessionuser where sessionid = ? and userguid = ?", sessionid, userGuid) > 0;
    }

    /**
     * 加入成员，名字未给出时取用户的显示名；返回所用的名字
     */
    private String addMember(String sessionid, String userGuid, String displayName)
    {
        // An empty name counts as missing; the user service is fetched from the container on each
        // such call.
        if (displayName == null || displayName.isEmpty()) {
            displayName = ContainerFactory.getContainInfo().getComponent(IUserService.class)
                    .getUserNameByUserGuid(userGuid);
        }
        EXunSessionUser user = new EXunSessionUser();
        user.setRowguid(UUID.randomUUID().toString());
        user.setSessionid(sessionid);
        user.setUserguid(userGuid);
        user.setDisplayname(displayName);
        user.setHistorydeleted(0);
        CommonDao.getInstance().insert(user);
        return displayName;
    }
}
