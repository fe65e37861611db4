/*
 * Holds one file that editor content refers to: its names, its type, its source address, the HTML
 * around it, an optional stream of new bytes and two flags. It is a plain mutable bean with no
 * logic, so every field stays null or false until a setter runs. AttachHandler9 documents it as
 * the object that its after-save hook receives from the editor.
 */
package com.quaralia.basic.faces.editor;

import java.io.InputStream;

/**
 * 编辑器内容中引用的一个文件
 */
public class EditorAttach9
{
    private String fileName;

    private String fileType;

    private String htmlContent;

    /**
     * 新文件的内容；已存储的文件为 null（其 src 带 ?preAttachGuid=）
     */
    private InputStream in;

    private String ruleFileName;

    /**
     * For a stored file this address carries the preAttachGuid query described on in; the bean
     * stores it as given and never parses it.
     */
    private String src;

    /**
     * image、file 或其他媒体类型（video、audio…）
     */
    private String uploadType;

    /**
     * No behaviour depends on this flag here. It only travels with the bean, like the field of the
     * same name on AttachStorage.
     */
    private boolean big;

    private boolean checked;

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public String getFileType()
    {
        return fileType;
    }

    public void setFileType(String fileType)
    {
        this.fileType = fileType;
    }

    public String getHtmlContent()
    {
        return htmlContent;
    }

    public void setHtmlContent(String htmlContent)
    {
        this.htmlContent = htmlContent;
    }

    public InputStream getIn()
    {
        return in;
    }

    public void setIn(InputStream in)
    {
        this.in = in;
    }

    public String getRuleFileName()
    {
        return ruleFileName;
    }

    public void setRuleFileName(String ruleFileName)
    {
        this.ruleFileName = ruleFileName;
    }

    public String getSrc()
    {
        return src;
    }

    public void setSrc(String src)
    {
        this.src = src;
    }

    public String getUploadType()
    {
        return uploadType;
    }

    public void setUploadType(String uploadType)
    {
        this.uploadType = uploadType;
    }

    public boolean isBig()
    {
        return big;
    }

    public void setBig(boolean big)
    {
        this.big = big;
    }

    public boolean isChecked()
    {
        return checked;
    }

    public void setChecked(boolean checked)
    {
        this.checked = checked;
    }
}
