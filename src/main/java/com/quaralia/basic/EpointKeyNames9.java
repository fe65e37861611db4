/*
 * Holds a shared whitespace pattern and lp, which fills numbered placeholders in a message.
 */
package com.quaralia.basic;

import java.util.regex.Pattern;

/**
 * 框架公用键值与多语言格式化
 */
public class EpointKeyNames9
{
    /**
     * 去掉待办标题中的空白与换行
     */
    public static Pattern myRegex = Pattern.compile("\\s*|\t|\r|\n");

    private EpointKeyNames9()
    {
    }

    /**
     * 多语言格式化：没有译文时原样返回中文，并以 params 依次替换 {0}、{1}…
     */
    public static String lp(String chinese, String... params)
    {
        String text = chinese;
        if (text == null || params == null) {
            return text;
        }
        // Each {i} is replaced wherever it occurs, and a null parameter is replaced by the empty
        // string: lp("{0} of {1}", "3", null) gives "3 of ".
        for (int i = 0; i < params.length; i++) {
            text = text.replace("{" + i + "}", params[i] == null ? "" : params[i]);
        }
        return text;
    }
}
