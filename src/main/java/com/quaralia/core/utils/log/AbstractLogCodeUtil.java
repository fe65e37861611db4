/*
 * Subclasses register codes with addLogMap, each holding a message template and an optional hint,
 * and getMsg turns a code plus arguments into "message;code[;hint]". For example, template "user
 * [_REG1_] missing", code E01, hint "check id" and argument "bob" give "user bob missing;E01;check
 * id".
 */
package com.quaralia.core.utils.log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 一个子系统的编码日志消息表：getMsg 以 "消息;编码;提示" 的形式给出，消息中的 [_REG1_]、[_REG2_]… 依次替换为参数
 */
public abstract class AbstractLogCodeUtil
{
    private final Map<String, String[]> logMap = new ConcurrentHashMap<>();

    protected void addLogMap(String code, String messageTemplate, String hint)
    {
        // Registering a code again replaces its earlier template and hint.
        logMap.put(code, new String[] {messageTemplate, hint });
    }

    public abstract String getFlagName();

    public abstract String getSubSystemType();

    public String getMsg(String code, Object... args)
    {
        String[] entry = logMap.get(code);
        String msg;
        if (entry != null) {
            msg = entry[0];
            // Placeholders without a matching argument stay in the text, and extra arguments are
            // ignored; a null array leaves the template as is.
            for (int i = 0; args != null && i < args.length; i++) {
                // replace swaps every occurrence of the placeholder, and a null argument becomes
                // the text "null".
                msg = msg.replace("[_REG" + (i + 1) + "_]", String.valueOf(args[i]));
            }
        }
        else {
            // 未登记的编码：有参数用参数，否则用子系统名
            msg = args != null && args.length > 0 ? String.valueOf(args[0]) : getSubSystemType();
        }
        String result = msg + ";" + code;
        // A null or empty hint adds no trailing separator, so the result ends with the code.
        if (entry != null && entry[1] != null && !entry[1].isEmpty()) {
            result += ";" + entry[1];
        }
        return result;
    }

    public String format(String message)
    {
        return "[" + getSubSystemType() + "] " + message;
    }
}
