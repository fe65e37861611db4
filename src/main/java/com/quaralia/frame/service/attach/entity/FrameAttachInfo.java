/*
 * Holds one attachment metadata row of frame_attachinfo, with each accessor pair reading or
 * writing one lower-case column key through the inherited getStr, getLong, getInt, getDate and set
 * calls. The same object also acts as a query filter: AttachServiceImpl turns every non-null value
 * stored under a known column into an equality test, and reads the two transient sort fields to
 * order lists. Chunk rows of a multipart upload use the same shape and are told apart by
 * uploadguid, fileblocksqno and a finish value of 0.
 */
package com.quaralia.frame.service.attach.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.util.Date;

/**
 * 附件信息，也用作列表、计数、删除的查询条件
 */
@Entity(table = "frame_attachinfo", id = {"attachguid"})
public class FrameAttachInfo extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    /**
     * 查询提示（不是列）：排序字段与方向
     */
    private transient String sortKey;

    // Only "desc", in any letter case, sorts descending; any other value, including null, sorts
    // ascending, and the value is ignored unless sortKey names a known column.
    private transient String sortDir;

    public FrameAttachInfo()
    {
    }

    // Sets only the key, which is the form the service uses as a delete condition and as the
    // lookup object when getAttach finds no info row.
    public FrameAttachInfo(String attachGuid)
    {
        setAttachGuid(attachGuid);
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

    // After the service prepares a row, this holds the file extension with its leading dot, for
    // example ".pdf"; a MIME type passed in here is moved into webContentType.
    public String getContentType()
    {
        return getStr("contenttype");
    }

    public void setContentType(String contentType)
    {
        set("contenttype", contentType);
    }

    public String getWebContentType()
    {
        return getStr("webcontenttype");
    }

    public void setWebContentType(String webContentType)
    {
        set("webcontenttype", webContentType);
    }

    // Byte length of the whole content; save fills it from the bytes only when it is still null,
    // and updateAttach overwrites it when content is replaced.
    public Long getAttachLength()
    {
        return getLong("attachlength");
    }

    public void setAttachLength(Long attachLength)
    {
        set("attachlength", attachLength);
    }

    // Listing and deleting by this value is how all finished attachments of one business record
    // are found; chunk rows never carry it.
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

    public String getCliengInfo()
    {
        return getStr("clienginfo");
    }

    public void setCliengInfo(String cliengInfo)
    {
        set("clienginfo", cliengInfo);
    }

    // Key of the frame_attachstorage row that holds the bytes; when blank, the attachGuid is used
    // instead, and after an MD5 match several info rows can share one value.
    public String getAttachStorageGuid()
    {
        return getStr("attachstorageguid");
    }

    public void setAttachStorageGuid(String attachStorageGuid)
    {
        set("attachstorageguid", attachStorageGuid);
    }

    public String getStorageType()
    {
        return getStr("storagetype");
    }

    public void setStorageType(String storageType)
    {
        set("storagetype", storageType);
    }

    public String getFilePath()
    {
        return getStr("filepath");
    }

    public void setFilePath(String filePath)
    {
        set("filepath", filePath);
    }

    // The service's prepare overwrites this with "frame" on every save.
    public String getAttachConnectionStringName()
    {
        return getStr("attachconnectionstringname");
    }

    public void setAttachConnectionStringName(String attachConnectionStringName)
    {
        set("attachconnectionstringname", attachConnectionStringName);
    }

    public String getUploadUserGuid()
    {
        return getStr("uploaduserguid");
    }

    public void setUploadUserGuid(String uploadUserGuid)
    {
        set("uploaduserguid", uploadUserGuid);
    }

    public String getUploadUserDisplayName()
    {
        return getStr("uploaduserdisplayname");
    }

    public void setUploadUserDisplayName(String uploadUserDisplayName)
    {
        set("uploaduserdisplayname", uploadUserDisplayName);
    }

    public Date getUploadDateTime()
    {
        return getDate("uploaddatetime");
    }

    public void setUploadDateTime(Date uploadDateTime)
    {
        set("uploaddatetime", uploadDateTime);
    }

    public String getAttachGroupGuid()
    {
        return getStr("attachgroupguid");
    }

    public void setAttachGroupGuid(String attachGroupGuid)
    {
        set("attachgroupguid", attachGroupGuid);
    }

    // getMd5File looks this up so content already stored with the same digest can be reused.
    public String getMd5ID()
    {
        return getStr("md5id");
    }

    public void setMd5ID(String md5ID)
    {
        set("md5id", md5ID);
    }

    public Long getSliceSize()
    {
        return getLong("slicesize");
    }

    public void setSliceSize(Long sliceSize)
    {
        set("slicesize", sliceSize);
    }

    // Order of a chunk within its upload; completeMultipartUpload concatenates chunks in ascending
    // order of this value, and uploadAttach stores a chunk only when this and uploadGuid are both
    // set.
    public Integer getFileBlockSqNo()
    {
        return getInt("fileblocksqno");
    }

    public void setFileBlockSqNo(Integer fileBlockSqNo)
    {
        set("fileblocksqno", fileBlockSqNo);
    }

    public String getUploadGuid()
    {
        return getStr("uploadguid");
    }

    public void setUploadGuid(String uploadGuid)
    {
        set("uploadguid", uploadGuid);
    }

    // The column holds 1 or 0; a null column reads as false here, although the service's queries
    // treat a null finish as a completed attachment.
    public Boolean getFinish()
    {
        Integer v = getInt("finish");
        return v != null && v != 0;
    }

    // Null clears the column; true and false are written as 1 and 0.
    public void setFinish(Boolean finish)
    {
        set("finish", finish == null ? null : (finish ? 1 : 0));
    }

    public String getCustomerFilePath()
    {
        return getStr("customerfilepath");
    }

    public void setCustomerFilePath(String customerFilePath)
    {
        set("customerfilepath", customerFilePath);
    }

    public Integer getClamScaned()
    {
        return getInt("clamscaned");
    }

    public void setClamScaned(Integer clamScaned)
    {
        set("clamscaned", clamScaned);
    }

    public Integer getFramemj()
    {
        return getInt("framemj");
    }

    public void setFramemj(Integer framemj)
    {
        set("framemj", framemj);
    }

    // Compared in lower case against the known column list; only a listed name goes into the order
    // by clause, and anything else, such as "size", falls back to ordering by uploaddatetime.
    public String getSortKey()
    {
        return sortKey;
    }

    public void setSortKey(String sortKey)
    {
        this.sortKey = sortKey;
    }

    public String getSortDir()
    {
        return sortDir;
    }

    public void setSortDir(String sortDir)
    {
        this.sortDir = sortDir;
    }
}
