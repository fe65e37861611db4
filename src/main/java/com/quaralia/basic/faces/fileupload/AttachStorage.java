/*
 * Carries one uploaded or to-be-stored file between the upload control, FileUploadModel9, the
 * handler and the attachment service. FileUploadModel9 fills it by property name from the request
 * parameters, then overwrites the stream, size and content type from the first uploaded file.
 * Fields such as uploadGuid, sliceSize, fileBlockSqNo and finish travel with the status query, the
 * upload and the finish call, but this class only stores them. Because the stream is transient, a
 * serialized copy keeps only content and the metadata.
 */
package com.quaralia.basic.faces.fileupload;

import java.io.InputStream;
import java.io.Serializable;

/**
 * 一个上传（或待存储）的文件：在上传控件、上传处理器与附件服务之间传递
 */
public class AttachStorage implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Bound from the attachGuid request parameter; this bean never generates one.
     */
    private String attachGuid;

    /**
     * Comes from the attachFileName parameter, else from fileName, else from the uploaded file's
     * own name. For example, fileName=a.pdf with no attachFileName gives a.pdf.
     */
    private String attachFileName;

    /**
     * Replaced by the uploaded file's type whenever a file is present, so a posted contentType
     * only survives on requests without a file.
     */
    private String contentType;

    /**
     * Primitive, so it is 0 when unset; like contentType it is overwritten from the uploaded file.
     */
    private long size;

    /**
     * Transient, so it is dropped on serialization and a deserialized copy has a null stream. This
     * class neither reads nor closes it.
     */
    private transient InputStream in;

    /**
     * The byte form of the file, which unlike in survives serialization. Nothing here keeps it in
     * step with in or size.
     */
    private byte[] content;

    /**
     * Bound from the md5ID request parameter; this class does not compute it.
     */
    private String md5ID;

    private String cliengGuid;

    private String cliengTag;

    private String documentType;

    private String ruleFileName;

    private String filePath;

    private String serverPath;

    private String customerFilePath;

    private String storageType;

    /**
     * Primitive flag that defaults to false when the parameter is absent.
     */
    private boolean big;

    private String uploadGuid;

    /**
     * Boxed, as are fileBlockSqNo, clamScaned and secretLevel, so null means the parameter was not
     * sent. By contrast, size, big and finish fall back to 0 or false.
     */
    private Long sliceSize;

    private Integer fileBlockSqNo;

    /**
     * Primitive, so a request that omits it reads as not finished.
     */
    private boolean finish;

    private String attachGroupGuid;

    private Integer clamScaned;

    private Integer secretLevel;

    /**
     * Primitive companion to secretLevel that defaults to false.
     */
    private boolean changeSecretLevel;

    private String toType;

    public String getAttachGuid()
    {
        return attachGuid;
    }

    public void setAttachGuid(String attachGuid)
    {
        this.attachGuid = attachGuid;
    }

    public String getAttachFileName()
    {
        return attachFileName;
    }

    public void setAttachFileName(String attachFileName)
    {
        this.attachFileName = attachFileName;
    }

    public String getContentType()
    {
        return contentType;
    }

    public void setContentType(String contentType)
    {
        this.contentType = contentType;
    }

    public long getSize()
    {
        return size;
    }

    public void setSize(long size)
    {
        this.size = size;
    }

    public InputStream getIn()
    {
        return in;
    }

    public void setIn(InputStream in)
    {
        this.in = in;
    }

    public byte[] getContent()
    {
        return content;
    }

    public void setContent(byte[] content)
    {
        this.content = content;
    }

    public String getMd5ID()
    {
        return md5ID;
    }

    public void setMd5ID(String md5ID)
    {
        this.md5ID = md5ID;
    }

    public String getCliengGuid()
    {
        return cliengGuid;
    }

    public void setCliengGuid(String cliengGuid)
    {
        this.cliengGuid = cliengGuid;
    }

    public String getCliengTag()
    {
        return cliengTag;
    }

    public void setCliengTag(String cliengTag)
    {
        this.cliengTag = cliengTag;
    }

    public String getDocumentType()
    {
        return documentType;
    }

    public void setDocumentType(String documentType)
    {
        this.documentType = documentType;
    }

    public String getRuleFileName()
    {
        return ruleFileName;
    }

    public void setRuleFileName(String ruleFileName)
    {
        this.ruleFileName = ruleFileName;
    }

    public String getFilePath()
    {
        return filePath;
    }

    public void setFilePath(String filePath)
    {
        this.filePath = filePath;
    }

    public String getServerPath()
    {
        return serverPath;
    }

    public void setServerPath(String serverPath)
    {
        this.serverPath = serverPath;
    }

    public String getCustomerFilePath()
    {
        return customerFilePath;
    }

    public void setCustomerFilePath(String customerFilePath)
    {
        this.customerFilePath = customerFilePath;
    }

    public String getStorageType()
    {
        return storageType;
    }

    public void setStorageType(String storageType)
    {
        this.storageType = storageType;
    }

    public boolean isBig()
    {
        return big;
    }

    public void setBig(boolean big)
    {
        this.big = big;
    }

    public String getUploadGuid()
    {
        return uploadGuid;
    }

    public void setUploadGuid(String uploadGuid)
    {
        this.uploadGuid = uploadGuid;
    }

    public Long getSliceSize()
    {
        return sliceSize;
    }

    public void setSliceSize(Long sliceSize)
    {
        this.sliceSize = sliceSize;
    }

    public Integer getFileBlockSqNo()
    {
        return fileBlockSqNo;
    }

    public void setFileBlockSqNo(Integer fileBlockSqNo)
    {
        this.fileBlockSqNo = fileBlockSqNo;
    }

    public boolean isFinish()
    {
        return finish;
    }

    public void setFinish(boolean finish)
    {
        this.finish = finish;
    }

    public String getAttachGroupGuid()
    {
        return attachGroupGuid;
    }

    public void setAttachGroupGuid(String attachGroupGuid)
    {
        this.attachGroupGuid = attachGroupGuid;
    }

    public Integer getClamScaned()
    {
        return clamScaned;
    }

    public void setClamScaned(Integer clamScaned)
    {
        this.clamScaned = clamScaned;
    }

    public Integer getSecretLevel()
    {
        return secretLevel;
    }

    public void setSecretLevel(Integer secretLevel)
    {
        this.secretLevel = secretLevel;
    }

    public boolean isChangeSecretLevel()
    {
        return changeSecretLevel;
    }

    public void setChangeSecretLevel(boolean changeSecretLevel)
    {
        this.changeSecretLevel = changeSecretLevel;
    }

    public String getToType()
    {
        return toType;
    }

    public void setToType(String toType)
    {
        this.toType = toType;
    }
}
