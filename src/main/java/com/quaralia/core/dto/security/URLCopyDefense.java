/*
 * Appends a per-user secret and the login id to each configured URL fragment found in outgoing
 * text, so that a copied link carries the identity it was issued for. Both URL lists come from
 * semicolon-separated system parameters, which are read again on every call through ConfigUtil.
 * encode scans the text once for each configured fragment. It extends each match up to the next
 * stop character and inserts the query suffix there, unless the link already carries one.
 */
package com.quaralia.core.dto.security;

import com.quaralia.authenticator.identity.Authenticator;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.security.crypto.AESUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * URL 防拷贝：配置的地址片段（security_urlcopy_defense_urls）在应答中带上 complexUrlSecretParam 和
 * frameLoginID，只能以该用户身份打开；security_urlcopy_defense_skipips 中的 IP 免检
 */
public final class URLCopyDefense
{
    /**
     * A URL inside JSON or HTML text ends at the first of these characters: quotes, angle
     * brackets, space, tab, CR, LF or backslash.
     */
    private static final String STOP = "\"'<> \t\r\n\\";

    private URLCopyDefense()
    {
    }

    public static List<String> getUrlCopyDefenseList()
    {
        return list("security_urlcopy_defense_urls");
    }

    public static List<String> getUrlCopyDefenseSkipIpList()
    {
        return list("security_urlcopy_defense_skipips");
    }

    /**
     * Splits on ';' only, not ','. Each item is trimmed and blank items are dropped, so an unset
     * key gives an empty list, never null.
     */
    private static List<String> list(String key)
    {
        List<String> list = new ArrayList<>();
        String value = ConfigUtil.getFrameConfigPropertiesPrior(key);
        if (value != null) {
            for (String item : value.split(";")) {
                if (!item.trim().isEmpty()) {
                    list.add(item.trim());
                }
            }
        }
        return list;
    }

    /**
     * 以当前用户改写文本中的防拷贝地址
     */
    public static String encode(String json)
    {
        return encode(json, Authenticator.getCurrentIdentity());
    }

    /**
     * 在文本中每个防拷贝地址的末尾加上 complexUrlSecretParam 和 frameLoginID（已有的不再加）
     */
    public static String encode(String json, String loginId)
    {
        List<String> urls = getUrlCopyDefenseList();
        if (json == null || loginId == null || loginId.isEmpty() || urls.isEmpty()) {
            return json;
        }
        // Built once per call from the encrypted login id and the URL-encoded plain id; for
        // example, loginId "a b" gives frameLoginID=a+b.
        String secret = "complexUrlSecretParam=" + AESUtils.ecbEncrypt(loginId) + "&frameLoginID="
                + URLEncoder.encode(loginId, StandardCharsets.UTF_8);
        StringBuilder text = new StringBuilder(json);
        for (String url : urls) {
            int from = text.indexOf(url);
            while (from >= 0) {
                int end = from;
                // Extends from the match start to the first STOP character or the end of the text;
                // for example, in "/a/b.html?x=1" followed by a quote, the segment is
                // /a/b.html?x=1.
                while (end < text.length() && STOP.indexOf(text.charAt(end)) < 0) {
                    end++;
                }
                String segment = text.substring(from, end);
                if (!segment.contains("complexUrlSecretParam=")) {
                    // Uses ? when the segment has no query yet, otherwise &.
                    String add = (segment.indexOf('?') < 0 ? "?" : "&") + secret;
                    text.insert(end, add);
                    end += add.length();
                }
                // The next search starts after the segment and any inserted suffix, so the same
                // link is not matched twice.
                from = text.indexOf(url, end);
            }
        }
        return text.toString();
    }
}
