/*
 * Encrypts and decrypts UTF-8 text with AES in ECB mode with PKCS5 padding, and exchanges
 * ciphertext as lowercase hex. Every call builds a fresh Cipher through cipher(), which reads the
 * configured key text and derives a 128-bit key from it. A changed key value therefore takes
 * effect on the next call.
 */
package com.quaralia.core.utils.security.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.string.StringUtil;

/**
 * AES/ECB 加解密（密钥取配置 security_aes_key，必须配置），密文为十六进制
 */
public class AESUtils
{
    public static String ecbEncrypt(String plain)
    {
        try {
            byte[] out = cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(out);
        }
        catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String ecbDecrypt(String cipher)
    {
        try {
            // parseHex throws IllegalArgumentException on odd length or non-hex characters. That
            // is the same type used below for a wrong key or bad padding.
            byte[] out = cipher(Cipher.DECRYPT_MODE).doFinal(HexFormat.of().parseHex(cipher));
            return new String(out, StandardCharsets.UTF_8);
        }
        catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("AES解密失败", e);
        }
    }

    private static Cipher cipher(int mode) throws GeneralSecurityException
    {
        String key = ConfigUtil.getConfigValue("security_aes_key");
        if (StringUtil.isBlank(key)) {
            throw new IllegalStateException("未配置 security_aes_key");
        }
        // The key is the first 16 bytes of the SHA-256 digest of the key text. Any non-blank text
        // of any length therefore yields a valid AES-128 key.
        byte[] keyBytes = Arrays.copyOf(
                MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), 16);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"));
        return cipher;
    }
}
