/*
 * Guards read-only page fields against tampering across two request phases. After a page_Load or
 * page_Refresh response is encoded, it collects the rendered values of components whose bind is in
 * the page's read-only set. It encrypts those values as JSON and appends them under
 * viewDataReadOnly to the common hidden view-data control. Before a non-query command invokes the
 * application, it decrypts that snapshot and compares each submitted read-only value with it, or
 * checks against page defaults when no snapshot arrived. A mismatch is logged and thrown as a
 * SecurityInterceptException; read-only sets and defaults are cached as request attributes so
 * lookups run once per request.
 */
package com.quaralia.basic.controller.authorize;

import com.quaralia.basic.authentication.UserSession;
import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.controller.SecurityDefenseLogCode;
import com.quaralia.core.annotation.scan.Authorize;
import com.quaralia.core.dto.Component;
import com.quaralia.core.dto.Phase;
import com.quaralia.core.dto.RequestContext;
import com.quaralia.core.dto.component.DateRange;
import com.quaralia.core.exception.enums.SecurityDefenseCodeEnum;
import com.quaralia.core.exception.security.SecurityInterceptException;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.regex.ValidatePageUtil;
import com.quaralia.core.utils.security.DataEncryptionUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.core.utils.web.WebUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 功能描述：只读项篡改攻击防御<br/>
 */
@Authorize
public class ReadOnlyDefense implements IAuthorize
{
    /**
     * Number of pieces a key=value token must split into for getSourceDateRangeMap to keep it.
     */
    public static final int KEY_VALUE_PARTS = 2;

    @Override
    public String defense(RequestContext requestContext, UserSession userSession, Object action, String className) {

        // 读取配置项
        String enableReadOnlyAttackDefence = ((BaseController) action).getConfigService()
                .getFrameConfigPropertiesPrior("security_readOnly_enable");

        // Runs only when the frame config property security_readOnly_enable is exactly "1"; any
        // other value, including null, skips both phases.
        if ("1".equals(enableReadOnlyAttackDefence)) {
            // The phase id picks the step: memorizing after encoding, checking before the
            // application is invoked.
            if (Phase.ENCODE_AFTER == requestContext.getPhaseID()) {
                doMemorizeDefense(requestContext, userSession, action, className);
            }

            if (Phase.INVOKEAPPLICATION_BEFORE == requestContext.getPhaseID()) {
                doInvokeApplicationBefore(requestContext, userSession, action, className);
            }
        }

        // Every path returns null; blocking is signalled by the exception thrown from
        // doInvokeApplicationBefore.
        return null;
    }

    @Override
    public Phase getPhase() {
        // This class reports the phases it handles through getPhases instead.
        return null;
    }

    @Override
    public List<Phase> getPhases() {

        // A new mutable list is built on each call, holding the two phases that defense dispatches
        // on.
        return new ArrayList<>(Arrays.asList(Phase.ENCODE_AFTER, Phase.INVOKEAPPLICATION_BEFORE));
    }

    /**
     * 从页面加载数据提交时改造记忆清单 1 将遍历页面组件，并将页面加载的只读数据记忆 2 将改造后的只读数据key=对应组件的id
     * key=对应组件的bind加密后记忆到cmd==page_Load和page_Refresh的页面加载隐藏域
     * @param requestContext
     * @param userSession
     * @param action
     * @param className
     */
    protected void doMemorizeDefense(RequestContext requestContext, UserSession userSession, Object action,
            String className) {
        // Only page_Load and page_Refresh (case-insensitive) produce a snapshot; every other
        // command returns here.
        if (!"page_Load".equalsIgnoreCase(requestContext.getCmd())) {
            if (!"page_Refresh".equalsIgnoreCase(requestContext.getCmd())) {
                return;
            }
        }
        // 读取页面的只读项
        Object obj = requestContext.getReq().getAttribute("cacheReadOnly");
        Set<String> readOnlySet = null;
        Map<String, Object> bindValueMap = new HashMap<>();
        // The read-only set is computed from the class and action name once, then cached in
        // cacheReadOnly, which checkReadOnlyWithoutViewData also reads.
        if (obj == null) {
            readOnlySet = ValidatePageUtil.getReadOnlySet(className, requestContext.getActionName());
            requestContext.getReq().setAttribute("cacheReadOnly", readOnlySet);
        }
        else {
            readOnlySet = (Set<String>) obj;
        }
        // With no read-only binds there is nothing to memorize and the response stays unchanged.
        if (readOnlySet.isEmpty()) {
            return;
        }
        List<Object> objList = requestContext.getResult().getControls();
        Map<String, String> bindIdMap = new HashMap<>();
        Map<String, String> bindFormatMap = new HashMap<>();
        // Maps component id to bind for read-only components; datepickers with a non-blank format
        // option also record id to format so their value can be stored as epoch millis.
        for (Component item : requestContext.getComponents()) {

            if (StringUtil.isNotBlank(item.getBind()) && readOnlySet.contains(item.getBind())) {
                bindIdMap.put(item.getId(), item.getBind());
                if ("datepicker".equals(item.getType())) {
                    String format = "";
                    Map<String, Object> optionMap = item.getQuery().getDataOptionsMap();
                    if (optionMap != null) {
                        Object formatObj = optionMap.get("format");
                        if (formatObj != null) {
                            format = formatObj.toString();
                        }
                    }
                    if (StringUtil.isNotBlank(format)) {
                        bindFormatMap.put(item.getId(), format);
                    }
                }
            }
        }

        // Each rendered control is turned into a map and matched by id; e.g. control {id: d1,
        // value: "X"} for read-only datepicker bind start stores start -> "X" and start★Time ->
        // the millisecond time of "X" parsed with its format.
        for (Object object : objList) {
            Map<String, Object> objMap = JsonUtil.jsonToMap(object);
            Object objId = objMap.get("id");
            if (bindIdMap.containsKey(objId)) {
                Object value = objMap.get("value");
                bindValueMap.put(bindIdMap.get(objId), value);
                if (bindFormatMap.containsKey(objId) && StringUtil.isNotBlank(value)) {
                    // The value is cast to String, so a non-blank datepicker value must be text in
                    // the declared format.
                    value = EpointDateUtil.convertString2Date((String) value, bindFormatMap.get(objId)).getTime();
                    bindValueMap.put(bindIdMap.get(objId) + "★" + "Time", value);
                }
            }
        }
        if (!bindValueMap.isEmpty()) {
            // The hidden view-data control is searched for starting at the last control and
            // walking backwards.
            int count = objList.size() - 1;
            Map<String, Object> dataViewMap = sourceHidden(count, objList);
            String value = (String) dataViewMap.get("value");
            String nextKey = getDataEncryptionUtil().encryption(JsonUtil.objectToJson(bindValueMap));
            // The ciphertext is spliced into the view-data JSON text by cutting at its last
            // closing brace; e.g. {"a":"1"} becomes {"a":"1","viewDataReadOnly":"<ciphertext>"}.
            value = value.substring(0, value.lastIndexOf('}')) + ",\"" + "viewDataReadOnly" + "\":" + "\"" + nextKey
                    + "\"}";
            // The view-data control is re-added with the new value at the end of the control list.
            objList.remove(dataViewMap);
            dataViewMap.put("value", value);
            objList.add(dataViewMap);
        }

    }

    /**
     * 执行service方法之前验证只读项比对
     * 
     * 
     * @param requestContext
     * @param userSession
     * @param action
     * @param className
     */
    protected void doInvokeApplicationBefore(RequestContext requestContext, UserSession userSession, Object action,
            String className) {

        String rtnValue = "";

        // 查询类方法无需验证只读项
        Set<String> queryMethodStart = ConfigUtil.getQueryMethodStart();
        String cmd = requestContext.getCmd();
        boolean isNotQueryMetod = true;
        // A command starting with any configured query prefix skips validation, except page_Load
        // and page_Refresh, which break out still counted as non-query.
        for (String methodStart : queryMethodStart) {
            if (cmd.startsWith(methodStart)) {
                if ("page_Load".equalsIgnoreCase(cmd) || "page_Refresh".equalsIgnoreCase(cmd)) {
                    break;
                }
                isNotQueryMetod = false;
                break;
            }
        }

        if (isNotQueryMetod) {
            // 读取页面默认值
            Object obj = requestContext.getReq().getAttribute("cacheDefaultValue");
            Map<String, String> defaultValueMap = null;
            if (obj == null) {
                defaultValueMap = ValidatePageUtil.getDefaultValueMap(className, requestContext.getActionName());
                requestContext.getReq().setAttribute("cacheDefaultValue", defaultValueMap);
            }
            else {
                defaultValueMap = (Map<String, String>) obj;
            }

            // This is the ciphertext written by doMemorizeDefense, returned by the page in its
            // common view data.
            String readOnlyValueSM4 = (String) requestContext.getCommonViewdata("viewDataReadOnly");
            if (StringUtil.isNotBlank(readOnlyValueSM4)) {
                List<Component> comList = requestContext.getComponents();
                if (comList != null && !comList.isEmpty()) {
                    // 开始解密并校验只读项业务数据与页面组件业务数据一致性
                    rtnValue = checkIsReadOnlyAttack(readOnlyValueSM4, comList, defaultValueMap);
                }
                else {
                    // A snapshot arriving with no submitted components is treated as tampering.
                    rtnValue = "警告只读项篡改攻击，提交页面数据为空，已进行拦截！";
                }
            }
            else if (!"page_Load".equalsIgnoreCase(cmd) && !"page_Refresh".equalsIgnoreCase(cmd)) {
                rtnValue = checkReadOnlyWithoutViewData(requestContext, className, defaultValueMap);
            }

        }

        // Any non-blank result, such as E100017;bind;old;new or the empty-components message, is
        // logged with login id, class and URI, then thrown so the service method does not run.
        if (StringUtil.isNotBlank(rtnValue)) {
            log.warn(SecurityDefenseLogCode.getInstance().format(
                    "只读项篡改攻击:" + userSession.getLoginID() + ";" + className + ";当前请求:" + WebUtil.getRequestURI(requestContext.getReq())));
            throw new SecurityInterceptException(SecurityDefenseCodeEnum.ESD100012, rtnValue);
        }

    }

    private String checkIsReadOnlyAttack(String readOnlyValueSM4, List<Component> comList,
            Map<String, String> defaultValueMap) {
        // Decrypts through the same util used for encryption, then parses the bind-to-value JSON
        // written at load time.
        String bindValueStr = getDataEncryptionUtil().decryption(readOnlyValueSM4);
        Map<String, Object> map = JsonUtil.jsonToMap(bindValueStr);

        if (log.isDebugEnabled()) {
            log.debug(SecurityDefenseLogCode.getInstance().format(">>>ReadOnlyDefense.java>>>readOnly只读项集合【不能被篡改】:" + map));
        }

        for (Component item : comList) {
            // Output components are display-only and skipped; only non-output components whose
            // bind has a non-blank memorized value are compared.
            boolean isExistOutput = !"output".equals(item.getType()) && !"outputtext".equals(item.getType());
            boolean isContainsBind = map.containsKey(item.getBind());

            if (isExistOutput && isContainsBind && StringUtil.isNotBlank(map.get(item.getBind()))) {
                boolean isChange = false;
                String mapBindValue = StringUtil.isBlank(map.get(item.getBind())) ? ""
                        : map.get(item.getBind()).toString();
                String itemValue = StringUtil.isBlank(item.getValue()) ? "" : item.getValue().toString();
                // For plain components a value equal to the page default is accepted even if it
                // differs from the memorized one.
                String defaultValue = defaultValueMap.containsKey(item.getBind()) ? defaultValueMap.get(item.getBind())
                        : "";

                // For a date range with a comma-separated bind and JSON value, each submitted
                // sub-value is compared with the memorized value under the same key; keys with a
                // blank memorized value are not compared.
                if (item instanceof DateRange && item.getBind().contains(",") && JsonUtil.isJson(itemValue)) {
                    Map<String, String> sourceMap = getSourceDateRangeMap(mapBindValue);
                    Map<String, String> currentMap = JsonUtil.jsonToMapString(itemValue);
                    if (sourceMap == null || currentMap == null) {
                        isChange = true;
                    }
                    else {
                        for (Map.Entry<String, String> each : currentMap.entrySet()) {
                            String sourceValue = sourceMap.get(each.getKey());
                            if (StringUtil.isNotBlank(sourceValue)) {
                                if (!sourceValue.equals(each.getValue())) {
                                    isChange = true;
                                    break;
                                }
                            }
                        }
                    }
                }
                else if ("datepicker".equals(item.getType())) {
                    // Datepickers whose text differs are compared by epoch millis instead, so the
                    // same instant written in another format still passes; the submitted value
                    // gets a time only if it is valid as yyyy-MM-dd HH:mm:ss, and is matched
                    // against the stored bind★Time entry.
                    if (!mapBindValue.equals(itemValue)) {
                        String itemValueTime = "";
                        if (StringUtil.isNotBlank(itemValue) && EpointDateUtil.isValidDate(itemValue, "yyyy-MM-dd HH:mm:ss")) {
                            itemValueTime = EpointDateUtil.convertString2Date(itemValue).getTime() + "";
                        }
                        String timeBind = item.getBind() + "★" + "Time";
                        String mapBindValueTime = StringUtil.isBlank(map.get(timeBind)) ? "" : map.get(timeBind).toString();
                        if (!mapBindValueTime.equals(itemValueTime)) {
                            isChange = true;
                        }
                    }
                }
                else {
                    // Plain components count as changed only when the value differs from both the
                    // memorized value and the default.
                    if (!mapBindValue.equals(itemValue) && !defaultValue.equals(itemValue)) {
                        isChange = true;
                    }
                }
                if (isChange) {
                    // Returns on the first changed component, formatted as
                    // E100017;bind;memorized;submitted.
                    return "E100017;" + item.getBind() + ";" + map.get(item.getBind()) + ";" + item.getValue() + "";
                }
            }
        }
        // null means every compared component matched; the caller treats it as blank.
        return null;
    }

    /**
     * 功能描述: 第一次进来的起始值集合<br/>
     * 
     * @param mapBindValue
     * @return Map<String,String>
     */
    private Map<String, String> getSourceDateRangeMap(String mapBindValue) {
        Map<String, String> sourceMap = new HashMap<>();
        // mapBindValue is read as a map string like {start=a, end=b}: outer characters stripped,
        // split on commas then '=', keys trimmed; tokens not giving exactly two parts are dropped.
        String[] mapArray = mapBindValue.substring(1, mapBindValue.length() - 1).split(",");
        for (String evBind : mapArray) {
            String[] evBindArray = evBind.split("=");
            if (evBindArray.length == KEY_VALUE_PARTS) {
                sourceMap.put(evBindArray[0].trim(), evBindArray[1]);
            }
        }
        // A single-entry result is replaced by an empty map, so the caller compares no sub-values
        // for it.
        if (sourceMap.size() == 1) {
            sourceMap = new HashMap<>();
        }
        return sourceMap;
    }

    private DataEncryptionUtil getDataEncryptionUtil() {
        // Encryption and decryption both obtain the util through this one call so the ciphertext
        // round-trips.
        return DataEncryptionUtil.getInstanceReversible("SM4", null, null);
    }

    private String checkReadOnlyWithoutViewData(RequestContext requestContext, String className,
            Map<String, String> defaultValueMap) {
        List<Component> comList = requestContext.getComponents();
        if (comList == null || comList.isEmpty()) {
            // An empty string tells the caller the request passes.
            return "";
        }
        Object obj = requestContext.getReq().getAttribute("cacheReadOnly");
        // Uses the cached cacheReadOnly set when present; a fresh lookup here is not stored back.
        Set<String> readOnlySet = obj == null
                ? ValidatePageUtil.getReadOnlySet(className, requestContext.getActionName()) : (Set<String>) obj;
        for (Component item : comList) {
            boolean isExistOutput = !"output".equals(item.getType()) && !"outputtext".equals(item.getType());
            if (isExistOutput && StringUtil.isNotBlank(item.getBind()) && readOnlySet.contains(item.getBind())
                    && StringUtil.isNotBlank(item.getValue())) {
                String defaultValue = defaultValueMap.containsKey(item.getBind()) ? defaultValueMap.get(item.getBind())
                        : "";
                // Without a snapshot, any non-blank read-only value must equal its page default,
                // or blank when none is configured; the result leaves the memorized slot empty,
                // e.g. E100017;bind;;value.
                if (!item.getValue().toString().equals(defaultValue)) {
                    return "E100017;" + item.getBind() + ";;" + item.getValue();
                }
            }
        }
        return "";
    }

    private Map<String, Object> sourceHidden(int count, List<Object> objList) {
        // Recurses from index count downward until it finds the control whose id is
        // _common_hidden_viewdata, which the page is expected to contain.
        Map<String, Object> map = JsonUtil.jsonToMap(objList.get(count));
        if ("_common_hidden_viewdata".equals(map.get("id"))) {
            return map;
        }
        return sourceHidden(count - 1, objList);
    }

}
