package com.quaralia.core.utils.container;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 容器信息：取 Spring bean、当前请求/响应与会话对象
 */
public interface IContainerInfo
{
    /** 该类型唯一的 bean */
    <T> T getComponent(Class<T> type);

    /** 该名称的 bean；未知名称为 null */
    <T> T getComponent(String beanName);

    /** 当前请求；不在请求中为 null */
    HttpServletRequest getCurrentRequest();

    HttpServletResponse getCurrentResponse();

    /** 当前用户的会话对象 Map：true 存于 HttpSession，false 存于按令牌区分的服务端存储；从不为 null */
    HashMap<String, Object> getSessionObj(boolean conversationalCohesion);
}
