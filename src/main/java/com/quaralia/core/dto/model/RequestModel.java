/*
 * Lets a component's model produce that component's data from the request itself.
 */
package com.quaralia.core.dto.model;

import com.quaralia.core.dto.RequestContext;

/**
 * 自己应答组件请求的模型（如上传控件按 &lt;id&gt;_action 处理上传、列表、删除）；返回值作为控件的 data
 */
public interface RequestModel
{
    Object handle(RequestContext context);
}
