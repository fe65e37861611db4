package com.quaralia.core.utils.json;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * JSON 转换（fastjson）；日期写作 yyyy-MM-dd HH:mm:ss，不输出 $ref 引用
 */
public class JsonUtil
{
    private static final SerializerFeature[] WRITE = {SerializerFeature.WriteDateUseDateFormat,
            SerializerFeature.DisableCircularReferenceDetect };

    protected JsonUtil()
    {
    }

    public static String objectToJson(Object obj)
    {
        return JSON.toJSONString(obj, WRITE);
    }

    public static String listToJson(List<?> list)
    {
        return JSON.toJSONString(list, WRITE);
    }

    /** 接受 JSON 文本、Map（如 JSONObject）或其他对象；空白或 JSON null 得 null；返回可修改的 Map */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> jsonToMap(Object json)
    {
        if (json == null) {
            return null;
        }
        if (json instanceof Map) {
            return (Map<String, Object>) json;
        }
        if (json instanceof CharSequence) {
            String text = json.toString();
            if (text.trim().isEmpty()) {
                return null;
            }
            return JSON.parseObject(text, Feature.OrderedField);
        }
        return (JSONObject) JSON.toJSON(json);
    }

    public static Map<String, String> jsonToMapString(String json)
    {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        return JSON.parseObject(json, new TypeReference<Map<String, String>>()
        {
        }, Feature.OrderedField);
    }

    public static <T> List<T> jsonToList(String json, Class<T> cls)
    {
        return JSON.parseArray(json, cls);
    }

    public static <T> T jsonToObject(String json, Class<T> cls)
    {
        return JSON.parseObject(json, cls);
    }

    /** JSON 对象或数组文本时为 true */
    public static boolean isJson(String text)
    {
        if (text == null) {
            return false;
        }
        String t = text.trim();
        if (!(t.startsWith("{") && t.endsWith("}")) && !(t.startsWith("[") && t.endsWith("]"))) {
            return false;
        }
        try {
            JSON.parse(t);
            return true;
        }
        catch (RuntimeException e) {
            return false;
        }
    }
}
