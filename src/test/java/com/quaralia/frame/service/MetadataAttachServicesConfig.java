package com.quaralia.frame.service;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * 元数据与附件服务的测试上下文
 */
@Configuration
@ComponentScan({"com.quaralia.frame.service.attach", "com.quaralia.frame.service.metadata",
        "com.quaralia.frame.spring.util"})
public class MetadataAttachServicesConfig
{
}
