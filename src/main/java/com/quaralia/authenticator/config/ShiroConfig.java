/*
 * Assembles the Shiro security manager with one realm, a dispatcher for authentication events, and
 * the filter that runs login or logout by URL. The security manager bean is built first,
 * registered globally with SecurityUtils, and then handed to the shiroFilter bean. buildFilter is
 * static, so the same chain layout can be assembled for other login and logout flow names.
 */
package com.quaralia.authenticator.config;

import com.quaralia.authenticator.asutils.SSOConfigEnvironment;
import com.quaralia.authenticator.clustered.shiro.ClusterWebSessionManager;
import com.quaralia.authenticator.filter.AuthenticatingFilter;
import com.quaralia.authenticator.filter.LogoutFilter;
import com.quaralia.authenticator.session.OnlineUserHandler;

import java.util.Collections;

import javax.servlet.Filter;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.pam.ModularRealmAuthenticator;
import org.apache.shiro.web.filter.mgt.DefaultFilterChainManager;
import org.apache.shiro.web.filter.mgt.PathMatchingFilterChainResolver;
import org.apache.shiro.web.mgt.DefaultWebSecurityManager;
import org.apache.shiro.web.mgt.WebSecurityManager;
import org.apache.shiro.web.servlet.AbstractShiroFilter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Shiro装配：一个Realm、按流程转发的认证监听、登录与登出过滤器。过滤器 Bean "shiroFilter" 由 web.xml 的
 * DelegatingFilterProxy 映射到 /*；/rest/** 放行，由页面控制器的安全切面判断。
 */
@Configuration
public class ShiroConfig
{
    @Bean
    public FrameRealm frameRealm()
    {
        return new FrameRealm();
    }

    @Bean
    public DefaultWebSecurityManager securityManager(FrameRealm frameRealm)
    {
        // The default authenticator of DefaultWebSecurityManager is a ModularRealmAuthenticator,
        // so the cast that follows holds; its listener list is replaced by the single dispatcher.
        DefaultWebSecurityManager securityManager = new DefaultWebSecurityManager();
        ((ModularRealmAuthenticator) securityManager.getAuthenticator())
                .setAuthenticationListeners(Collections.singletonList(new LoginListenerDispatcher()));
        securityManager.setRealm(frameRealm);
        // Remember-me is switched off, so a subject counts as authenticated only through a real
        // login held in its session.
        securityManager.setRememberMeManager(null);
        // The session manager is replaced only in cluster mode, where OnlineUserHandler also
        // receives session events; otherwise the default web session manager is kept.
        if (SSOConfigEnvironment.isEnableCluster) {
            ClusterWebSessionManager sessionManager = new ClusterWebSessionManager();
            sessionManager.setSessionListeners(Collections.singletonList(new OnlineUserHandler()));
            securityManager.setSessionManager(sessionManager);
        }
        // The static manager lets SecurityUtils.getSubject work outside the filter, which
        // Authenticator.logout relies on.
        SecurityUtils.setSecurityManager(securityManager);
        return securityManager;
    }

    @Bean(name = "shiroFilter")
    public Filter shiroFilter(DefaultWebSecurityManager securityManager)
    {
        return buildFilter(securityManager, SSOConfigEnvironment.getLoginFlow(), SSOConfigEnvironment.getLogoutFlow());
    }

    /**
     * 以给定的登录、登出流程组装过滤器（/rest/** 含单点服务端替身，放行）
     */
    public static Filter buildFilter(WebSecurityManager securityManager, String loginFlow, String logoutFlow)
    {
        DefaultFilterChainManager chains = new DefaultFilterChainManager();
        chains.addFilter("login", new AuthenticatingFilter(loginFlow));
        chains.addFilter("logout", new LogoutFilter(logoutFlow));
        chains.createChain(SSOConfigEnvironment.LOGIN_ACTION_URL, "login");
        chains.createChain(SSOConfigEnvironment.LOGOUT_ACTION_URL, "logout");
        chains.createChain("/rest/**", "anon");
        chains.createChain("/**", "login");
        PathMatchingFilterChainResolver resolver = new PathMatchingFilterChainResolver();
        resolver.setFilterChainManager(chains);
        return new FrameShiroFilter(securityManager, resolver);
    }

    /**
     * 绑定主体并按路径执行过滤链的Shiro过滤器
     */
    static class FrameShiroFilter extends AbstractShiroFilter
    {
        /**
         * AbstractShiroFilter uses these to bind a subject to each request and run the chain the
         * resolver picks for its path.
         */
        FrameShiroFilter(WebSecurityManager securityManager, PathMatchingFilterChainResolver resolver)
        {
            setSecurityManager(securityManager);
            setFilterChainResolver(resolver);
        }
    }
}
