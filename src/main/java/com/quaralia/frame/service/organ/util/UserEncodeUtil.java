/*
 * Hashes passwords into their stored form, and checks a plain password by hashing it again and
 * comparing the two strings.
 */
package com.quaralia.frame.service.organ.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;

/**
 * 用户密码编码：SHA-256(明文 + "{" + 小写登录名 + "}") 的小写十六进制，即 Frame_User.password 的存储形式
 */
public class UserEncodeUtil
{
    public String encryption(String password, String loginId)
    {
        // A null password gives null, so matchs then returns false for it.
        if (password == null) {
            return null;
        }
        // A null loginId salts with empty braces. For example, password "pw" with login "Ann"
        // hashes the UTF-8 bytes of "pw{ann}".
        String salt = loginId == null ? "" : loginId.toLowerCase(Locale.ROOT);
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest((password + "{" + salt + "}").getBytes(StandardCharsets.UTF_8)));
        }
        catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean matchs(String plainPassword, String encodedPassword, String loginId)
    {
        return encodedPassword != null && encodedPassword.equals(encryption(plainPassword, loginId));
    }
}
