package com.quaralia.basic.faces.fileupload;

import java.io.Serializable;

/**
 * 保存上传文件前后的处理
 */
public interface AttachHandler9 extends Serializable
{
    /**
     * 保存前调用，返回 false 时不存入附件库
     */
    boolean beforeSaveAttachToDB(AttachStorage attach);

    /**
     * 保存后调用（上传处理器传 FrameAttachStorage，编辑器传 EditorAttach9）
     */
    void afterSaveAttachToDB(Object attach);
}
