package com.quaralia.frame.service.ui.template.api;

/**
 * 组件模板服务（调用方只取用，不调用成员）
 */
public interface IFrameComponentTemplateService
{
}
