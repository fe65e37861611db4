/*
 * Computes the lowercase-hex MD5 of everything an input stream yields, reading it in 8 KB chunks.
 * The stream is closed on return and on failure.
 */
package com.quaralia.core.utils.security.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * 消息摘要工具
 */
public class MDUtils
{
    /**
     * 流的 MD5（小写十六进制），读完后关闭流
     */
    public static String md5Hex(InputStream in)
    {
        try (InputStream input = in) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                md5.update(buffer, 0, n);
            }
            return HexFormat.of().formatHex(md5.digest());
        }
        catch (IOException e) {
            // I/O errors are turned into unchecked exceptions so callers need no throws clause.
            // The stream is still closed before this is thrown.
            throw new UncheckedIOException(e);
        }
        catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
