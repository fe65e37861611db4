/*
 * Plain holder for one message a browser sends over websocket. MessageReceiveDecoder fills it from
 * a JSON frame, so each property name must match the JSON key it is read from. It has no logic of
 * its own, and any field whose key is absent stays null.
 */
package com.quaralia.basic.controller.communication.exun.socket;

/**
 * 浏览器通过 websocket 发来的一条即时消息
 */
public class MessageReceive
{
    private String type;

    private String sessionid;

    private String content;

    /**
     * The underscore in from_uid and from_name is kept in the getter and setter names, so the
     * bound property is named from_uid rather than fromUid.
     */
    private String from_uid;

    private String from_name;

    private String tenantsysname;

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getSessionid()
    {
        return sessionid;
    }

    public void setSessionid(String sessionid)
    {
        this.sessionid = sessionid;
    }

    public String getContent()
    {
        return content;
    }

    public void setContent(String content)
    {
        this.content = content;
    }

    public String getFrom_uid()
    {
        return from_uid;
    }

    public void setFrom_uid(String from_uid)
    {
        this.from_uid = from_uid;
    }

    public String getFrom_name()
    {
        return from_name;
    }

    public void setFrom_name(String from_name)
    {
        this.from_name = from_name;
    }

    public String getTenantsysname()
    {
        return tenantsysname;
    }

    public void setTenantsysname(String tenantsysname)
    {
        this.tenantsysname = tenantsysname;
    }
}
