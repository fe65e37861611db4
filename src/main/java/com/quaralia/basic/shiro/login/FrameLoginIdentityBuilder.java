package com.quaralia.basic.shiro.login;

/**
 * 用户名密码登录（流程 "login"）的身份构建器
 */
public class FrameLoginIdentityBuilder extends FrametIdentityBuilder
{
}
