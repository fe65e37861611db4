/*
 * Issues and checks self-contained mobile user tokens signed with HMAC-SHA256. createToken encodes
 * the user id with an expiry time, signs the encoded text with a key loaded once when ValiDate
 * initializes, and joins the two with a dot. validateToken recomputes the signature before
 * decoding anything, then checks the expiry. Apart from the key, no state is kept on the server.
 */
package com.quaralia.frame.mobile;

import com.quaralia.authenticator.asutils.SSOConfigEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.LoggerFactory;

/**
 * 移动端安全
 */
public class F922MobileService4EpointOASecurity
{
    private F922MobileService4EpointOASecurity()
    {
    }

    /**
     * 移动端自有的用户令牌（长度不为32，以区别于OAuth访问令牌）：Base64URL(userGuid:过期毫秒) + "." + HmacSHA256签名。
     * 密钥为配置 mobile_token_secret（未配置时每次启动随机生成），有效期为 mobile_token_validhours 小时（默认24）。
     */
    public static class ValiDate
    {
        /**
         * Loaded once during static initialization. With a random key, tokens issued before a
         * restart, or by another process, fail validation.
         */
        private static final byte[] KEY = loadKey();

        private ValiDate()
        {
        }

        private static byte[] loadKey()
        {
            String secret = SSOConfigEnvironment.getConfigValue("mobile_token_secret");
            if (secret != null && !secret.isEmpty()) {
                return secret.getBytes(StandardCharsets.UTF_8);
            }
            LoggerFactory.getLogger(ValiDate.class).warn("未配置 mobile_token_secret，移动端令牌在重启后失效");
            byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            return key;
        }

        public static String createToken(String userGuid) throws Exception
        {
            String hours = SSOConfigEnvironment.getConfigValue("mobile_token_validhours");
            // A setting of 2 gives 2 × 3,600,000 = 7,200,000 ms. A value that is not numeric
            // throws NumberFormatException.
            long validMillis = (hours == null || hours.isEmpty() ? 24L : Long.parseLong(hours)) * 3600000L;
            String payload = Base64.getUrlEncoder().withoutPadding()
                    .encodeToString((userGuid + ":" + (System.currentTimeMillis() + validMillis))
                            .getBytes(StandardCharsets.UTF_8));
            // Both parts use URL-safe Base64 without padding, so neither contains a dot and the
            // last dot always separates them.
            return payload + "." + sign(payload);
        }

        /**
         * 令牌对应的用户标识；令牌无效或过期时为null
         */
        public static String validateToken(String token) throws Exception
        {
            if (token == null || token.indexOf('.') < 0) {
                return null;
            }
            String payload = token.substring(0, token.lastIndexOf('.'));
            String signature = token.substring(token.lastIndexOf('.') + 1);
            // The encoded signatures are compared in constant time. Because the check comes before
            // decoding, an unsigned or altered payload is never parsed.
            if (!MessageDigest.isEqual(sign(payload).getBytes(StandardCharsets.UTF_8),
                    signature.getBytes(StandardCharsets.UTF_8))) {
                return null;
            }
            String text;
            try {
                text = new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8);
            }
            catch (IllegalArgumentException e) {
                return null;
            }
            // Using the last colon keeps a user id that itself contains colons intact. A colon at
            // position 0 means an empty user id, so that token is rejected.
            int colon = text.lastIndexOf(':');
            // The token is valid up to and including its expiry millisecond and is rejected only
            // after it.
            if (colon <= 0 || System.currentTimeMillis() > Long.parseLong(text.substring(colon + 1))) {
                return null;
            }
            return text.substring(0, colon);
        }

        private static String sign(String payload) throws Exception
        {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
        }
    }
}
