/*
 * Sanitizes and encrypts component values in the ENCODE_INNER phase, before they are written out.
 * defense reads the request attribute encoded_components, a map from each component to its value
 * map, and edits those maps in place according to the component type. List-like components have
 * their text field cleaned as HTML, and trees do the same recursively through their data children.
 * Grids clean each row field by a per-field level and encrypt configured fields, while output and
 * editor components clean every value by a level. Page rules come from ValidatePageUtil and are
 * cached as request attributes, so later components in the same request reuse them. Level "1"
 * leaves a value as is, "2" cleans it as HTML and "3" cleans it as EDITOR.
 */
package com.quaralia.basic.controller.authorize;

import com.quaralia.basic.authentication.UserSession;
import com.quaralia.core.annotation.scan.Authorize;
import com.quaralia.core.dto.Component;
import com.quaralia.core.dto.Phase;
import com.quaralia.core.dto.RequestContext;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.query.CommonQuery;
import com.quaralia.core.dto.query.Q_Tree;
import com.quaralia.core.dto.util.ELUtil;
import com.quaralia.core.utils.log.LogUtil;
import com.quaralia.core.utils.regex.ValidatePageUtil;
import com.quaralia.core.utils.security.SafeUtil;
import com.quaralia.core.utils.security.crypto.ParamEncryptUtil;
import com.quaralia.core.utils.security.validate.Validate;
import com.quaralia.core.utils.string.StringUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.slf4j.Logger;

@Authorize
public class XssEncodeDefense implements IAuthorize
{
    /**
     * Each constant is a component type string; the switch in defense is case-sensitive, so a type
     * must match the constant exactly to be handled.
     */
    private static final String KEY_AUTOCOMPLETE = "autocomplete";
    private static final String KEY_AUTOCOMPLETESEARCH = "autocomplete-search";
    private static final String KEY_TEXTBOX_LIST_SEARCH = "textboxlist-search";
    private static final String KEY_TEXTBOXLIST = "textboxlist";
    private static final String KEY_CHECKBOXLIST = "checkboxlist";
    private static final String KEY_COMBOBOX = "combobox";
    private static final String KEY_LISTBOX = "listbox";
    private static final String KEY_TREE_NON_NESTED = "tree-non-nested";
    private static final String KEY_FILTER_TREE_NON_NESTED = "filtertree-non-nested";
    private static final String KEY_FILTER_TREE = "filtertree";
    private static final String KEY_TAB_TREE_SELECT = "tabstreeselect";
    private static final String KEY_TREE_LIST_SELECT = "treelistselect";
    private static final String KEY_TREE_SELECT_NON_NESTED = "treeselect-non-nested";
    private static final String KEY_PAGER_TREE_NON_NESTED = "pagertree-non-nested";
    private static final String KEY_TREEGRID_NON_NESTED = "treegrid-non-nested";
    private static final String KEY_DATAGRID = "datagrid";
    private static final String KEY_EDITOR = "webeditor";
    private static final String KEY_OUTPUTTEXT = "outputtext";
    private static final String KEY_OUTPUT = "output";
    protected static final transient Logger log = LogUtil.getSLF4JLog(XssEncodeDefense.class);

    @Override
    public String defense(RequestContext requestContext, UserSession userSession, Object action, String pageUrl) {
        // The attribute is cast unchecked; when it is absent, defense does nothing and returns
        // null.
        LinkedHashMap<Component, Map<String, Object>> comEncode = (LinkedHashMap<Component, Map<String, Object>>) requestContext
                .getReq().getAttribute("encoded_components");
        if(comEncode != null) {
            // Loaded lazily on the first output-type component, then shared by every later output
            // component in this call.
            Map<String, String> validateMap = null;
            for(Entry<Component, Map<String, Object>> item : comEncode.entrySet()) {
                String componentType = item.getKey().getType();
                // Components with a blank type, and types matching no case, are left untouched.
                if(StringUtil.isNotBlank(componentType)) {
                    switch(componentType) {
                        case KEY_AUTOCOMPLETE:
                        case KEY_AUTOCOMPLETESEARCH:
                        case KEY_TEXTBOX_LIST_SEARCH:
                        case KEY_TEXTBOXLIST:
                        case KEY_CHECKBOXLIST:
                        case KEY_COMBOBOX:
                        case KEY_LISTBOX:
                            encodeCombox(requestContext, item.getKey(), item.getValue());
                            break;
                        case KEY_TREE_NON_NESTED:
                        case KEY_FILTER_TREE_NON_NESTED:
                        case KEY_FILTER_TREE:
                        case KEY_TAB_TREE_SELECT:
                        case KEY_TREE_LIST_SELECT:
                        case KEY_TREE_SELECT_NON_NESTED:
                            encodeTree(requestContext, item.getKey(), item.getValue());
                            break;
                        case KEY_PAGER_TREE_NON_NESTED:
                        case KEY_TREEGRID_NON_NESTED:
                        case KEY_DATAGRID:
                            encodeGrid(requestContext, item.getKey(), item.getValue(), userSession, pageUrl);
                            break;
                        case KEY_OUTPUT:
                        case KEY_OUTPUTTEXT:
                        case KEY_EDITOR:
                            // 获取页面规则
                            if(validateMap == null) {
                                // The page rule map is cached under cacheValidateLevel, so a
                                // second call in the same request skips ValidatePageUtil; a null
                                // result is not cached and is fetched again next time.
                                Object pageValidate = requestContext.getReq().getAttribute("cacheValidateLevel");
                                if(pageValidate == null) {
                                    validateMap = ValidatePageUtil.getValidateMap(pageUrl,
                                            requestContext.getActionName());
                                    if(validateMap != null) {
                                        requestContext.getReq().setAttribute("cacheValidateLevel", validateMap);
                                    }
                                }
                                else {
                                    validateMap = (Map<String, String>) pageValidate;
                                }
                            }
                            encodeOutput(requestContext, item.getKey(), item.getValue(), validateMap);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public Phase getPhase() {
        return Phase.ENCODE_INNER;
    }

    public void encodeTree(RequestContext context, Component item, Map<String, Object> componentValue) {
        // The cast assumes every tree-type component carries a Q_Tree query; any other query type
        // raises ClassCastException.
        Q_Tree q = (Q_Tree) item.getQuery();
        String textField = q.getTextField();
        xssMap(textField, componentValue);
    }

    public void encodeCombox(RequestContext context, Component item, Map<String, Object> componentValue) {
        // Components whose query is not a CommonQuery keep their values unchanged.
        if(item.getQuery() instanceof CommonQuery) {
            CommonQuery q = (CommonQuery) item.getQuery();
            String textField = q.getTextField();
            xssMap(textField, componentValue);
        }
    }

    public void encodeGrid(RequestContext context, Component item, Map<String, Object> componentValue,
            UserSession userSession, String pageUrl) {

        // Only a List under data is processed, and each element is treated as one row map.
        Object data = componentValue.get("data");
        if(data instanceof List) {
            // 获取页面规则
            String dataGridActionName = item.getQuery().getAction();
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> rowList = (List<Map<String, Object>>) data;
            // All three lookups are keyed by the grid's own action name within the rules for the
            // current page and action.
            Map<String, String> validateMap = getValidateMap(context, dataGridActionName, pageUrl);
            String dataGridDefaultValidateValue = getDataGridDefaultValidateValue(context, dataGridActionName,
                    pageUrl);
            Set<String> encryptSet = getDataGridEncryptFieldSet(context, dataGridActionName, pageUrl);

            // An empty set replaces null, so the contains check below works when no encrypted
            // fields are configured.
            if(encryptSet == null) {
                encryptSet = new HashSet<String>();
            }

            // The grid's data model may declare further encrypted fields, which are merged with
            // the configured set.
            DataGridModel dataModel = (DataGridModel) ELUtil.getDataModel(context.getActionName(), item.getAction(),
                    new Object[] {item.getId()}, context);
            String[] encryptFieldArray = dataModel.getEncryptFieldNames();
            if(encryptFieldArray != null) {
                encryptSet.addAll(new HashSet<String>(Arrays.asList(encryptFieldArray)));
            }

            for(Map<String, Object> row : rowList) {
                for(Entry<String, Object> entry : row.entrySet()) {
                    String fieldName = entry.getKey();
                    Object val = entry.getValue();
                    // Blank values are skipped entirely, neither cleaned nor encrypted.
                    if(StringUtil.isNotBlank(val)) {
                        // validateMap is never null here, since getValidateMap returns an empty
                        // map at worst. Field names with brackets and list values are never
                        // cleaned, but they can still be encrypted below.
                        if(validateMap != null && fieldName.indexOf('[') == -1 && fieldName.indexOf(']') == -1
                                && !(val instanceof List)) {

                            String validateLevel = validateMap.get(fieldName);
                            // Fallback order is field rule, then grid default, then "2". For
                            // example, field name with no rule and a grid default of "3" is
                            // cleaned as EDITOR; with no grid default it is cleaned as HTML.
                            if(StringUtil.isBlank(validateLevel)) {
                                validateLevel = (StringUtil.isNotBlank(dataGridDefaultValidateValue))
                                        ? dataGridDefaultValidateValue : "2";
                            }
                            // 校验值校验级别
                            if(StringUtil.isNotBlank(validateLevel)) {
                                switch(validateLevel) {
                                    case "1":
                                        break;
                                    case "2":
                                        val = SafeUtil.getValidInput(val, Validate.ValidateType.HTML);

                                        break;
                                    case "3":
                                        val = SafeUtil.getValidInput(val, Validate.ValidateType.EDITOR);
                                        break;
                                    // Unlike encodeOutput, an unrecognised level here still cleans
                                    // as HTML.
                                    default:
                                        val = SafeUtil.getValidInput(val, Validate.ValidateType.HTML);
                                        break;
                                }
                            }

                            // Writing back an existing key replaces the value without adding an
                            // entry to the row.
                            row.put(fieldName, val);
                        }

                        // 将需要加密的字段进行加密
                        if(encryptSet.contains(fieldName)) {
                            Object entryValue = row.get(fieldName);
                            if(entryValue != null) {
                                // Only String, Integer and Long values are encrypted, turned to
                                // text by concatenation and bound to the user's login ID and the
                                // current action name; other types stay as they are.
                                if(entryValue instanceof String || entryValue instanceof Integer
                                        || entryValue instanceof Long) {
                                    row.put(fieldName, ParamEncryptUtil.encrypt(entryValue + "",
                                            userSession.getLoginID(), context.getActionName()));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 非输入性组件xss
     * 
     * @param context
     * @param item
     * @param componentValueMap
     * @param validateMap
     */
    public void encodeOutput(RequestContext context, Component item, Map<String, Object> componentValueMap,
            Map<String, String> validateMap) {
        // The rule is looked up by the component's bind; without one, the level comes from the
        // component type.
        String validateLevel = validateMap.get(item.getBind());
        if(StringUtil.isBlank(validateLevel)) {
            validateLevel = getDefaultValidateLevel(item.getType());
        }
        for(Entry<String, Object> entry : componentValueMap.entrySet()) {
            // The id entry is skipped, ignoring case, so the component identifier is never
            // altered.
            if(!entry.getKey().equalsIgnoreCase("id")) {
                Object value = entry.getValue();
                // 校验值校验级别
                if(StringUtil.isNotBlank(validateLevel)) {
                    // Levels other than "1", "2" or "3", including the empty level from
                    // getDefaultValidateLevel, leave the value unchanged.
                    switch(validateLevel) {
                        case "1":
                            break;
                        case "2":
                            value = SafeUtil.getValidInput(value, Validate.ValidateType.HTML);
                            break;
                        case "3":
                            value = SafeUtil.getValidInput(value, Validate.ValidateType.EDITOR);
                            break;
                    }
                }
                // Putting an existing key only replaces its value, so the map keeps its size while
                // being iterated.
                componentValueMap.put(entry.getKey(), value);
            }
        }
    }

    /**
     * 获取输出型默认校验级别
     * 
     * @param type
     * @return
     */
    private String getDefaultValidateLevel(String type) {
        String rtnValue = "";
        // Lower-casing lets OutputText or WebEditor match the constants; any other type yields an
        // empty level.
        String keyValue = StringUtil.toLowerCase(type);
        if(StringUtil.isNotBlank(keyValue)) {
            switch(keyValue) {
                case KEY_OUTPUT:
                case KEY_OUTPUTTEXT:
                    rtnValue = "2";
                    break;
                case KEY_EDITOR:
                    rtnValue = "3";
                    break;
            }
        }
        return rtnValue;
    }

    /**
     * 获取规则Map
     * 
     * @param context
     * @param dataGridActionName
     * @param pageUrl
     * @return
     */
    private Map<String, String> getValidateMap(RequestContext context, String dataGridActionName, String pageUrl) {
        // The empty map is returned when no rules exist for the page or for this grid, so callers
        // never receive null.
        Map<String, String> validateMap = new HashMap<String, String>();
        // 获取DataGrid规则
        Object dataGridObj = context.getReq().getAttribute("cacheDataGridValidateLevel");
        Map<String, Map<String, String>> validateGridMap = null;
        if(dataGridObj == null) {
            // The whole grid rule map for the page is cached under cacheDataGridValidateLevel,
            // keyed by grid action name; a null result is not cached.
            validateGridMap = ValidatePageUtil.getValidateGridMap(pageUrl, context.getActionName());
            if(validateGridMap != null) {
                context.getReq().setAttribute("cacheDataGridValidateLevel", validateGridMap);
            }
        }
        else {
            validateGridMap = (Map<String, Map<String, String>>) dataGridObj;
        }

        if(validateGridMap != null) {
            @SuppressWarnings("unchecked")
            Map<String, String> gridValidateMap = (Map<String, String>) validateGridMap.get(dataGridActionName);
            if(gridValidateMap != null) {
                validateMap = gridValidateMap;
            }
        }

        return validateMap;
    }

    /**
     * 获取datagrid中需要加密字段的Set
     * 
     * @param context
     * @param dataGridActionName
     * @param pageUrl
     * @return
     */
    private Set<String> getDataGridEncryptFieldSet(RequestContext context, String dataGridActionName,
            String pageUrl) {
        // Returns null when the page has no encryption map or the grid has no entry in it;
        // encodeGrid replaces null with an empty set.
        Set<String> rtnSet = null;
        Object dataGridEncryptObj = context.getReq().getAttribute("cacheDataGridEncryptField");
        Map<String, Set<String>> dataGridEncryptMap = null;
        if(dataGridEncryptObj == null) {
            // Cached under cacheDataGridEncryptField so every grid on the page shares one lookup
            // per request.
            dataGridEncryptMap = ValidatePageUtil.getDataGridEncryptMap(pageUrl, context.getActionName());
            if(dataGridEncryptMap != null) {
                context.getReq().setAttribute("cacheDataGridEncryptField", dataGridEncryptMap);
            }
        }
        else {
            dataGridEncryptMap = (Map<String, Set<String>>) dataGridEncryptObj;
        }

        if(dataGridEncryptMap != null) {
            rtnSet = dataGridEncryptMap.get(dataGridActionName);
        }
        return rtnSet;
    }

    /**
     * 获取datagrid的默认校验级别
     * 
     * @param context
     * @param dataGridActionName
     * @param pageUrl
     * @return
     */
    private String getDataGridDefaultValidateValue(RequestContext context, String dataGridActionName,
            String pageUrl) {
        // Stays empty when the page has no default map, but becomes null when the map has no entry
        // for this grid; encodeGrid handles both through isNotBlank.
        String defauleValidateValue = "";
        Object dataGridDefaultObj = context.getReq().getAttribute("cacheDataGridDefaultValidateLevel");
        Map<String, String> validateGridDefaultMap = null;
        if(dataGridDefaultObj == null) {
            // Cached under cacheDataGridDefaultValidateLevel, mapping grid action name to that
            // grid's default level.
            validateGridDefaultMap = ValidatePageUtil.getValidateGridDefaultMap(pageUrl, context.getActionName());
            if(validateGridDefaultMap != null) {
                context.getReq().setAttribute("cacheDataGridDefaultValidateLevel", validateGridDefaultMap);
            }
        }
        else {
            validateGridDefaultMap = (Map<String, String>) dataGridDefaultObj;
        }

        if(validateGridDefaultMap != null) {
            defauleValidateValue = validateGridDefaultMap.get(dataGridActionName);
        }
        return defauleValidateValue;
    }

    /**
     * Children under data are processed first, then this map's own text field is cleaned as HTML.
     * For example, with textField text, the node {text: a, data: [{text: b}]} cleans b and then a.
     * Maps without that key are left unchanged.
     */
    private void xssMap(String textField, Map<String, Object> map) {
        boolean tree = (map.containsKey("data"));
        if(tree) {
            Object data = map.get("data");
            if(data instanceof List) {
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> rowList = (List<Map<String, Object>>) data;
                for(Map<String, Object> child : rowList) {
                    xssMap(textField, child);
                }
            }

        }
        if(map.containsKey(textField)) {
            map.put(textField, SafeUtil.getValidInput(map.get(textField), Validate.ValidateType.HTML));
        }
    }
}
