/*
 * Round-trip tests for the crypto helpers in the forms the defenses use them: AES ECB, reversible
 * SM4 as hex, encrypted method parameters, DES-CBC of a URL-encoded login in GBK, MD5 of a stream,
 * and SM2 decryption. In most checks the encrypting side is built independently of the decrypting
 * side, with plain JCE for DES and BouncyCastle for SM2. Both sides must therefore agree on mode,
 * byte order, encoding and charset.
 */
package com.quaralia.core.utils.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.junit.jupiter.api.Test;

import com.quaralia.core.utils.code.EncodeUtil;
import com.quaralia.core.utils.security.crypto.AESUtils;
import com.quaralia.core.utils.security.crypto.DESUtils;
import com.quaralia.core.utils.security.crypto.MDUtils;
import com.quaralia.core.utils.security.crypto.ParamEncryptUtil;
import com.quaralia.core.utils.security.crypto.sm.sm2.SM2ClientUtil;

class CryptoUtilsTest
{
    @Test
    void symmetricRoundTripsAsTheDefensesUseThem() throws Exception
    {
        // BaseController keeps pageUrl AES-encrypted in the view data
        String url = "frame/pages/basic/user/userlist.html";
        assertEquals(url, AESUtils.ecbDecrypt(AESUtils.ecbEncrypt(url)));

        // SessionChangeDefense / ReplayAttackDefense: reversible SM4, tampering gives ""
        DataEncryptionUtil sm4 = DataEncryptionUtil.getInstanceReversible("SM4", null, null);
        String token = sm4.encryption("uid1;admin;1700000000000");
        assertTrue(token.matches("[0-9a-f]+"));
        assertEquals("uid1;admin;1700000000000", sm4.decryption(token));
        // Replacing the last hex byte with 00 corrupts the ciphertext; decryption then answers
        // empty text instead of throwing.
        assertEquals("", sm4.decryption(token.substring(0, token.length() - 2) + "00"));
        assertEquals("admin", DataEncryptionUtil.getInstanceReversible().decryption(
                DataEncryptionUtil.getInstanceReversible().encryption("admin")));

        // XssEncodeDefense → MethodParamsDefense
        String enc = ParamEncryptUtil.encrypt("row-guid-1", "admin", "userlistaction");
        // Encrypted text carries the paramsEnc prefix; decryptAll returns the content together
        // with the login id and action name it was bound to.
        assertTrue(enc.startsWith("paramsEnc"));
        Map<String, String> map = ParamEncryptUtil.decryptAll(enc);
        assertEquals("row-guid-1", map.get("content"));
        assertEquals("admin", map.get("loginId"));
        assertEquals("userlistaction", map.get("actionName"));

        // an outside component DES-encrypts the URL-encoded login id; SessionChangeDefense reads it back
        System.setProperty("security_des_key", "k3y-des!");
        System.setProperty("security_des_iv", "1v-des!!");
        Cipher des = Cipher.getInstance("DES/CBC/PKCS5Padding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("k3y-des!".getBytes(), "DES"),
                new IvParameterSpec("1v-des!!".getBytes()));
        // Order on the sending side: URL-encode the name, take GBK bytes, DES-encrypt, Base64. The
        // reading side undoes it by decrypting with GBK and then URL-decoding through
        // EncodeUtil.decode.
        String sent = Base64.getEncoder().encodeToString(
                des.doFinal(URLEncoder.encode("张三", "UTF-8").getBytes("GBK")));
        assertEquals("张三", EncodeUtil.decode(DESUtils.cbcEncodingDecrypt(sent, "GBK")));

        // EditorUtil9: MD5 of the uploaded file
        assertEquals("900150983cd24fb0d6963f7d28e17f72",
                MDUtils.md5Hex(new ByteArrayInputStream("abc".getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    void sm2DecryptsWhatThePageEncryptsWithThePublishedKey() throws Exception
    {
        SM2ClientUtil util = SM2ClientUtil.getInstance();
        // Builds a separate BouncyCastle SM2 encryptor from the hex public key the util publishes,
        // so decryption is tested against ciphertext the util did not produce.
        X9ECParameters curve = GMNamedCurves.getByName("sm2p256v1");
        ECDomainParameters domain = new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN(),
                curve.getH());
        ECPublicKeyParameters pub = new ECPublicKeyParameters(
                curve.getCurve().decodePoint(HexFormat.of().parseHex(util.getSm2PubKey())), domain);
        // C1C3C2 puts the curve point first, then the hash, then the data, and the hex string
        // keeps that order.
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom(pub, new java.security.SecureRandom()));
        byte[] plain = "uid-9;abc123".getBytes(StandardCharsets.UTF_8);
        String hex = HexFormat.of().formatHex(engine.processBlock(plain, 0, plain.length));
        assertEquals("uid-9;abc123", util.decrypt(hex));
        // front-end libraries often drop the 04 prefix of C1
        assertEquals("uid-9;abc123", util.decrypt(hex.substring(2)));
    }
}
