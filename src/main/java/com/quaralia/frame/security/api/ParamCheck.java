/*
 * Scans every value of every request parameter for script markup and for configured SQL fragments,
 * stopping at the first value that fails. checkAll walks the parameter map. check tests each value
 * against the script pattern first, then tests the lower-cased value against the fragment list
 * from InitConfigFile.
 */
package com.quaralia.frame.security.api;

import com.quaralia.frame.security.util.InitConfigFile;
import com.quaralia.frame.security.util.ReturnResult;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 请求参数安全检查（脚本注入、SQL注入片段）
 */
public class ParamCheck
{
    /**
     * Matches script or iframe tags, javascript: and vbscript: schemes, on...= event attributes,
     * img tags with src, and CSS expression(. Matching ignores case, so "<SCRIPT" and "onclick ="
     * both match.
     */
    private static final Pattern XSS = Pattern.compile(
            "<\\s*script|<\\s*iframe|javascript\\s*:|vbscript\\s*:|\\bon[a-z]+\\s*=|<\\s*img[^>]*\\bsrc\\s*=|expression\\s*\\(",
            Pattern.CASE_INSENSITIVE);

    private ParamCheck()
    {
    }

    /**
     * 检查请求的全部参数；通过时 getSuccess() 为 true
     */
    public static ReturnResult checkAll(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
            String[] values = entry.getValue();
            if (values == null) {
                continue;
            }
            for (String value : values) {
                ReturnResult result = check(entry.getKey(), value);
                // Returns the first failure; the values after it are not checked.
                if (!result.getSuccess()) {
                    return result;
                }
            }
        }
        return ReturnResult.ok();
    }

    private static ReturnResult check(String name, String value)
    {
        if (value == null || value.isEmpty()) {
            return ReturnResult.ok();
        }
        if (XSS.matcher(value).find()) {
            // The log text carries the parameter name and the raw value, while the text shown to
            // the user carries neither.
            return ReturnResult.fail("E300001", "参数 " + name + " 含有脚本：" + value, "请求参数含有非法脚本内容！");
        }
        // InitConfigFile stores fragments in lower case, so lowering the value makes the match
        // ignore case. For example, a fragment "select " catches "SELECT *".
        String lower = value.toLowerCase();
        if (InitConfigFile._inputBox_SqlIndataList != null) {
            for (String fragment : InitConfigFile._inputBox_SqlIndataList) {
                if (lower.contains(fragment)) {
                    return ReturnResult.fail("E300002", "参数 " + name + " 含有 " + fragment + "：" + value,
                            "请求参数含有非法字符！");
                }
            }
        }
        return ReturnResult.ok();
    }
}
