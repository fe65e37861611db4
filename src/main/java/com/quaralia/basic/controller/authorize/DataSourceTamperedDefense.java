/*
 * Rejects a submitted combobox value that is not among the options its data source yields, unless
 * the page marks that combobox as allowing free input. After decode, defense passes every
 * component of the request to dataSource, unless the property security_datasouce_tampered is "0"
 * in any letter case. dataSource rebuilds the option list from the component's action and throws
 * DataSourceTamperedException on the first submitted value missing from it. Both methods always
 * return null, so rejection happens only through the exception.
 */
package com.quaralia.basic.controller.authorize;

import com.quaralia.basic.authentication.UserSession;
import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.controller.SecurityDefenseLogCode;
import com.quaralia.core.annotation.scan.Authorize;
import com.quaralia.core.dto.Component;
import com.quaralia.core.dto.Phase;
import com.quaralia.core.dto.RequestContext;
import com.quaralia.core.dto.View;
import com.quaralia.core.dto.query.CommonQuery;
import com.quaralia.core.dto.util.ELUtil;
import com.quaralia.core.exception.security.DataSourceTamperedException;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.regex.ValidatePageUtil;
import com.quaralia.core.utils.string.StringUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 校验 combobox的 数据源是否正常
 */
@Authorize
public class DataSourceTamperedDefense implements IAuthorize {

    @Override
    public String defense(RequestContext requestContext, UserSession userSession, Object action, String pageUrl) {
        String enable = ((BaseController) action).getConfigService().getFrameConfigPropertiesPrior("security_datasouce_tampered");
        if("0".equalsIgnoreCase(enable)) {
            return null;
        }
        
        for (Component item : requestContext.getComponents()) {
            dataSource(item, requestContext, pageUrl);
        }

        return null;
    }

    @Override
    public Phase getPhase() {

        return Phase.DECODE_AFTER;
    }

    @SuppressWarnings("unchecked")
    public String dataSource(Component component, RequestContext context, String pageUrl) {

        // Only a combobox with both a non-blank current value and a non-blank action is checked;
        // the component must be a View for these casts.
        if (StringUtil.isNotBlank(((View) component).getCurrentValue()) && StringUtil.isNotBlank(component.getAction())
                && "combobox".equalsIgnoreCase(component.getType())) {

            // The set of free-input binds is parsed once per request and cached as a request
            // attribute, and a null result is stored as an empty set so the parse is not repeated.
            Object obj = context.getReq().getAttribute("cacheComboboxAllowInput");
            Set<String> allowInputSet = null;
            if (obj == null) {
                allowInputSet = ValidatePageUtil.getAllowInputSet(pageUrl, context.getActionName());

                if (allowInputSet == null) {

                    allowInputSet = new HashSet<>();
                }
                context.getReq().setAttribute("cacheComboboxAllowInput", allowInputSet);
                if (log.isDebugEnabled() && allowInputSet.isEmpty()) {

                    log.debug(SecurityDefenseLogCode.getInstance()
                            .format("action名：" + context.getActionName() + "对应的页面,未能正确解析到 combobox 中 allowinpout=true的 bind集合!"));
                }
            } else {

                allowInputSet = (Set<String>) obj;
            }

            // 允许自定义输入的 combobox 不做校验
            if (!allowInputSet.contains(component.getBind())) {

                // Reached only for a combobox whose bind is not in the free-input set.
                String tmpValue = ((View) component).getCurrentValue().toString();
                Object[] paramslst = ((View) component).getParams();
                // With exactly three params, the third is set to an empty string before the data
                // model is rebuilt from the component's action.
                if (paramslst.length == 3) {

                    paramslst[2] = "";
                }
                // 获取可以允许的输入列表
                Object modelval = ELUtil.getDataModel(context.getActionName(), component.getAction(), paramslst,
                        context);
                List<Map<String, Object>> checkedList = (List<Map<String, Object>>) ((View) component).check(modelval);
                // If the data source yields no rows, no value is checked.
                if (checkedList != null && !checkedList.isEmpty()) {
                    // 拿到数据源中所有可选值
                    Set<Object> enableSource = new HashSet<>();
                    for (Map<String, Object> item : checkedList) {
                        for (Map.Entry<String, Object> entry : item.entrySet()) {
                            // Allowed values come from the column named by the query's valueField,
                            // matched ignoring case, then trimmed and lower-cased; a null cell
                            // counts as an empty string.
                            if (entry.getKey().equalsIgnoreCase(((CommonQuery) component.getQuery()).getValueField())) {
                                enableSource.add(entry.getValue() == null ? ""
                                        : StringUtil.toLowerCase(entry.getValue().toString().trim()));
                            }
                        }
                    }

                    // 拿到当前提交的所有值
                    String tmpValue2 = tmpValue;
                    String[] values = null;
                    // A value containing commas is checked item by item; e.g. "A, b" passes
                    // against the options "a" and "b" after trimming and lower-casing, while "a,c"
                    // fails on "c".
                    if (tmpValue2.indexOf(',') != -1) {
                        values = tmpValue2.split(",");
                    } else {
                        values = new String[] { tmpValue2 };
                    }

                    for (String item : values) {
                        if (!enableSource.contains(StringUtil.toLowerCase(item.trim()))) {
                            throw new DataSourceTamperedException(
                                    SecurityDefenseLogCode.getInstance().getMsg("E100009",
                                            new Object[] { context.getActionName(), component.getId(), item,
                                                    JsonUtil.objectToJson(enableSource) }));
                        }
                    }
                }
            }
        }

        return null;

    }

}
