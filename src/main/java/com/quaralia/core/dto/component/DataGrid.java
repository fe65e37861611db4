/*
 * Drives a paged table component in both passes. decode and encode both go through
 * getDataGridModel, which calls the action getter and copies the posted Q_DataGrid state into a
 * model instance the first time that instance is seen. encode then asks the model for one page and
 * writes the rows, the total and the page size. The applied field ties the passes together, so a
 * model returned again is not reset.
 */
package com.quaralia.core.dto.component;

import com.alibaba.fastjson.JSON;
import com.quaralia.core.dto.RequestContext;
import com.quaralia.core.dto.View;
import com.quaralia.core.dto.base.Field;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.query.Q_DataGrid;
import com.quaralia.core.dto.util.ELUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 表格组件（datagrid、pagertree、treegrid-non-nested 等）：模型由 action 指定的 getter 给出
 */
public class DataGrid<T> extends View
{
    /** 已写入提交状态的模型 */
    private DataGridModel<T> applied;

    public DataGrid(Map<String, Object> json)
    {
        super(json, new Q_DataGrid(json));
    }

    /**
     * 调用 action 取得模型（无 action 时为 null）；首次取得时写入提交的页码、页大小、排序、选中主键、行数据和变更行
     */
    @SuppressWarnings("unchecked")
    public DataGridModel<T> getDataGridModel(RequestContext context)
    {
        if (getAction() == null || getAction().isEmpty()) {
            return null;
        }
        Object[] params = getParams();
        // With no params, the grid id is passed as the getter's only argument.
        DataGridModel<T> model = (DataGridModel<T>) ELUtil.getDataModel(context.getActionName(), getAction(),
                params.length == 0 ? new Object[] {getId() } : params, context);
        // The comparison is by identity: a getter returning the same instance keeps its state
        // since the first apply, while a new instance receives the posted state.
        if (model != null && model != applied) {
            apply(model);
            applied = model;
        }
        return model;
    }

    @SuppressWarnings("unchecked")
    private void apply(DataGridModel<T> model)
    {
        Q_DataGrid q = (Q_DataGrid) getQuery();
        model.setPageSize(q.getPageSize());
        // The offset is page index times page size, e.g. page 2 with size 10 gives first 20.
        model.setFirst(q.getPageIndex() * q.getPageSize());
        model.setSortField(q.getSortField());
        model.setSortOrder(q.getSortOrder());
        model.setSelectKeys(new ArrayList<>(q.getSelectKeys()));
        List<T> rows = new ArrayList<>();
        List<T> changed = new ArrayList<>();
        for (Map<String, Object> posted : q.getData()) {
            // The row is copied so that removing _state leaves the posted map held by the query
            // untouched.
            Map<String, Object> copy = new LinkedHashMap<>(posted);
            Object state = copy.remove("_state");
            T row = (T) ELUtil.convert(copy, model.getRowClass(), null);
            rows.add(row);
            // Every posted row goes into the wrapped data, but only rows marked modified or added
            // count as changed; any other state, or none, is left out.
            if ("modified".equals(state) || "added".equals(state)) {
                changed.add(row);
            }
        }
        model.setWrappedData(rows);
        model.setChangedData(changed);
    }

    @Override
    protected void decode(RequestContext context)
    {
        getDataGridModel(context);
    }

    /**
     * 输出 {"id","data":[行],"total","pageSize"}；提交了 columns 时行只含这些列、allowFieldSync 字段和主键
     */
    @Override
    public Object encode(RequestContext context)
    {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", getId());
        DataGridModel<T> model = getDataGridModel(context);
        if (model == null) {
            return map;
        }
        // The page comes from the offset, size and sort that apply copied in; a null result
        // becomes an empty list.
        List<T> list = model.fetchData(model.getFirst(), model.getPageSize(), model.getSortField(),
                model.getSortOrder());
        if (list == null) {
            list = new ArrayList<>();
        }
        model.setWrappedData(list);
        Q_DataGrid q = (Q_DataGrid) getQuery();
        Set<String> keep = new HashSet<>();
        // With no posted columns, keep stays empty and every property is written; otherwise names
        // are compared lowercase, so column Name matches key name.
        if (!q.getColumns().isEmpty()) {
            for (String column : q.getColumns()) {
                keep.add(column.toLowerCase());
            }
            for (Field field : model.getAllowFieldSyncSet()) {
                keep.add(field.getName().toLowerCase());
            }
            keep.add(q.getIdField().toLowerCase());
        }
        List<Map<String, Object>> data = new ArrayList<>();
        for (T row : list) {
            Map<String, Object> values = new LinkedHashMap<>();
            @SuppressWarnings("unchecked")
            Map<String, Object> source = row instanceof Map ? (Map<String, Object>) row
                    : (Map<String, Object>) JSON.toJSON(row);
            for (Map.Entry<String, Object> entry : source.entrySet()) {
                if (keep.isEmpty() || keep.contains(entry.getKey().toLowerCase())) {
                    values.put(entry.getKey(), entry.getValue());
                }
            }
            data.add(values);
        }
        map.put("data", data);
        // total is read from getRowCount rather than from the page length, and nothing in this
        // class sets it.
        map.put("total", model.getRowCount());
        map.put("pageSize", model.getPageSize());
        return map;
    }
}
