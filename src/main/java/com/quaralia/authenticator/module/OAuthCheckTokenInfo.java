/*
 * Mutable result of a token check, holding the owning login id, client id and lessee system name.
 * The string fields start as empty strings, so readers need no null check unless a setter was
 * given null.
 */
package com.quaralia.authenticator.module;

/**
 * 令牌校验结果：令牌所属用户，以及用户会话是否保持在HttpSession中
 */
public class OAuthCheckTokenInfo
{
    private String loginid = "";

    private String clientId = "";

    private String lesseeSysName = "";

    /**
     * Defaults to true, so a result whose flag was never set counts as keeping the user's session
     * in the HttpSession.
     */
    private boolean conversationalCohesion = true;

    public String getLoginid()
    {
        return loginid;
    }

    public void setLoginid(String loginid)
    {
        this.loginid = loginid;
    }

    public String getClientId()
    {
        return clientId;
    }

    public void setClientId(String clientId)
    {
        this.clientId = clientId;
    }

    public String getLesseeSysName()
    {
        return lesseeSysName;
    }

    public void setLesseeSysName(String lesseeSysName)
    {
        this.lesseeSysName = lesseeSysName;
    }

    public boolean isConversationalCohesion()
    {
        return conversationalCohesion;
    }

    public void setConversationalCohesion(boolean conversationalCohesion)
    {
        this.conversationalCohesion = conversationalCohesion;
    }
}
