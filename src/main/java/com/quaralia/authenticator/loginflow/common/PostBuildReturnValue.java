package com.quaralia.authenticator.loginflow.common;

/**
 * 登录模块 postBuild 之后的应答判断
 */
public class PostBuildReturnValue extends BaseConnectorReturnValue
{
}
