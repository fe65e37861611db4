/*
 * Wraps java.util.Base64, passing null through as null in both directions.
 */
package com.quaralia.core.utils.code;

import java.util.Base64;

/**
 * 标准 Base64：编码无换行，解码容忍换行
 */
public class Base64Util
{
    private Base64Util()
    {
    }

    public static String encode(byte[] data)
    {
        return data == null ? null : Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decodeBuffer(String base64)
    {
        // The MIME decoder skips line breaks and any other characters outside the Base64 alphabet.
        return base64 == null ? null : Base64.getMimeDecoder().decode(base64);
    }
}
