/*
 * Lets the action's model answer the request itself. When an action is set and its model is a
 * RequestModel, the map from View.encode gains a data entry holding whatever handle returns. Any
 * other model is ignored, and the base output is returned unchanged.
 */
package com.quaralia.core.dto.component;

import com.quaralia.core.dto.RequestContext;
import com.quaralia.core.dto.View;
import com.quaralia.core.dto.model.RequestModel;
import com.quaralia.core.dto.query.CommonQuery;
import com.quaralia.core.dto.util.ELUtil;

import java.util.Map;

/**
 * 上传组件：数据方法返回的模型若为 RequestModel，由它处理本组件的请求，结果作为 data
 */
public class Uploader extends View
{
    public Uploader(Map<String, Object> json)
    {
        super(json, new CommonQuery(json));
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object encode(RequestContext context)
    {
        Map<String, Object> map = (Map<String, Object>) super.encode(context);
        if (getAction() != null && !getAction().isEmpty()) {
            Object model = ELUtil.getDataModel(context.getActionName(), getAction(), getParams(), context);
            if (model instanceof RequestModel) {
                map.put("data", ((RequestModel) model).handle(context));
            }
        }
        return map;
    }
}
