/*
 * Builds option lists for select-type controls from the code items that the container's
 * ICodeItemsService returns for a code name. Each option is a map with "value" and "text" keys.
 */
package com.quaralia.frame.service.metadata.mis.util;

import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.frame.service.metadata.code.api.ICodeItemsService;
import com.quaralia.frame.service.metadata.code.entity.CodeItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 由代码项构造控件的数据模型
 */
public class CodeModalFactory
{
    private CodeModalFactory()
    {
    }

    /**
     * 下拉列表等：每个代码项一个 map（value、text），isNeedEmptyValue 时首项为空值
     *
     * @param filter 代码值过滤，为空时不过滤
     */
    public static Object factory(String controlType, String codeName, String filter, boolean isNeedEmptyValue)
    {
        List<Map<String, String>> list = new ArrayList<>();
        if (isNeedEmptyValue) {
            // The blank option is added before the code items are fetched so it always comes
            // first.
            list.add(item("", ""));
        }
        // Looks up the code item service from the container on every call.
        List<CodeItems> items = ContainerFactory.getContainInfo().getComponent(ICodeItemsService.class)
                .listCodeItemsByCodeName(codeName);
        for (CodeItems codeItem : items) {
            // A non-empty filter keeps only items whose value equals it exactly. For example,
            // filter "2" keeps just the items valued "2".
            if (filter == null || filter.isEmpty() || filter.equals(codeItem.getItemValue())) {
                list.add(item(codeItem.getItemValue(), codeItem.getItemText()));
            }
        }
        return list;
    }

    private static Map<String, String> item(String value, String text)
    {
        Map<String, String> map = new HashMap<>();
        map.put("value", value);
        map.put("text", text);
        return map;
    }
}
