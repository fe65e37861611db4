/*
 * Reads one component's posted JSON map into name fields and parsed data options. Construction
 * only copies values as strings; validate must be called separately to reject names outside the
 * allowed characters. Subclasses extend both the constructor and validate, and the value and text
 * field getters substitute defaults for empty input.
 */
package com.quaralia.core.dto.query;

import com.alibaba.fastjson.JSON;
import com.quaralia.core.exception.paramcheck.ParamCheckException;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * 一个组件提交的状态：id、数据方法、值/文本字段名、data-options
 */
public class CommonQuery
{
    /**
     * Letters, digits, underscore, hyphen, dot, colon and dollar only; the star also accepts the
     * empty string.
     */
    private static final Pattern NAME = Pattern.compile("[\\w\\-.:$]*");

    private final String id;

    private final String action;

    private final String valueField;

    private final String textField;

    private final Map<String, Object> dataOptionsMap;

    @SuppressWarnings("unchecked")
    public CommonQuery(Map<String, Object> json)
    {
        id = str(json.get("id"));
        action = str(json.get("action"));
        valueField = str(json.get("valueField"));
        textField = str(json.get("textField"));
        Object options = json.get("dataOptions");
        // dataOptions may arrive as a JSON string or as an already parsed map; anything else,
        // including a blank string, leaves the map null.
        if (options instanceof String && !((String) options).trim().isEmpty()) {
            options = JSON.parseObject((String) options);
        }
        dataOptionsMap = options instanceof Map ? (Map<String, Object>) options : null;
    }

    protected static String str(Object value)
    {
        return value == null ? null : value.toString();
    }

    /**
     * 校验提交的名称类字符串（id、方法名、字段名），不合规则抛 ParamCheckException
     */
    public void validate()
    {
        check("id", id);
        check("action", action);
        check("valueField", valueField);
        check("textField", textField);
    }

    protected void check(String name, String value)
    {
        // Null values pass, and only non-null values outside the pattern fail.
        if (value != null && !NAME.matcher(value).matches()) {
            throw new ParamCheckException("组件" + name + "【" + value + "】不满足校验规则");
        }
    }

    public String getId()
    {
        return id;
    }

    public String getAction()
    {
        return action;
    }

    /** 选项的值字段，默认 id */
    public String getValueField()
    {
        return valueField == null || valueField.isEmpty() ? "id" : valueField;
    }

    /** 选项的文本字段，默认 text */
    public String getTextField()
    {
        return textField == null || textField.isEmpty() ? "text" : textField;
    }

    public Map<String, Object> getDataOptionsMap()
    {
        return dataOptionsMap;
    }
}
