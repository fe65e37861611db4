/*
 * Maps one messages_ioscertification row, a push certificate tied to an app through iosappguid.
 * The certificate is kept both as raw bytes with a content type and file name and as a path. A
 * password and a type label sit alongside it, and the upload time is text.
 */
package com.quaralia.frame.service.message.remind.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 移动端推送证书
 */
@Entity(table = "messages_ioscertification", id = {"rowguid"})
public class MessagesIOSCertification extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getRowGuid()
    {
        return getStr("rowguid");
    }

    public void setRowGuid(String rowGuid)
    {
        set("rowguid", rowGuid);
    }

    public String getIOSAppGuid()
    {
        return getStr("iosappguid");
    }

    public void setIOSAppGuid(String iOSAppGuid)
    {
        set("iosappguid", iOSAppGuid);
    }

    public String getFileName()
    {
        return getStr("filename");
    }

    public void setFileName(String fileName)
    {
        set("filename", fileName);
    }

    // Casts the stored column object to byte[], so a value held there under another type throws
    // ClassCastException.
    public byte[] getCerContent()
    {
        return (byte[]) get("cercontent");
    }

    public void setCerContent(byte[] cerContent)
    {
        set("cercontent", cerContent);
    }

    public String getContentType()
    {
        return getStr("contenttype");
    }

    public void setContentType(String contentType)
    {
        set("contenttype", contentType);
    }

    public String getPath()
    {
        return getStr("path");
    }

    public void setPath(String path)
    {
        set("path", path);
    }

    public String getPassword()
    {
        return getStr("password");
    }

    public void setPassword(String password)
    {
        set("password", password);
    }

    // Upload time is a String column here, unlike the Date times on MessagesLog and
    // MessagesMessage, so its format is left to whoever writes it.
    public String getUploadTime()
    {
        return getStr("uploadtime");
    }

    public void setUploadTime(String uploadTime)
    {
        set("uploadtime", uploadTime);
    }

    public String getCerType()
    {
        return getStr("certype");
    }

    public void setCerType(String cerType)
    {
        set("certype", cerType);
    }
}
