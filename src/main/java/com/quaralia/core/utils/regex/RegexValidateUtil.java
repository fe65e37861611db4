/*
 * Server-side counterparts of page validation types. Each check method runs one precompiled
 * pattern against the whole string through matches, which returns false for null.
 */
package com.quaralia.core.utils.regex;

import java.util.regex.Pattern;

/**
 * 页面 vtype 规则的后台校验
 */
public class RegexValidateUtil
{
    /** 图标背景色：#RGB 或 #RRGGBB */
    public static Pattern IMAGE_BACKGROUND_PATTERN = Pattern.compile("^#([0-9a-fA-F]{3}|[0-9a-fA-F]{6})$");

    /**
     * Optional sign, digits and optional fraction: -12.5 passes, while .5, 5. and 1e3 fail.
     */
    private static final Pattern NUMBER = Pattern.compile("^[-+]?\\d+(\\.\\d+)?$");

    private static final Pattern EMAIL = Pattern.compile("^[\\w.%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+$");

    /**
     * The scheme must be http, https or ftp; the host part may not contain whitespace, /, ? or #,
     * and anything after it must begin with one of those three characters.
     */
    private static final Pattern URL = Pattern.compile("^(https?|ftp)://[^\\s/?#]+([/?#]\\S*)?$",
            Pattern.CASE_INSENSITIVE);

    /**
     * Eleven digits, starting with 1 and a second digit from 3 to 9, e.g. 13812345678.
     */
    private static final Pattern CELLPHONE = Pattern.compile("^1[3-9]\\d{9}$");

    /** 固定电话：可带区号和分机号，如 0512-68001234-801 */
    private static final Pattern TELEPHONE = Pattern.compile("^(0\\d{2,3}-?)?[1-9]\\d{6,7}(-\\d{1,6})?$");

    /** 手机号和/或短号（3-6 位），如 13812345678、666、13812345678/666 */
    private static final Pattern PHONE_WITH_SHORT_NUM = Pattern
            .compile("^(1[3-9]\\d{9}([,;/，；]\\d{3,6})?|\\d{3,6})$");

    /** 组织机构代码（XXXXXXXX-X）或 18 位统一社会信用代码 */
    private static final Pattern ORG_CODE = Pattern
            .compile("^([0-9A-Z]{8}-?[0-9X]|[0-9A-HJ-NPQRTUWXY]{2}\\d{6}[0-9A-HJ-NPQRTUWXY]{10})$");

    /** 投资项目代码，如 2017-320500-47-03-012345 */
    private static final Pattern PROJECT_CODE = Pattern.compile("^\\d{4}-\\d{6}-\\d{2}-\\d{2}-\\d{6}$");

    /**
     * Either 18 characters (a 6-digit region starting 1-9, a birth date with year 18xx to 20xx, 3
     * digits, then a digit or X/x) or 15 digits with a two-digit year; the day is any of 01 to 31.
     */
    private static final Pattern IDENTITY_NUMBER = Pattern
            .compile("^[1-9]\\d{5}((18|19|20)\\d{2}(0[1-9]|1[0-2])(0[1-9]|[12]\\d|3[01])\\d{3}[\\dXx]"
                    + "|\\d{2}(0[1-9]|1[0-2])(0[1-9]|[12]\\d|3[01])\\d{3})$");

    /**
     * Exactly six digits.
     */
    private static final Pattern POST_CODE = Pattern.compile("^\\d{6}$");

    public static boolean isNumber(String s)
    {
        return matches(NUMBER, s);
    }

    public static boolean checkEmail(String s)
    {
        return matches(EMAIL, s);
    }

    public static boolean checkURL(String s)
    {
        return matches(URL, s);
    }

    public static boolean checkCellphone(String s)
    {
        return matches(CELLPHONE, s);
    }

    public static boolean checkTelephone(String s)
    {
        return matches(TELEPHONE, s);
    }

    public static boolean checkPhoneWithShortNum(String s)
    {
        return matches(PHONE_WITH_SHORT_NUM, s);
    }

    public static boolean checkOrgCode(String s)
    {
        return matches(ORG_CODE, s);
    }

    public static boolean checkProjectCode(String s)
    {
        return matches(PROJECT_CODE, s);
    }

    public static boolean checkIdentityNumber(String s)
    {
        return matches(IDENTITY_NUMBER, s);
    }

    public static boolean checkPostCode(String s)
    {
        return matches(POST_CODE, s);
    }

    private static boolean matches(Pattern pattern, String s)
    {
        // Pattern.matches requires the entire input to match, not just a substring.
        return s != null && pattern.matcher(s).matches();
    }
}
