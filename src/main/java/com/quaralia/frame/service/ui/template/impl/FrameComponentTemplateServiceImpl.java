package com.quaralia.frame.service.ui.template.impl;

import com.quaralia.frame.service.ui.template.api.IFrameComponentTemplateService;

import org.springframework.stereotype.Service;

/**
 * 组件模板服务
 */
@Service
public class FrameComponentTemplateServiceImpl implements IFrameComponentTemplateService
{
}
