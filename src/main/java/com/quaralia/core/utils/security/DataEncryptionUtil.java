/*
 * Provides reversible SM4 or AES encryption in CBC mode with PKCS7 padding through Bouncy Castle,
 * producing lowercase hex ciphertext. Instances are cached per algorithm, key text and IV text.
 * Each instance turns its key and IV texts into 16 bytes by hashing them with SHA-256. Encryption
 * and decryption build a fresh cipher from those bytes on every call, so an instance holds no
 * per-call state.
 */
package com.quaralia.core.utils.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.RuntimeCryptoException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.string.StringUtil;

/**
 * 服务端可逆加密（SM4 或 AES，CBC 模式），密文为十六进制。
 * 密钥、向量为空时取配置 security_sm4_key、security_sm4_iv，各节点一致；未配置密钥时报错，向量再为空用内置值。
 */
public class DataEncryptionUtil
{
    private static final String DEFAULT_ALGORITHM = "SM4";

    /**
     * Used as the IV text when neither the argument nor security_sm4_iv supplies one; it is hashed
     * like any other IV text.
     */
    private static final String DEFAULT_IV = "quaralia-frame-sm4-iv";

    /**
     * Keyed by algorithm, key text and IV text joined with newlines; entries are never removed.
     */
    private static final Map<String, DataEncryptionUtil> INSTANCES = new ConcurrentHashMap<String, DataEncryptionUtil>();

    private final String algorithm;

    private final byte[] key;

    private final byte[] iv;

    private DataEncryptionUtil(String algorithm, String key, String iv)
    {
        this.algorithm = algorithm;
        // Both texts are cut to the first 16 bytes of their SHA-256 digest, matching the 128-bit
        // key and block size of SM4 and AES-128, so key text of any length works.
        this.key = derive(key);
        this.iv = derive(iv);
    }

    public static DataEncryptionUtil getInstance()
    {
        return getInstanceReversible();
    }

    public static DataEncryptionUtil getInstanceReversible()
    {
        return getInstanceReversible(DEFAULT_ALGORITHM, null, null);
    }

    public static DataEncryptionUtil getInstanceReversible(String algorithm, String key, String iv)
    {
        // Algorithm names are case-insensitive, so aes and AES select the same instance.
        String alg = StringUtil.isBlank(algorithm) ? DEFAULT_ALGORITHM : algorithm.trim().toUpperCase();
        if (!"SM4".equals(alg) && !"AES".equals(alg)) {
            throw new IllegalArgumentException("不支持的加密算法：" + algorithm);
        }
        // The SM4-named configuration entries are also used when AES is requested.
        String k = StringUtil.isBlank(key) ? requiredConfig("security_sm4_key") : key;
        String v = StringUtil.isBlank(iv) ? config("security_sm4_iv", DEFAULT_IV) : iv;
        // computeIfAbsent builds one instance per distinct combination; later calls with the same
        // texts return that same object.
        return INSTANCES.computeIfAbsent(alg + '\n' + k + '\n' + v, s -> new DataEncryptionUtil(alg, k, v));
    }

    public String encryption(String plain)
    {
        if (plain == null) {
            return null;
        }
        try {
            // UTF-8 bytes are padded up to a multiple of 16, and each block yields 32 hex
            // characters; for example, 20 bytes of text become 32 bytes, or 64 hex characters.
            return HexFormat.of().formatHex(process(true, plain.getBytes(StandardCharsets.UTF_8)));
        }
        catch (InvalidCipherTextException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 解密；密文为空或无法解密（被篡改）时返回空串
     */
    public String decryption(String cipher)
    {
        if (StringUtil.isBlank(cipher)) {
            return "";
        }
        try {
            return new String(process(false, HexFormat.of().parseHex(cipher.trim())), StandardCharsets.UTF_8);
        }
        catch (InvalidCipherTextException | IllegalArgumentException | RuntimeCryptoException e) {
            return "";
        }
    }

    /**
     * 取存储凭据中不可逆的密码摘要部分：去掉开头的 {算法} 标记
     */
    public String extractEncodedPassword(String storedCredential)
    {
        // {sha256}abc becomes abc; values that do not start with { or contain no }, and null, are
        // returned unchanged.
        if (storedCredential != null && storedCredential.startsWith("{") && storedCredential.indexOf('}') > 0) {
            return storedCredential.substring(storedCredential.indexOf('}') + 1);
        }
        return storedCredential;
    }

    private byte[] process(boolean encrypt, byte[] input) throws InvalidCipherTextException
    {
        // A new engine and a new padded CBC cipher on every call keep instances free of shared
        // mutable cipher state.
        BlockCipher engine = "AES".equals(algorithm) ? AESEngine.newInstance() : new SM4Engine();
        BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(engine),
                new PKCS7Padding());
        cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
        // getOutputSize gives an upper bound; the length actually written by processBytes plus
        // doFinal trims the buffer, which matters on decryption, where padding is removed.
        byte[] out = new byte[cipher.getOutputSize(input.length)];
        int len = cipher.processBytes(input, 0, input.length, out, 0);
        len += cipher.doFinal(out, len);
        return Arrays.copyOf(out, len);
    }

    private static String requiredConfig(String name)
    {
        String value = ConfigUtil.getConfigValue(name);
        if (StringUtil.isBlank(value)) {
            // Fails instead of falling back to a default, because no key is built in.
            throw new IllegalStateException("未配置加密密钥：" + name);
        }
        return value;
    }

    private static String config(String name, String defaultValue)
    {
        String value = ConfigUtil.getConfigValue(name);
        return StringUtil.isBlank(value) ? defaultValue : value;
    }

    private static byte[] derive(String text)
    {
        try {
            // Keeps the first 16 of the 32 digest bytes; the text is never null here, because
            // blank arguments are replaced before the constructor runs.
            return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)),
                    16);
        }
        catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
