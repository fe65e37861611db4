package com.quaralia.authenticator.mgt;

import com.quaralia.authenticator.identity.Identity;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * 登录模块插件：登录成功后给出要跳转的页面
 */
public interface LoginInternalInterface
{
    /**
     * 登录后要去的页面；为空表示不指定
     */
    String postBuild(Identity identity, ServletRequest request, ServletResponse response);
}
