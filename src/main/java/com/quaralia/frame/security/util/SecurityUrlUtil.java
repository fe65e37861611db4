/*
 * Extracts the host from a URL, first with java.net.URI. When URI finds no host or rejects the
 * string, it cuts away the scheme, path, query, fragment, user info and port by hand.
 */
package com.quaralia.frame.security.util;

import java.net.URI;

/**
 * 地址解析
 */
public class SecurityUrlUtil
{
    private SecurityUrlUtil()
    {
    }

    /**
     * 地址中的主机名（不含端口）
     */
    public static String getDomainName(String url)
    {
        if (url == null) {
            return null;
        }
        try {
            // A string such as "host:8080/a" parses with "host" as the scheme and no host, so it
            // falls through to text parsing.
            String host = URI.create(url.trim()).getHost();
            if (host != null) {
                return host;
            }
        }
        catch (IllegalArgumentException e) {
            // 按文本解析
        }
        String rest = url.trim();
        int scheme = rest.indexOf("://");
        if (scheme >= 0) {
            rest = rest.substring(scheme + 3);
        }
        for (char c : new char[] {'/', '?', '#' }) {
            int i = rest.indexOf(c);
            if (i >= 0) {
                rest = rest.substring(0, i);
            }
        }
        int at = rest.lastIndexOf('@');
        if (at >= 0) {
            rest = rest.substring(at + 1);
        }
        int colon = rest.lastIndexOf(':');
        // The port is cut at the last colon unless the rest ends with "]". "host:8080/a" gives
        // "host", "user@host:8080" gives "host", and "[::1]" is kept whole.
        return colon > 0 && !rest.endsWith("]") ? rest.substring(0, colon) : rest;
    }
}
