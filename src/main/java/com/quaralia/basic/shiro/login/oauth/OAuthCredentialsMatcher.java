/*
 * Accepts an OAuth login whenever the realm produced a non-blank primary principal, without
 * comparing any password, unless the custom matcher "loginbyoauth" accepts it first. Otherwise it
 * throws UnknownAccountException with a greeting that includes the login id, followed by the
 * configured user_un_sync_msg or a default text asking the user to retry later.
 */
package com.quaralia.basic.shiro.login.oauth;

import com.quaralia.authenticator.identity.Identity;
import com.quaralia.basic.shiro.login.FrameCredentialsMatcher;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.string.StringUtil;

import java.io.UnsupportedEncodingException;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.UnknownAccountException;

/**
 * password校验
 */
public class OAuthCredentialsMatcher extends FrameCredentialsMatcher
{

    @Override
    public boolean doCredentialsMatch(AuthenticationToken token, AuthenticationInfo info) {
        Identity identity = (Identity) token;
        boolean ignoreDefaultValidation = false;
        ignoreDefaultValidation = doCustomCredentialsMatcher(identity, info, "loginbyoauth");
        if (ignoreDefaultValidation) {
            return ignoreDefaultValidation;
        }
        if ((info.getPrincipals() != null) && (!info.getPrincipals().isEmpty())
                && (!StringUtil.isBlank(info.getPrincipals().getPrimaryPrincipal()))) {
            return true;
        }
        String worning = ConfigUtil.getConfigValue("user_un_sync_msg");
        try {
            if (StringUtil.isNotBlank(worning)) {
                // The value's bytes are taken as ISO-8859-1 and read again as UTF-8; if that
                // fails, the stack trace is printed and the raw value is kept.
                worning = new String(worning.getBytes("ISO-8859-1"), "utf-8");
            }
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (StringUtil.isNotBlank(worning)) {
            // For principal "u01" and message "M", the text is "您好【u01】,M".
            throw new UnknownAccountException("您好【" + identity.getPrincipal().toString() + "】," + worning);
        }
        else {
            // 用户未同步时，提示的语句
            throw new UnknownAccountException(
                    "您好【" + identity.getPrincipal().toString() + "】, 您的用户信息还未被同步, 请1分钟后再次尝试访问！");
        }
    }
}
