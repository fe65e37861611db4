/*
 * Carries one attachment's content to callers: column values of a frame_attachstorage row plus the
 * bytes as a transient stream. The service's storageOf builds it by first copying the stored
 * content into a byte array, so the stream reads from memory, and the name, client fields and MIME
 * type may come from the info row rather than the storage row.
 */
package com.quaralia.frame.service.attach.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.io.InputStream;

/**
 * 附件内容（流）及其名称、MIME 类型
 */
@Entity(table = "frame_attachstorage", id = {"attachguid"})
public class FrameAttachStorage extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    /**
     * 内容流，不放进记录
     */
    private transient InputStream content;

    // The same stream object is returned on each call, so once one reader has consumed an
    // in-memory stream set by storageOf, later reads get no bytes.
    public InputStream getContent()
    {
        return content;
    }

    public void setContent(InputStream content)
    {
        this.content = content;
    }

    public String getAttachGuid()
    {
        return getStr("attachguid");
    }

    public void setAttachGuid(String attachGuid)
    {
        set("attachguid", attachGuid);
    }

    public String getAttachFileName()
    {
        return getStr("attachfilename");
    }

    public void setAttachFileName(String attachFileName)
    {
        set("attachfilename", attachFileName);
    }

    // Holds a MIME type here, unlike FrameAttachInfo, where the contenttype column holds the
    // extension; storageOf falls back to the info's MIME type when the stored row has none.
    public String getContentType()
    {
        return getStr("contenttype");
    }

    public void setContentType(String contentType)
    {
        set("contenttype", contentType);
    }

    // Byte count of the stored content, written from the array length when content is saved or
    // replaced.
    public Long getSize()
    {
        return getLong("size");
    }

    public void setSize(Long size)
    {
        set("size", size);
    }

    // The column holds 1 or 0; a null column reads as false.
    public Boolean getBig()
    {
        Integer v = getInt("big");
        return v != null && v != 0;
    }

    public void setBig(Boolean big)
    {
        set("big", big == null ? null : (big ? 1 : 0));
    }

    public String getCliengGuid()
    {
        return getStr("cliengguid");
    }

    public void setCliengGuid(String cliengGuid)
    {
        set("cliengguid", cliengGuid);
    }

    public String getCliengTag()
    {
        return getStr("cliengtag");
    }

    public void setCliengTag(String cliengTag)
    {
        set("cliengtag", cliengTag);
    }

    public void setServerPath(String serverPath)
    {
        set("serverpath", serverPath);
    }

    public void setCustomerFilePath(String customerFilePath)
    {
        set("customerfilepath", customerFilePath);
    }

    public String getAttachConnectionStringName()
    {
        return getStr("attachconnectionstringname");
    }

    public void setAttachConnectionStringName(String attachConnectionStringName)
    {
        set("attachconnectionstringname", attachConnectionStringName);
    }

    public String getFilePath()
    {
        return getStr("filepath");
    }

    public void setFilePath(String filePath)
    {
        set("filepath", filePath);
    }
}
