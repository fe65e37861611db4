/*
 * Storage strategy behind the upload control. FileUploadModel9 delegates saves, chunk completion,
 * deletes and listing to it, and builds its default answer from the list, the count and the three
 * URLs.
 */
package com.quaralia.basic.faces.fileupload;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 上传控件背后的存储策略
 */
public interface FileUploadHandler9 extends Serializable
{
    /**
     * 保存一个上传文件，返回结果（如 attachGuid、attachFileName）
     */
    Map<String, Object> saveAttach(AttachStorage attach);

    /**
     * 完成分片上传
     */
    Map<String, Object> completeAttachStorageUpload(AttachStorage storage);

    void deleteAttach(String attachGuid);

    List<?> getAllAttach();

    int getAllAttachCount();

    String getScanUrl();

    String getDownloadUrl();

    String getPostUrl();
}
