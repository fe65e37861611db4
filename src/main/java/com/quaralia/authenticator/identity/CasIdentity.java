/*
 * Carries a CAS service ticket, stored both in its own field and as the token's credential string,
 * with the load type fixed at "0".
 */
package com.quaralia.authenticator.identity;

/**
 * CAS登录身份：携带服务票据，认证时由Realm向CAS服务端校验后把CAS用户名设为身份标识
 */
public class CasIdentity extends Identity
{
    private static final long serialVersionUID = 1L;

    private final String ticket;

    public CasIdentity(String name, String ticket)
    {
        setName(name);
        this.ticket = ticket;
        setCredentials(ticket);
        setLoadType("0");
    }

    public String getTicket()
    {
        return ticket;
    }
}
