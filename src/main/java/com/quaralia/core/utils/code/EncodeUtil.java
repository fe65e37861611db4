/*
 * UTF-8 wrappers over URLEncoder and URLDecoder that pass null through, plus a hand-written
 * decoder for text in escape() form.
 */
package com.quaralia.core.utils.code;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * URL 编解码（UTF-8），以及 JavaScript escape() 的反向
 */
public class EncodeUtil
{
    private EncodeUtil()
    {
    }

    public static String decode(String text)
    {
        return text == null ? null : URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    public static String encode(String text)
    {
        // URLEncoder writes spaces as +, not %20.
        return text == null ? null : URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    /** 还原 %XX 与 %uXXXX */
    public static String decodeByJs(String text)
    {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            // The %u form is checked first, so %u0041 becomes A instead of falling to the
            // two-digit case. Each escape becomes one char, so a surrogate pair needs two escapes.
            if (c == '%' && i + 1 < text.length() && text.charAt(i + 1) == 'u' && isHex(text, i + 2, 4)) {
                sb.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
                i += 6;
            }
            else if (c == '%' && isHex(text, i + 1, 2)) {
                // Two hex digits map to a single char in the range 0 to 255, not to a UTF-8 byte,
                // so %C3%A9 gives two characters.
                sb.append((char) Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 3;
            }
            else {
                // A % that is not followed by valid hex digits is kept as it is.
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    private static boolean isHex(String s, int from, int len)
    {
        // The bounds check comes first, so a trailing % or a short %u sequence is copied instead
        // of throwing.
        if (from + len > s.length()) {
            return false;
        }
        for (int i = from; i < from + len; i++) {
            if (Character.digit(s.charAt(i), 16) < 0) {
                return false;
            }
        }
        return true;
    }
}
