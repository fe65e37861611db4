/*
 * Helpers for checking string arrays and matching URLs or keys against lists. Each returns false
 * when given null input.
 */
package com.quaralia.frame.security.util;

import java.util.List;

/**
 * 安全防护用的字符串和列表工具
 */
public class SecurityStringUtil
{
    private SecurityStringUtil()
    {
    }

    /**
     * 数组非空且至少有一项不为空白
     */
    public static boolean isNotBlank(String[] values)
    {
        if (values == null) {
            return false;
        }
        for (String value : values) {
            // {null, "  ", "a"} returns true at "a", while {"", " "} returns false.
            if (value != null && !value.trim().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 小写后的地址包含列表中的某一项
     */
    public static boolean isIncludeUrl(List<String> urls, String url)
    {
        if (urls == null || url == null) {
            return false;
        }
        String lower = url.toLowerCase();
        for (String item : urls) {
            // Both sides are lower-cased before a substring match, so "pwd" matches
            // "/app/PWD/login". Null or empty items are skipped, because an empty item would match
            // every URL.
            if (item != null && !item.isEmpty() && lower.contains(item.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isExists(List<String> list, String key)
    {
        // Exact, case-sensitive match, unlike isIncludeUrl.
        return list != null && key != null && list.contains(key);
    }
}
