package com.quaralia.authenticator.datamgt;

/**
 * 登录安全：IP禁用、失败锁定、登录频率。channel 为 "pc" 或 "mobile"
 */
public interface ILoginSecurityManager
{
    /**
     * false 表示该IP被禁用
     */
    boolean checkIP(String clientIp);

    /**
     * false 表示连续失败过多，账号被锁定
     */
    boolean beforeCheckLoginFailed(String loginId, String channel);

    /**
     * false 表示登录过于频繁
     */
    boolean checkLoginFrequency(String loginId, String channel);

    /**
     * 记一次失败，并把剩余次数放入请求属性 "locknum"
     */
    void afterLoginFailed(String loginId, String channel);

    /**
     * 登录成功后清除失败次数
     */
    void afterCheckLoginFailed(String loginId, String channel);
}
