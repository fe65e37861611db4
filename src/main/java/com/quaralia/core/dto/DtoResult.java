/*
 * Collects the response of one page request in mutable containers that the lifecycle and
 * components fill in place, then serializes them once with fastjson. The getters return the live
 * status, controls list and custom map, so callers add to them directly.
 */
package com.quaralia.core.dto;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 一次页面请求的应答：{"status":{code,text,url},"controls":[...],"custom":{...},"result":...}
 */
public class DtoResult
{
    private final Status status = new Status();

    private final List<Object> controls = new ArrayList<>();

    private final Map<String, Object> custom = new LinkedHashMap<>();

    private Object result;

    public Status getStatus()
    {
        return status;
    }

    public List<Object> getControls()
    {
        return controls;
    }

    public Map<String, Object> customData()
    {
        return custom;
    }

    public Object getResult()
    {
        return result;
    }

    public void setResult(Object result)
    {
        this.result = result;
    }

    public String toJson()
    {
        // LinkedHashMap fixes the key order to status, controls, custom, result; WriteMapNullValue
        // keeps a null result as result:null, dates use fastjson's date format instead of
        // milliseconds, and an object shared between controls is written in full each time instead
        // of as a $ref.
        Map<String, Object> map = new LinkedHashMap<>();
        Map<String, Object> st = new LinkedHashMap<>();
        st.put("code", status.getCode());
        st.put("text", status.getText());
        st.put("url", status.getUrl());
        map.put("status", st);
        map.put("controls", controls);
        map.put("custom", custom);
        map.put("result", result);
        return JSON.toJSONString(map, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat,
                SerializerFeature.DisableCircularReferenceDetect);
    }

    /**
     * 应答状态：200 正常，307 + url 为 ajax 跳转
     */
    public static class Status
    {
        /**
         * These defaults give a normal 200 with empty text and url, so only errors and redirects
         * set them.
         */
        private int code = 200;

        private String text = "";

        private String url = "";

        public int getCode()
        {
            return code;
        }

        public void setCode(int code)
        {
            this.code = code;
        }

        public String getText()
        {
            return text;
        }

        public void setText(String text)
        {
            this.text = text;
        }

        public String getUrl()
        {
            return url;
        }

        public void setUrl(String url)
        {
            this.url = url;
        }
    }
}
