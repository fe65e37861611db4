/*
 * Decrypts data produced elsewhere with DES in CBC mode and PKCS5 padding. The key and IV are read
 * from configuration on every call and each is cut or zero-padded to 8 bytes. The ciphertext may
 * be hex or Base64, and the plaintext bytes are decoded with the caller's charset.
 */
package com.quaralia.core.utils.security.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.string.StringUtil;

/**
 * DES/CBC 解密外部组件加密的数据；密钥、向量取配置 security_des_key、security_des_iv（各取前 8 字节）
 */
public class DESUtils
{
    /**
     * 解密十六进制或 Base64 的密文，明文字节按 charset 解码
     */
    public static String cbcEncodingDecrypt(String cipher, String charset)
    {
        try {
            Cipher des = Cipher.getInstance("DES/CBC/PKCS5Padding");
            des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(bytes("security_des_key"), "DES"),
                    new IvParameterSpec(bytes("security_des_iv")));
            // Input made only of hex digit pairs is read as hex. Anything else goes to the MIME
            // Base64 decoder, which skips line breaks. For example, "0a1B" is hex, while "0a1"
            // falls through to Base64.
            byte[] data = cipher.matches("([0-9a-fA-F]{2})+") ? HexFormat.of().parseHex(cipher)
                    : Base64.getMimeDecoder().decode(cipher);
            // An unknown charset name is reported the same way as a decryption failure.
            return new String(des.doFinal(data), charset);
        }
        catch (GeneralSecurityException | java.io.UnsupportedEncodingException e) {
            throw new IllegalArgumentException("DES解密失败", e);
        }
    }

    private static byte[] bytes(String configKey)
    {
        String value = ConfigUtil.getConfigValue(configKey);
        if (StringUtil.isBlank(value)) {
            throw new IllegalStateException("未配置 " + configKey);
        }
        // Arrays.copyOf pads short values with zero bytes and truncates long ones. For example, a
        // 5-byte value becomes those 5 bytes plus 3 zeros.
        return Arrays.copyOf(value.getBytes(StandardCharsets.UTF_8), 8);
    }
}
