/*
 * OAuth2 login token whose constructor fixes the flow name "loginbyoauth" and load type "300". The
 * authorization code goes in as the credential through setCredential, and grantType is a plain
 * field for the caller to fill.
 */
package com.quaralia.authenticator.identity;

/**
 * OAuth2登录身份：凭证为授权码，或身份标识为从Cookie恢复的Assertion；
 * 认证时由Realm换取令牌并把登录名设为身份标识
 */
public class OAuthIdentity extends Identity
{
    private static final long serialVersionUID = 1L;

    private String grantType;

    public OAuthIdentity()
    {
        setName("loginbyoauth");
        setLoadType("300");
    }

    /**
     * 授权码
     */
    public void setCredential(String authorizationCode)
    {
        setCredentials(authorizationCode);
    }

    public String getGrantType()
    {
        return grantType;
    }

    public void setGrantType(String grantType)
    {
        this.grantType = grantType;
    }
}
