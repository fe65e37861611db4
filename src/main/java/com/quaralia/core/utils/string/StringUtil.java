/*
 * Static string helpers for blank and numeric checks, display width, HTML unescaping,
 * edit-distance comparison, and splitting of query strings and paths. All of them accept null
 * arguments without throwing.
 */
package com.quaralia.core.utils.string;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 字符串工具
 */
@SuppressWarnings("deprecation")
public class StringUtil
{
    private StringUtil()
    {
    }

    /** null、空白文本和文本 "null" 都算空 */
    public static boolean isBlank(Object value)
    {
        if (value == null) {
            return true;
        }
        String s = value.toString().trim();
        // For example, "  null " trims to "null" and counts as blank. "NULL" does not count,
        // because the comparison is case-sensitive.
        return s.isEmpty() || "null".equals(s);
    }

    public static boolean isNotBlank(Object value)
    {
        return !isBlank(value);
    }

    public static String toLowerCase(String s)
    {
        // Locale.ENGLISH keeps the result independent of the server locale. For example, "I"
        // lowers to "i" even where the default locale would give a dotless i.
        return s == null ? null : s.toLowerCase(Locale.ENGLISH);
    }

    public static String toUpperCase(String s)
    {
        return s == null ? null : s.toUpperCase(Locale.ENGLISH);
    }

    /** 整数，可带负号 */
    public static boolean isNumeric(String s)
    {
        return s != null && s.matches("-?\\d+");
    }

    /** 正整数 */
    public static boolean isPositiveNumeric(String s)
    {
        // A plus sign and leading zeros are allowed, but a minus sign is not. "+007" matches,
        // while "0" and "-1" do not.
        return s != null && s.matches("\\+?0*[1-9]\\d*");
    }

    /** 带符号的小数（或整数） */
    public static boolean isDouble(String s)
    {
        // Accepts "5", "5." and ".5". It rejects "." and exponent forms such as "1e3".
        return s != null && s.matches("-?(\\d+(\\.\\d*)?|\\.\\d+)");
    }

    /** 正的小数（或整数） */
    public static boolean isPositiveDouble(String s)
    {
        return isDouble(s) && !s.startsWith("-") && new BigDecimal(s).signum() > 0;
    }

    /** 数值超出该类型（int/float）默认范围时为 true；非数字为 false */
    public static boolean isDefaultRangeNum(String value, String type)
    {
        if (value == null || !isDouble(value.trim())) {
            return false;
        }
        BigDecimal num = new BigDecimal(value.trim());
        if ("int".equals(type)) {
            // For example, "2147483648" is above Integer.MAX_VALUE and yields true. In-range
            // decimals such as "1.5" yield false.
            return num.compareTo(BigDecimal.valueOf(Integer.MIN_VALUE)) < 0
                    || num.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) > 0;
        }
        if ("float".equals(type)) {
            // For float, the absolute value is compared with the double maximum, so only
            // magnitudes above about 1.8e308 count. Any type other than int or float yields false.
            return num.abs().compareTo(new BigDecimal(Double.toString(Double.MAX_VALUE))) > 0;
        }
        return false;
    }

    /** 长度，全角/中文字符按 2 计 */
    public static int length2(String s)
    {
        if (s == null) {
            return 0;
        }
        int len = 0;
        for (int i = 0; i < s.length(); i++) {
            // Any char above 0xFF counts as 2. For example, "a中" has length 3, and a surrogate
            // pair counts as 4.
            len += s.charAt(i) > 0xFF ? 2 : 1;
        }
        return len;
    }

    /** 把流程意见中转义的特殊字符（HTML 实体）还原 */
    public static String revertWorkFlowSpecialChar(String s)
    {
        return s == null ? null : StringEscapeUtils.unescapeHtml4(s);
    }

    public static String reverseString(String s)
    {
        return s == null ? null : new StringBuilder(s).reverse().toString();
    }

    /** 新旧文本相差不足 3 个字符时为 true */
    public static boolean repeatCompareString(String oldText, String newText)
    {
        // For example, "abc" against "abd" has distance 1 and counts as a repeat. A null text is
        // compared as the empty string.
        return StringUtils.getLevenshteinDistance(oldText == null ? "" : oldText, newText == null ? "" : newText) < 3;
    }

    /** 以 ; 连接 */
    public static String join(List<String> items)
    {
        return items == null ? "" : String.join(";", items);
    }

    public static String firstCharToUpperCase(String s)
    {
        if (s == null || s.isEmpty()) {
            return s;
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** a=1&b=2 解析为 Map，不解码，值不为 null */
    public static Map<String, String> url2Map(String query)
    {
        Map<String, String> map = new LinkedHashMap<>();
        if (query == null) {
            return map;
        }
        // Each pair splits at its first '=', so "a=b=c" maps a to "b=c". A pair without '=' maps
        // to "". A later duplicate key overwrites the earlier one.
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int i = pair.indexOf('=');
            if (i < 0) {
                map.put(pair, "");
            }
            else {
                map.put(pair.substring(0, i), pair.substring(i + 1));
            }
        }
        return map;
    }

    /** 路径中最后一个 / 或 \ 之后的文件名 */
    public static String getFileNameFromPath(String path)
    {
        if (path == null) {
            return null;
        }
        // With no separator, both lastIndexOf calls return -1 and the whole path comes back. A
        // trailing separator gives an empty name.
        int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return path.substring(i + 1);
    }
}
