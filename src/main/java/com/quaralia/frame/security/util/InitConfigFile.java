/*
 * Loads input-box protection settings from security.properties on the classpath once, in the
 * static initializer, into public static fields that other classes read. If the file is missing or
 * cannot be read, the defaults stay: checking off and both lists empty.
 */
package com.quaralia.frame.security.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.LoggerFactory;

/**
 * 输入框防护配置，读取类路径下的 security.properties
 */
public class InitConfigFile
{
    /**
     * "1" 开启输入框检查
     */
    public static String isCheckInputBox = "0";

    /**
     * 不检查的地址片段（小写）
     */
    public static List<String> _inputBox_SkipURLList = new ArrayList<>();

    /**
     * 禁止出现的片段（小写）
     */
    public static List<String> _inputBox_SqlIndataList = new ArrayList<>();

    static {
        // The object is created before reading, so a missing file still produces defaults below.
        Properties props = new Properties();
        try (InputStream in = InitConfigFile.class.getClassLoader().getResourceAsStream("security.properties")) {
            if (in != null) {
                // Read through a UTF-8 reader, so non-ASCII entries load correctly rather than as
                // ISO-8859-1.
                props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        }
        catch (Exception e) {
            LoggerFactory.getLogger(InitConfigFile.class).error("读取 security.properties 失败", e);
        }
        // Trimmed, so " 1 " counts as "1".
        isCheckInputBox = props.getProperty("inputbox_check", "0").trim();
        _inputBox_SkipURLList = split(props.getProperty("inputbox_skipurl", ""));
        _inputBox_SqlIndataList = split(props.getProperty("inputbox_sqlindata", ""));
    }

    private InitConfigFile()
    {
    }

    private static List<String> split(String value)
    {
        List<String> list = new ArrayList<>();
        // For example, " Select ;;DROP " gives [select, drop]: blank items are dropped and the
        // rest are trimmed and lower-cased.
        for (String item : value.split(";")) {
            if (!item.trim().isEmpty()) {
                list.add(item.trim().toLowerCase());
            }
        }
        return list;
    }
}
