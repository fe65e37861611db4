package com.quaralia.core.dto;

import com.quaralia.core.dto.query.CommonQuery;

/**
 * 页面组件：commonDto 中提交的一个控件，并负责输出它的应答
 */
public interface Component
{
    String getId();

    String getType();

    String getBind();

    String getAction();

    Object getValue();

    CommonQuery getQuery();

    /**
     * 输出控件：Map，含 id 以及 value 或 data
     */
    Object encode(RequestContext context);
}
