/*
 * Uses the base View handling with a CommonQuery built from the posted JSON and adds no behaviour
 * of its own.
 */
package com.quaralia.core.dto.component;

import com.quaralia.core.dto.View;
import com.quaralia.core.dto.query.CommonQuery;

import java.util.Map;

/**
 * 日期区间组件：bind 形如 start:bean.a,end:bean.b，提交值为以这些键组成的 JSON 对象
 */
public class DateRange extends View
{
    public DateRange(Map<String, Object> json)
    {
        super(json, new CommonQuery(json));
    }
}
