/*
 * Builds absolute links for applications from per-application base URLs held in maps supplied by
 * the caller.
 */
package com.quaralia.core.utils.app;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * 应用链接：把应用的相对地址按地址类型拼成完整地址
 */
public class AppUtil
{
    private AppUtil()
    {
    }

    /**
     * urlType 为 inner 用根地址、outer 用配置地址、realm 用真实地址；应用没有该地址时原样返回 url。
     * 给出 messageGuid 且应用有回调地址时，经回调地址带上 messageGuid 与完整地址。
     */
    public static String getFinalLinkUrl(Map<String, String> keyCallbackUrlMap, Map<String, String> keyRootUrlMap,
            Map<String, String> keyOuterUrlMap, Map<String, String> keyRealUrlMap, String appKey, String urlType,
            String url, String messageGuid)
    {
        // Any urlType other than outer or realm, null included, uses the root map.
        Map<String, String> bases = "outer".equals(urlType) ? keyOuterUrlMap
                : "realm".equals(urlType) ? keyRealUrlMap : keyRootUrlMap;
        String base = bases == null ? null : bases.get(appKey);
        // A missing or blank base returns url unchanged, without wrapping it in the callback.
        if (base == null || base.trim().isEmpty()) {
            return url;
        }
        String full = join(base.trim(), url);
        String callback = keyCallbackUrlMap == null ? null : keyCallbackUrlMap.get(appKey);
        if (messageGuid != null && !messageGuid.trim().isEmpty() && callback != null && !callback.trim().isEmpty()) {
            String cb = callback.trim();
            // A relative callback is joined to the same base; one starting with http is used as it
            // is.
            if (!cb.startsWith("http")) {
                cb = join(base.trim(), cb);
            }
            // Both values are URL-encoded so that the full link survives as a single query
            // parameter.
            return cb + (cb.indexOf('?') >= 0 ? "&" : "?") + "messageGuid=" + enc(messageGuid) + "&url=" + enc(full);
        }
        return full;
    }

    private static String join(String base, String url)
    {
        // Joins with exactly one slash: base/ plus /x and base plus x both give base/x.
        if (base.endsWith("/") && url.startsWith("/")) {
            return base + url.substring(1);
        }
        if (!base.endsWith("/") && !url.startsWith("/")) {
            return base + "/" + url;
        }
        return base + url;
    }

    private static String enc(String s)
    {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
