package com.quaralia.core.utils.file;

/**
 * 目录中的一个文件（FileManagerUtil.getFileMsg 的结果项）
 */
public class FileMessage
{
    private final String filePath;

    private final String fileName;

    public FileMessage(String filePath, String fileName)
    {
        this.filePath = filePath;
        this.fileName = fileName;
    }

    public String getFilePath()
    {
        return filePath;
    }

    public String getFileName()
    {
        return fileName;
    }
}
