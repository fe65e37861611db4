package com.quaralia.basic.controller;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * 测试用：与 web.xml 相同，扫描整个 com.quaralia
 */
@Configuration
@ComponentScan("com.quaralia")
public class PageTestConfig
{
}
