/*
 * Base for credential matchers. Subclasses decide whether a token's credentials match; the helpers
 * delegate to a matcher registered under a flow name, or verify a time-limited HMAC-SHA256
 * timestamp credential. The timestamp check reports every failure by throwing
 * AuthenticationException and returns normally only on success.
 */
package com.quaralia.authenticator.loginflow.credentialsmatcher;

import com.quaralia.authenticator.asutils.SSOConfigEnvironment;
import com.quaralia.authenticator.factory.ContextBeanFactory;
import com.quaralia.authenticator.identity.Identity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.credential.CredentialsMatcher;

/**
 * 校验提交的凭证；不通过时抛出 AuthenticationException
 */
public abstract class NamedCredentialsMatcher implements CredentialsMatcher
{
    @Override
    public abstract boolean doCredentialsMatch(AuthenticationToken token, AuthenticationInfo info);

    /**
     * 执行登记在 flowName 下的自定义匹配器；true 表示已处理，跳过默认校验
     */
    protected boolean doCustomCredentialsMatcher(Identity identity, AuthenticationInfo info, String flowName)
    {
        NamedCredentialsMatcher custom = ContextBeanFactory.getInstance().getCustomCredentialsMatcher(flowName);
        // False covers both cases, no registered matcher and a registered matcher that rejected
        // the credentials, so callers cannot tell them apart from the result alone.
        return custom != null && custom.doCredentialsMatch(identity, info);
    }

    /**
     * 时间戳登录（55：登录名，56：用户标识）。凭证为 "毫秒时间戳.签名"，签名是以配置
     * timestamp_login_secret 为密钥对 "principal:毫秒时间戳" 的 HmacSHA256（十六进制）；
     * 时间戳须在 timestamp_login_validseconds（默认300）秒内。
     */
    protected void checkUserByTimestamp(String principal, String timestampCredential)
    {
        String secret = SSOConfigEnvironment.getConfigValue("timestamp_login_secret");
        // A missing or empty secret turns the whole feature off before any parsing; it also keeps
        // an empty key away from SecretKeySpec.
        if (secret == null || secret.isEmpty()) {
            throw new AuthenticationException("系统不能完成您的登录请求，未开启时间戳登录！");
        }
        String credential = timestampCredential == null ? "" : timestampCredential.trim();
        int dot = credential.indexOf('.');
        long stamp;
        try {
            // With no dot the whole string is parsed as the timestamp and the signature is taken
            // as empty, so it can never match; a null credential becomes "" and fails parsing
            // here.
            stamp = Long.parseLong(dot < 0 ? credential : credential.substring(0, dot));
        }
        catch (NumberFormatException e) {
            throw new AuthenticationException("系统不能完成您的登录请求，时间戳无效！");
        }
        String valid = SSOConfigEnvironment.getConfigValue("timestamp_login_validseconds");
        // The setting is in seconds, e.g. "120" gives 120000 ms; a non-numeric setting throws
        // NumberFormatException here rather than AuthenticationException.
        long validMillis = (valid == null || valid.isEmpty() ? 300L : Long.parseLong(valid)) * 1000L;
        // The absolute difference accepts stamps slightly ahead of the server clock as well as
        // behind it; with the default 300 s, a stamp exactly 300000 ms off still passes, 300001 ms
        // does not.
        if (Math.abs(System.currentTimeMillis() - stamp) > validMillis) {
            throw new AuthenticationException("系统不能完成您的登录请求，时间戳已过期！");
        }
        // The signed text uses the parsed number, not the raw string, e.g. principal "alice" and
        // stamp 1000 sign "alice:1000", so leading zeros in the submitted stamp do not change it.
        String expected = sign(secret, principal + ":" + stamp);
        // Lowercased because HexFormat.of() produces lowercase hex, so an uppercase signature
        // still matches.
        String given = dot < 0 ? "" : credential.substring(dot + 1).toLowerCase();
        // MessageDigest.isEqual compares the bytes in time that does not depend on where they
        // first differ.
        if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), given.getBytes(StandardCharsets.UTF_8))) {
            throw new AuthenticationException("系统不能完成您的登录请求，时间戳签名不正确！");
        }
    }

    private static String sign(String secret, String text)
    {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        }
        catch (Exception e) {
            // Algorithm or key setup failures are wrapped as unchecked, so they escape the
            // AuthenticationException handling of callers.
            throw new IllegalStateException(e);
        }
    }
}
