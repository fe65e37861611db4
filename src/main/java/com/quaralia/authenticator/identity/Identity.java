/*
 * Shiro authentication token that is also a string-keyed map of flags. Its fields hold the flow
 * name, load type, principal, credential string, client IP and a map of extra request values.
 * Subclasses fill the name, load type and credential in their constructors, and request-driven
 * builders fill the rest through the setters.
 */
package com.quaralia.authenticator.identity;

import java.util.HashMap;
import java.util.Map;

import org.apache.shiro.authc.AuthenticationToken;

/**
 * 登录身份（Shiro令牌）：登录流程名、登录方式、身份标识、凭证、客户端IP及扩展字段；
 * 自身也是一个Map，存放匹配器写入、监听器读取的标志。
 */
public class Identity extends HashMap<String, Object> implements AuthenticationToken
{
    private static final long serialVersionUID = 1L;

    private String name;

    /**
     * Typed as Object because realms may replace the submitted login string with another principal
     * value after checking it.
     */
    private Object principal;

    private String credentials;

    private String loadType;

    private String clientIp;

    /**
     * Starts as an empty map, so a token made with either constructor never returns a null
     * extvalue.
     */
    private Map<String, String> extvalue = new HashMap<>();

    public Identity()
    {
    }

    public Identity(String name, Object principal, String credentials)
    {
        this.name = name;
        this.principal = principal;
        this.credentials = credentials;
    }

    @Override
    public Object getPrincipal()
    {
        return principal;
    }

    public void setPrincipal(Object principal)
    {
        this.principal = principal;
    }

    /**
     * 提交的密码或凭证（字符串）
     */
    @Override
    public Object getCredentials()
    {
        return credentials;
    }

    public void setCredentials(String credentials)
    {
        this.credentials = credentials;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getLoadType()
    {
        return loadType;
    }

    public void setLoadType(String loadType)
    {
        this.loadType = loadType;
    }

    public String getClientIp()
    {
        return clientIp;
    }

    public void setClientIp(String clientIp)
    {
        this.clientIp = clientIp;
    }

    public Map<String, String> getExtvalue()
    {
        return extvalue;
    }

    public void setExtvalue(Map<String, String> extvalue)
    {
        // A null argument is replaced with a new empty map, so getExtvalue never returns null and
        // callers can put entries without a check.
        this.extvalue = extvalue == null ? new HashMap<>() : extvalue;
    }

    /**
     * 不输出凭证
     */
    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[name=" + name + ", principal=" + principal + ", loadType=" + loadType
                + ", clientIp=" + clientIp + "]";
    }

    @Override
    public boolean equals(Object o)
    {
        // Equality is by reference instead of HashMap's entry comparison, so two tokens with the
        // same flags stay distinct; hashCode uses the identity hash to match, so writing flags
        // into the map never changes a token's hash.
        return this == o;
    }

    @Override
    public int hashCode()
    {
        return System.identityHashCode(this);
    }
}
