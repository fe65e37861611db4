/*
 * Reads platform settings from a properties file loaded once when the class is initialized, with a
 * JVM system property of the same name overriding the file value for each key. getConfigValue is
 * the basic lookup, and the flags, lists and URL mapping all build on it.
 * getFrameConfigPropertiesPrior adds a database lookup when the file gives nothing. The public URL
 * fields are captured at class load, while the getters read again on every call.
 */
package com.quaralia.core.utils.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.utils.convert.ConvertUtil;
import com.quaralia.database.jdbc.config.DataSourceFactory;

/**
 * 平台配置：类路径上的 frame.properties（按 Properties.load(InputStream) 即 ISO-8859-1 读入）；
 * 同名的 JVM 系统属性优先于文件。getFrameConfigPropertiesPrior 在文件中无值时再取数据库 frame_config 的值。
 */
public class ConfigUtil
{
    /**
     * Declared before the fields that read it, because static initializers run in order; placed
     * later, those fields would read a null PROPS.
     */
    private static final Properties PROPS = load();

    /** 附件下载地址（相对，无前导 /） */
    public static String DOWNLOADURL = nvl(getConfigValue("DOWNLOADURL"));

    /** 集群模式下的上传地址 */
    public static String UPLOADURL = nvl(getConfigValue("UPLOADURL"));

    /** 登录页地址 */
    public static String LOGIN_PAGE = nvl(getConfigValue("LOGIN_PAGE"));

    private ConfigUtil()
    {
    }

    private static Properties load()
    {
        Properties p = new Properties();
        // A missing file gives empty properties, while a read failure aborts class initialization.
        try (InputStream in = ConfigUtil.class.getClassLoader().getResourceAsStream("frame.properties")) {
            if (in != null) {
                p.load(in);
            }
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return p;
    }

    private static String nvl(String s)
    {
        return s == null ? "" : s;
    }

    /** 配置文件中的值（系统属性优先）；未配置为 null */
    public static String getConfigValue(String key)
    {
        String v = System.getProperty(key);
        // A system property wins even when it is an empty string.
        return v != null ? v : PROPS.getProperty(key);
    }

    /** 系统参数：配置文件（含系统属性）中非空的值优先，否则取数据库 frame_config 的值 */
    public static String getFrameConfigPropertiesPrior(String key)
    {
        String v = getConfigValue(key);
        // A blank file value counts as unset, so key= in the file with a matching database row
        // returns the row.
        if (v != null && !v.trim().isEmpty()) {
            return v;
        }
        // The query is skipped when no framework data source exists, and only the file value is
        // returned.
        if (DataSourceFactory.existFrameDS()) {
            String db = CommonDao.getInstance().queryString("select configvalue from frame_config where configname = ?",
                    key);
            if (db != null) {
                return db;
            }
        }
        // Returns the original, possibly blank, file value when the database has no row.
        return v;
    }

    private static boolean isOn(String key)
    {
        return ConvertUtil.convertStringToBoolean(getConfigValue(key));
    }

    /** 以 ; 或 , 分隔的列表，去空白；从不为 null */
    private static List<String> list(String key)
    {
        List<String> list = new ArrayList<>();
        String v = getConfigValue(key);
        if (v != null) {
            // Unlike the URL lists in URLCopyDefense, commas also separate items here.
            for (String s : v.split("[;,]")) {
                if (!s.trim().isEmpty()) {
                    list.add(s.trim());
                }
            }
        }
        return list;
    }

    public static boolean isOpenTenantMode()
    {
        return isOn("isOpenTenantMode");
    }

    public static boolean isOpenPrivacy()
    {
        return isOn("isOpenPrivacy");
    }

    public static boolean isEnableFileNumLimitCheck()
    {
        return isOn("isEnableFileNumLimitCheck");
    }

    public static boolean isEnableCluster()
    {
        return isOn("isEnableCluster");
    }

    public static boolean isEnableAutoDelay()
    {
        return isOn("isEnableAutoDelay");
    }

    /** 页面后缀，如 .html */
    public static String getPageSuffix()
    {
        return nvl(getConfigValue("getPageSuffix"));
    }

    /** 登录用户都可调用的 action */
    public static List<String> getOpenActions()
    {
        return list("getOpenActions");
    }

    /** 免权限校验的 action 名与上下文名 */
    public static List<String> getNoNeedAuthActions()
    {
        return list("getNoNeedAuthActions");
    }

    /** 免模块校验的 URL 前缀（相对上下文，无前导 /） */
    public static List<String> getOpenPages()
    {
        return list("getOpenPages");
    }

    /** 视为查询的方法名前缀 */
    public static Set<String> getQueryMethodStart()
    {
        // LinkedHashSet drops duplicates while keeping the configured order.
        return new LinkedHashSet<>(list("getQueryMethodStart"));
    }

    /** 按配置 urlMapping（from=to;from2=to2）映射登录后的目标地址；无映射时原样返回 */
    public static String urlMapping(String url)
    {
        for (String pair : list("urlMapping")) {
            int i = pair.indexOf('=');
            // Pairs with no '=' or an empty left side are skipped. The first pair whose trimmed
            // left side equals url exactly wins, so a.html=b.html maps a.html to b.html.
            if (i > 0 && pair.substring(0, i).trim().equals(url)) {
                return pair.substring(i + 1).trim();
            }
        }
        return url;
    }
}
