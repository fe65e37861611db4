package com.quaralia.core.utils.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 文件读写工具
 */
public class FileManagerUtil
{
    /**
     * 只构造 File 对象，不创建任何文件
     */
    public static File createFile(String path)
    {
        return new File(path);
    }

    /**
     * 路径是否存在；create 为 true 且不存在时创建目录
     */
    public static boolean isExist(String path, boolean create)
    {
        File file = new File(path);
        if (!file.exists() && create) {
            return file.mkdirs();
        }
        return file.exists();
    }

    public static boolean isExistFileDir(String dirPath, boolean create)
    {
        File dir = new File(dirPath);
        if (!dir.isDirectory() && create) {
            return dir.mkdirs();
        }
        return dir.isDirectory();
    }

    public static void deleteFile(String path)
    {
        File file = new File(path);
        if (file.isFile()) {
            file.delete();
        }
    }

    public static byte[] getContentFromInputStream(InputStream in)
    {
        try (InputStream input = in) {
            return input.readAllBytes();
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static byte[] getContentFromSystem(String path)
    {
        try {
            return Files.readAllBytes(new File(path).toPath());
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String getContentFromSystemByReader(String path)
    {
        return new String(getContentFromSystem(path), StandardCharsets.UTF_8);
    }

    public static void writeContentToFile(String dirPath, String fileName, byte[] content)
    {
        try {
            Files.write(target(dirPath, fileName).toPath(), content);
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 把流写入 dirPath + fileName 并关闭该流
     */
    public static void writeContentToFileByStream(String dirPath, String fileName, InputStream in)
    {
        try (InputStream input = in) {
            Files.copy(input, target(dirPath, fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 列出目录下的文件（按名称排序）；fileTypes 为 null 时不按扩展名过滤
     */
    public static List<FileMessage> getFileMsg(String dirPath, boolean recursive, String[] fileTypes)
    {
        List<FileMessage> result = new ArrayList<FileMessage>();
        File[] files = new File(dirPath).listFiles();
        if (files == null) {
            return result;
        }
        Arrays.sort(files);
        String dir = dirPath.endsWith("/") || dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        for (File file : files) {
            if (file.isDirectory()) {
                if (recursive) {
                    result.addAll(getFileMsg(dir + file.getName(), true, fileTypes));
                }
            }
            else if (matchType(file.getName(), fileTypes)) {
                result.add(new FileMessage(dir + file.getName(), file.getName()));
            }
        }
        return result;
    }

    private static boolean matchType(String name, String[] fileTypes)
    {
        if (fileTypes == null || fileTypes.length == 0) {
            return true;
        }
        String lower = name.toLowerCase();
        for (String type : fileTypes) {
            String ext = type.startsWith(".") ? type : "." + type;
            if (lower.endsWith(ext.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    private static File target(String dirPath, String fileName)
    {
        File dir = new File(dirPath);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return new File(dir, fileName);
    }
}
