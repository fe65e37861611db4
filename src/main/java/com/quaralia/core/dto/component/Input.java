/*
 * Adds nothing to View: each simple input is built from its posted JSON with a plain CommonQuery
 * as its query.
 */
package com.quaralia.core.dto.component;

import com.quaralia.core.dto.View;
import com.quaralia.core.dto.query.CommonQuery;

import java.util.Map;

/**
 * 简单输入、输出组件（textbox、textarea、password、hidden、datepicker、checkbox、output 等）
 */
public class Input extends View
{
    public Input(Map<String, Object> json)
    {
        super(json, new CommonQuery(json));
    }
}
