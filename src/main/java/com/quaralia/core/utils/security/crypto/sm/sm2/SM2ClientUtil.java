/*
 * Holds one SM2 key pair on the sm2p256v1 curve, created once when the class loads. The private
 * scalar is read as hex from configuration, or drawn at random from [1, n-1] when none is
 * configured. The public key is the base point G multiplied by that scalar. Pages encrypt with the
 * key from getSm2PubKey, and decrypt turns their hex ciphertext back into UTF-8 text by trying
 * several byte layouts.
 */
package com.quaralia.core.utils.security.crypto.sm.sm2;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.util.BigIntegers;

import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.string.StringUtil;

/**
 * SM2 密钥对（私钥取配置 security_sm2_privatekey，空时随机生成私钥；公钥由私钥算出）。
 * 页面用公钥加密，密文为十六进制 C1C3C2（C1 可省去 04 前缀），也接受 C1C2C3。
 */
public class SM2ClientUtil
{
    private static final SM2ClientUtil INSTANCE = new SM2ClientUtil();

    private final ECPrivateKeyParameters privateKey;

    private final String publicKey;

    private SM2ClientUtil()
    {
        X9ECParameters curve = GMNamedCurves.getByName("sm2p256v1");
        ECDomainParameters domain = new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN(),
                curve.getH());
        String key = ConfigUtil.getConfigValue("security_sm2_privatekey");
        // A randomly drawn key lives only as long as the loaded class. Ciphertext made for it
        // cannot be read by another process or after a restart.
        BigInteger d = StringUtil.isBlank(key)
                ? BigIntegers.createRandomInRange(BigInteger.ONE, curve.getN().subtract(BigInteger.ONE), new SecureRandom())
                : new BigInteger(key.trim(), 16);
        privateKey = new ECPrivateKeyParameters(d, domain);
        // getEncoded(false) gives the uncompressed point: 0x04 followed by the 32-byte x and y
        // coordinates. The hex string is therefore 130 characters long.
        publicKey = HexFormat.of().formatHex(domain.getG().multiply(d).normalize().getEncoded(false));
    }

    public static SM2ClientUtil getInstance()
    {
        return INSTANCE;
    }

    /**
     * 公钥：04 + x + y 的十六进制
     */
    public String getSm2PubKey()
    {
        return publicKey;
    }

    public String decrypt(String cipher)
    {
        String hex = cipher.trim();
        // Hex that already starts with 04 is tried as given and then with another 04 in front.
        // Other input is tried only with 04 added, which restores a point prefix the page may
        // drop.
        String[] candidates = hex.startsWith("04") ? new String[] {hex, "04" + hex } : new String[] {"04" + hex };
        for (String candidate : candidates) {
            // Each candidate is tried as C1C3C2 and then as C1C2C3. The first attempt whose hash
            // check passes returns. Hex parse errors and wrong layouts alike fall through to the
            // next attempt.
            for (SM2Engine.Mode mode : new SM2Engine.Mode[] {SM2Engine.Mode.C1C3C2, SM2Engine.Mode.C1C2C3 }) {
                try {
                    SM2Engine engine = new SM2Engine(mode);
                    engine.init(false, privateKey);
                    byte[] data = HexFormat.of().parseHex(candidate);
                    return new String(engine.processBlock(data, 0, data.length), StandardCharsets.UTF_8);
                }
                catch (InvalidCipherTextException | RuntimeException e) {
                    // 换下一种密文布局再试
                }
            }
        }
        throw new IllegalArgumentException("SM2解密失败");
    }
}
