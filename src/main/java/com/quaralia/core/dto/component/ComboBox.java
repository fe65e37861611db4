/*
 * Takes the map built by View.encode and, only when an action is set, adds a data entry. That
 * entry holds the model the action returns for this component's params, passed through check.
 */
package com.quaralia.core.dto.component;

import com.quaralia.core.dto.RequestContext;
import com.quaralia.core.dto.View;
import com.quaralia.core.dto.query.CommonQuery;
import com.quaralia.core.dto.util.ELUtil;

import java.util.Map;

/**
 * 下拉、列表类组件：选项由数据方法（action + params）给出
 */
public class ComboBox extends View
{
    public ComboBox(Map<String, Object> json)
    {
        super(json, new CommonQuery(json));
    }

    /**
     * 输出 {"id","data":[{valueField, textField}],"value"}
     */
    @Override
    @SuppressWarnings("unchecked")
    public Object encode(RequestContext context)
    {
        Map<String, Object> map = (Map<String, Object>) super.encode(context);
        if (getAction() != null && !getAction().isEmpty()) {
            map.put("data", check(ELUtil.getDataModel(context.getActionName(), getAction(), getParams(), context)));
        }
        return map;
    }
}
