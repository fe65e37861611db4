package com.quaralia.frame.service;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * 消息与界面服务的测试上下文
 */
@Configuration
@ComponentScan({"com.quaralia.frame.service.message", "com.quaralia.frame.service.ui"})
public class MessageUiServicesConfig
{
}
