/*
 * Static helpers that read the current page request from a RequestContext: the raw cmdParams and
 * commonDto text, and single attributes of submitted components.
 */
package com.quaralia.core.dto;

import com.alibaba.fastjson.JSON;

/**
 * 读取当前页面请求的各部分
 */
public final class CoreUtil
{
    private CoreUtil()
    {
    }

    /**
     * 提交的 cmdParams 原文；未提交时为 {}
     */
    public static String getCmdParams(RequestContext context)
    {
        String params = context.getCmdParams();
        // Blank or whitespace-only params become the empty JSON object, so callers can parse the
        // result without a null check.
        return params == null || params.trim().isEmpty() ? "{}" : params;
    }

    /**
     * 提交的 commonDto 原文
     */
    public static String getCommonDto(RequestContext context)
    {
        return context.getCommondto();
    }

    /**
     * 提交的 id 为 componentId 的组件的属性 attrName；没有时为 null
     */
    public static String getComponentAttr(RequestContext context, String componentId, String attrName)
    {
        for (Component item : context.getComponents()) {
            if (componentId.equals(item.getId())) {
                // The key value returns the component's posted value; any other key reads the raw
                // submitted attribute through View, and JSON objects or arrays come back as their
                // JSON text rather than a map's toString.
                Object value = "value".equals(attrName) ? item.getValue() : ((View) item).getAttr(attrName);
                return value == null ? null : value instanceof JSON ? ((JSON) value).toJSONString() : value.toString();
            }
        }
        return null;
    }
}
