/*
 * Rewrites a URL so that its whole query string travels encrypted in one frameUrlSecretParam
 * parameter, and reverses that rewrite. encodeUrl reads its switches from frame configuration on
 * each call and can append the current login id, encrypted separately, after a marker. decodeUrl
 * decrypts through getDefaultDecodeData, cuts off the marker part and merges the plain parameters
 * back into the rest of the URL.
 */
package com.quaralia.core.dto.security;

import com.quaralia.authenticator.identity.Authenticator;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.security.DataEncryptionUtil;
import com.quaralia.core.utils.security.api.IReversibleEncryption;
import com.quaralia.core.utils.security.crypto.AESUtils;

/**
 * 地址参数加密：开启 security_urlparam_encode_enable 时，地址的参数部分连同当前用户加密后的登录名
 * 加密放入 frameUrlSecretParam
 */
public final class EpointSecurity
{
    /** 存放加密参数的参数名 */
    public static final String SECRET_PARAM = "frameUrlSecretParam";

    private static final String LOGINID_MARK = "@epoint_user_loginid=";

    private EpointSecurity()
    {
    }

    public static String encodeUrl(String url)
    {
        int q = url == null ? -1 : url.indexOf('?');
        // A URL with no query, one already encoded, or one where encoding is switched off by the
        // value 0 is returned unchanged; any other value, or none, enables encoding.
        if (q < 0 || url.contains(SECRET_PARAM + "=")
                || "0".equals(ConfigUtil.getFrameConfigPropertiesPrior("security_urlparam_encode_enable"))) {
            return url;
        }
        String query = url.substring(q + 1);
        // Example: for a.jsp?x=1 with a logged-in user, x=1 plus the marker and the encrypted
        // login id is encrypted as a whole, giving a.jsp?frameUrlSecretParam= followed by the
        // cipher text.
        if (!"0".equals(ConfigUtil.getFrameConfigPropertiesPrior("security_urlparam_encode_with_loginid"))) {
            String loginId = Authenticator.getCurrentIdentity();
            if (loginId != null && !loginId.isEmpty()) {
                query = query + LOGINID_MARK + DataEncryptionUtil.getInstanceReversible().encryption(loginId);
            }
        }
        return url.substring(0, q + 1) + SECRET_PARAM + "=" + AESUtils.ecbEncrypt(query);
    }

    /**
     * 还原 encodeUrl 加密的地址（去掉登录名部分）；普通地址原样返回
     */
    public static String decodeUrl(String url)
    {
        int p = url == null ? -1 : url.indexOf(SECRET_PARAM + "=");
        if (p < 0) {
            return url;
        }
        // Only the secret parameter's value, up to the next &, is decrypted; the other parameters
        // are kept, and the decrypted ones are appended after them.
        int end = url.indexOf('&', p);
        String query = getDefaultDecodeData(url.substring(p + SECRET_PARAM.length() + 1, end < 0 ? url.length() : end));
        int mark = query.indexOf(LOGINID_MARK);
        if (mark >= 0) {
            query = query.substring(0, mark);
        }
        String rest = url.substring(0, p) + (end < 0 ? "" : url.substring(end + 1));
        // A ? or & left dangling by removing the parameter is dropped before rejoining, e.g.
        // a.jsp?frameUrlSecretParam=... becomes a.jsp and then a.jsp?x=1.
        if (rest.endsWith("?") || rest.endsWith("&")) {
            rest = rest.substring(0, rest.length() - 1);
        }
        return query.isEmpty() ? rest : rest + (rest.indexOf('?') < 0 ? "?" : "&") + query;
    }

    /**
     * 配置 security_urlparam_encrypt_class 给出的自定义可逆加密；未配置时为 null
     */
    public static IReversibleEncryption getEncryptImpl()
    {
        String cls = ConfigUtil.getFrameConfigPropertiesPrior("security_urlparam_encrypt_class");
        if (cls == null || cls.trim().isEmpty()) {
            return null;
        }
        try {
            // The class needs an accessible no-argument constructor; any reflection failure
            // becomes an IllegalStateException.
            return (IReversibleEncryption) Class.forName(cls.trim()).getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException e) {
            throw new IllegalStateException("无法创建地址参数加密实现 " + cls, e);
        }
    }

    /**
     * 用内置加密解开 frameUrlSecretParam 的值：&lt;参数&gt;@epoint_user_loginid=&lt;加密的登录名&gt;
     */
    public static String getDefaultDecodeData(String data)
    {
        return AESUtils.ecbDecrypt(data);
    }
}
