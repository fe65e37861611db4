/*
 * Base for submitted components: the constructor reduces one commonDto entry to a string value and
 * a params array, create picks the subclass by type, decode writes the posted value into the
 * controller through ELUtil expressions, and encode reads the bound value back for the response. A
 * bind is either one expression or a comma list of key:expression pairs, and in the second form
 * both the posted and the encoded value are keyed maps. getId and getAction come from the
 * CommonQuery each subclass passes in.
 */
package com.quaralia.core.dto;

import com.alibaba.fastjson.JSON;
import com.quaralia.core.dto.component.ComboBox;
import com.quaralia.core.dto.component.DataGrid;
import com.quaralia.core.dto.component.DateRange;
import com.quaralia.core.dto.component.Input;
import com.quaralia.core.dto.component.Tree;
import com.quaralia.core.dto.component.Uploader;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.dto.query.CommonQuery;
import com.quaralia.core.dto.util.ELUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 组件基类：保存 commonDto 中提交的一个控件，绑定（decode）提交值，输出（encode）应答控件
 */
public abstract class View implements Component
{
    /** 只输出、不接收输入的组件类型 */
    public static final Set<String> outputSet = Collections
            .unmodifiableSet(new HashSet<>(Arrays.asList("output", "outputtext")));

    private final Map<String, Object> json;

    private final String value;

    private final Object[] params;

    private final CommonQuery query;

    protected View(Map<String, Object> json, CommonQuery query)
    {
        this.json = json;
        this.query = query;
        Object posted = json.get("value");
        // Strings pass unchanged, numbers and booleans go through toString, and any other JSON
        // value is serialized again, so value is text or null: a posted {"a":1} becomes the string
        // {"a":1}.
        value = posted == null || posted instanceof String ? (String) posted
                : posted instanceof Number || posted instanceof Boolean ? posted.toString() : JSON.toJSONString(posted);
        Object p = json.get("params");
        // params comes only from a JSON array; anything else gives an empty array.
        params = p instanceof List ? ((List<?>) p).toArray() : new Object[0];
    }

    /**
     * 按 type 建立组件
     */
    static View create(Map<String, Object> json)
    {
        // A missing type falls to Input like any unknown type, and matching is case-sensitive, so
        // DataGrid with capitals also becomes an Input.
        String type = json.get("type") == null ? "" : json.get("type").toString();
        switch (type) {
            case "datagrid":
            case "pagertree":
            case "pagertree-non-nested":
            case "treegrid-non-nested":
                return new DataGrid<Object>(json);
            case "tree":
            case "tree-non-nested":
            case "treeselect-non-nested":
            case "filtertree":
            case "filtertree-non-nested":
            case "tabstreeselect":
            case "treelistselect":
                return new Tree(json);
            case "daterangepicker":
                return new DateRange(json);
            case "combobox":
            case "checkboxlist":
            case "radiobuttonlist":
            case "listbox":
            case "autocomplete":
            case "autocomplete-search":
            case "textboxlist":
            case "textboxlist-search":
                return new ComboBox(json);
            case "webuploader":
            case "largeFileUploader":
                return new Uploader(json);
            default:
                return new Input(json);
        }
    }

    /** 提交的原始属性 */
    public Object getAttr(String name)
    {
        return json.get(name);
    }

    @Override
    public String getId()
    {
        return query.getId();
    }

    @Override
    public String getType()
    {
        return (String) json.get("type");
    }

    @Override
    public String getBind()
    {
        return (String) json.get("bind");
    }

    @Override
    public String getAction()
    {
        return query.getAction();
    }

    @Override
    public Object getValue()
    {
        return value;
    }

    @Override
    public CommonQuery getQuery()
    {
        return query;
    }

    public Object getCurrentValue()
    {
        return value;
    }

    /** 数据方法的参数（副本） */
    public Object[] getParams()
    {
        // Cloned so callers cannot change the stored params.
        return params.clone();
    }

    /** data-options 中的 format（日期） */
    protected String getFormat()
    {
        Map<String, Object> options = query.getDataOptionsMap();
        // Null when data-options is absent or has no format; the same format is used for decode
        // and for encode.
        return options == null || options.get("format") == null ? null : options.get("format").toString();
    }

    protected boolean isMultiBind()
    {
        // A colon anywhere in bind selects the key:expression form.
        return getBind() != null && getBind().indexOf(':') >= 0;
    }

    /**
     * 数据方法返回的模型（SelectItem、Map 或对象的列表）转为选项列表，键为 valueField、textField
     */
    public Object check(Object model)
    {
        // Iterable items become maps: SelectItem entries are keyed by the query's valueField and
        // textField, maps are added as they are, and other objects go through JSON.toJSON; a model
        // that is not Iterable, null included, yields an empty list.
        List<Map<String, Object>> list = new ArrayList<>();
        if (model instanceof Iterable) {
            for (Object item : (Iterable<?>) model) {
                if (item instanceof SelectItem) {
                    Map<String, Object> map = new LinkedHashMap<>();
                    map.put(query.getValueField(), ((SelectItem) item).getValue());
                    map.put(query.getTextField(), ((SelectItem) item).getText());
                    list.add(map);
                }
                else {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> map = item instanceof Map ? (Map<String, Object>) item
                            : (Map<String, Object>) JSON.toJSON(item);
                    list.add(map);
                }
            }
        }
        return list;
    }

    /**
     * 回发时把提交值写入控制器的 bind（首次加载时控件尚无输入，保留 pageLoad 设置的值）；
     * 多 bind（k1:expr1,k2:expr2）时提交值为 JSON 对象
     */
    protected void decode(RequestContext context)
    {
        String bind = getBind();
        // Returns early for a blank bind and for output and outputtext types, which carry no
        // input.
        if (bind == null || bind.trim().isEmpty() || outputSet.contains(getType()) || !context.isPostBack()) {
            return;
        }
        if (isMultiBind()) {
            // A blank posted value means no keys, and keys missing from the posted object leave
            // their expression unchanged: bind from:begin,to:finish with value {"from":"x"} sets
            // only begin.
            Map<String, Object> values = value == null || value.trim().isEmpty() ? new LinkedHashMap<>()
                    : JSON.parseObject(value);
            for (String[] pair : bindPairs()) {
                if (values.containsKey(pair[0])) {
                    ELUtil.setValue(context.getRouter(), pair[1], values.get(pair[0]), getFormat());
                }
            }
        }
        else {
            ELUtil.setValue(context.getRouter(), bind, value, getFormat());
        }
    }

    /** 多 bind 的 [键, 表达式] 列表 */
    protected List<String[]> bindPairs()
    {
        List<String[]> pairs = new ArrayList<>();
        for (String item : getBind().split(",")) {
            int i = item.indexOf(':');
            // i > 0 drops entries with no colon or an empty key; both sides are trimmed, so "a :
            // x, b:y" gives [a, x] and [b, y].
            if (i > 0) {
                pairs.add(new String[] {item.substring(0, i).trim(), item.substring(i + 1).trim() });
            }
        }
        return pairs;
    }

    /**
     * bind 的当前值（日期已格式化）；多 bind 时为 键→值 的 Map
     */
    protected Object getBindValue(RequestContext context)
    {
        if (isMultiBind()) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (String[] pair : bindPairs()) {
                // Every pair is read whether or not it was posted, so the encoded map always holds
                // every key of the bind.
                map.put(pair[0], ELUtil.formatValue(ELUtil.getValue(context.getRouter(), pair[1]), getFormat()));
            }
            return map;
        }
        return ELUtil.formatValue(ELUtil.getValue(context.getRouter(), getBind()), getFormat());
    }

    /**
     * 简单组件输出 {"id","value"}，value 由 bind 读出；无 bind 时只有 id
     */
    @Override
    public Object encode(RequestContext context)
    {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", getId());
        // A blank bind leaves value out of the control instead of sending null.
        if (getBind() != null && !getBind().trim().isEmpty()) {
            map.put("value", getBindValue(context));
        }
        return map;
    }
}
