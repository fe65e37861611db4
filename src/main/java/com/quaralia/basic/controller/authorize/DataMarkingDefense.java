/*
 * Masks sensitive values of bound records in page output according to per-table masking
 * configuration, and stops masked values that are submitted back unchanged from overwriting the
 * real data. The first phase a request reaches resolves each component bind to a Record obtained
 * through the action's getter and looks up that table's masking config. It caches both maps as
 * request attributes for later phases. Before decode it saves the record's current values of the
 * masked columns. Before the business method it restores a saved value wherever the submitted
 * value equals its masked form, and during encode it masks simple component values and grid rows.
 */
package com.quaralia.basic.controller.authorize;

import com.quaralia.basic.authentication.UserSession;
import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.annotation.scan.Authorize;
import com.quaralia.core.dto.Component;
import com.quaralia.core.dto.Phase;
import com.quaralia.core.dto.RequestContext;
import com.quaralia.core.dto.component.DataGrid;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.security.enums.DataTypeEnum;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.reflect.MethodUtils;
import com.quaralia.core.utils.security.SafeUtil;
import com.quaralia.core.utils.security.desensitized.SensitiveTypeEnum;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.organ.secret.tamper.api.IAntiTamperService;
import com.quaralia.frame.service.organ.secret.tamper.entity.AntiTamper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * 对实体中的属性根据脱敏配置进行动态数据脱敏
 */
@Authorize
public class DataMarkingDefense implements IAuthorize {

    /**
     * 定义缓存key常量
     */
    public static final String TEMP_CACHE = "DATA_PLAINTEXT";

    /**
     * 请求中保存某个实体明文的属性名：同一类的两个实体各有自己的一份
     */
    static String plaintextKey(Object entity) {
        // The key depends on the record instance rather than on equals, so two records of one
        // class get separate attributes; e.g. a record of class X with identity hash 42 gives
        // DATA_PLAINTEXT_X_42.
        return TEMP_CACHE + "_" + entity.getClass().getName() + "_" + System.identityHashCode(entity);
    }

    /**
     * 缓存控件和record的绑定关系
     */
    private static final String BIND_RECORD = "bind2Record";

    /**
     * 缓存实体与脱敏配置的关系
     */
    private static final String RECORD_ANTITAMPER = "record2AntiTamper";

    @SuppressWarnings("unchecked")
    @Override
    public String defense(RequestContext requestContext, UserSession userSession, Object action, String pageUrl) {

        // Masking runs unless this property is exactly "0", so a null or any other value enables
        // it; the action must be a BaseController or the cast fails.
        String enableDtoDataMasking = ((BaseController) action).getConfigService()
                .getFrameConfigPropertiesPrior("security_dto_datamasking");

        //过滤掉0的情况，其余情况才进行DTO数据脱敏
        if (!"0".equals(enableDtoDataMasking)) {

            IAntiTamperService antiTamperService = (IAntiTamperService) ContainerFactory.getContainInfo()
                    .getComponent(IAntiTamperService.class);

            //控件获取实体的缓存
            HashMap<String, Record> bind2Record = null;

            //实体获取脱敏配置的缓存
            HashMap<Record, AntiTamper> record2AntiTamper = null;

            //单次请求前在request中缓存BIND_RECORD和RECORD_ANTITAMPER两个缓存对象
            if (requestContext.getReq().getAttribute(BIND_RECORD) == null) {

                // Both maps are built only when the attribute is absent, in the first of the three
                // phases this request reaches. Later phases reuse them, so the records resolved
                // here are the same instances the other phases read and change.
                bind2Record = new HashMap<>();
                requestContext.getReq().setAttribute(BIND_RECORD, bind2Record);

                //record向脱敏属性
                record2AntiTamper = new HashMap<>();
                requestContext.getReq().setAttribute(RECORD_ANTITAMPER, record2AntiTamper);

                //临时map--控件中bind对应的实体记录关系，可以用多个控件绑定相同实体的特性
                HashMap<String, Record> entityName2Entity = new HashMap<>();

                //分解components的bind，缓存目标
                for (Component component : requestContext.getComponents()) {

                    if (StringUtil.isNotBlank(component.getBind())) {

                        // A bind must have two or three dot-separated parts, and the entity name
                        // is the first of two or the middle of three; e.g. "user.phone" and
                        // "form.user.phone" both give "user", while "phone" or "a.b.c.d" are
                        // skipped.
                        String[] bindArr = component.getBind().split("\\.");

                        if (bindArr.length != 2 && bindArr.length != 3) {

                            continue;
                        }

                        String databean = bindArr[0];

                        if (bindArr.length == 3) {

                            databean = bindArr[1];
                        }

                        if (!entityName2Entity.containsKey(databean)) {

                            Record rc = null;
                            // The record comes from a public getter named after the entity, e.g.
                            // "user" calls getUser(); a missing getter or a non-Record result
                            // leaves rc null.
                            Method method = MethodUtils.getAccessibleMethod(action.getClass(),
                                    "get" + StringUtil.firstCharToUpperCase(databean));

                            if (method != null) {
                                try {
                                    Object obj = method.invoke(action);
                                    if (obj != null && obj instanceof Record) {

                                        rc = (Record) obj;
                                        String tableName = rc.getSql_TableName();

                                        if (StringUtil.isNotBlank(tableName)) {
                                            //获取table配置的数据脱敏
                                            AntiTamper config = antiTamperService.getAntiTamper(null,
                                                    StringUtil.toUpperCase(tableName),
                                                    DataTypeEnum.DATAMASKING.getTypeName());

                                            if (config != null) {

                                                // Only records whose table has a masking config
                                                // enter this map, so the decode and invoke phases
                                                // act on those records alone.
                                                record2AntiTamper.put(rc, config);
                                            }
                                        }
                                    }
                                }
                                catch (Exception e) {
                                    // A failure in the getter or the config lookup is printed and
                                    // does not stop the loop over components.
                                    e.printStackTrace();
                                }
                            }

                            // The result is cached per entity name even when null, so the getter
                            // runs once per entity however many components bind to it.
                            entityName2Entity.put(databean, rc);
                        }

                        Record rc = entityName2Entity.get(databean);

                        if (rc != null) {

                            // Keyed by the full bind string so that encodeSimple can find the
                            // record from a component's bind.
                            bind2Record.put(component.getBind(), rc);
                        }
                    }
                }
            }

            else {

                // Later phases of the same request take the maps stored by the first phase; the
                // unchecked casts depend on these attributes holding what this class stored.
                bind2Record = (HashMap<String, Record>) requestContext.getReq().getAttribute(BIND_RECORD);
                record2AntiTamper = (HashMap<Record, AntiTamper>) requestContext.getReq()
                        .getAttribute(RECORD_ANTITAMPER);
            }

            //半自动数据脱敏，Phase.DECODE_BEFORE阶段前保存当前明文record属性
            if (Phase.DECODE_BEFORE == requestContext.getPhaseID()) {

                doDecodeBefore(requestContext, userSession, action, pageUrl, record2AntiTamper);
            }

            //半自动数据脱敏，Phase.INVOKEAPPLICATION_BEFORE 阶段还原属性
            else if (Phase.INVOKEAPPLICATION_BEFORE == requestContext.getPhaseID()) {

                doInvokeapplicationBefore(requestContext, userSession, action, pageUrl, record2AntiTamper,
                        antiTamperService);
            }

            //encode 真正做数据脱敏
            else if (Phase.ENCODE_INNER == requestContext.getPhaseID()) {

                doEncodeInner(requestContext, userSession, action, pageUrl, bind2Record, record2AntiTamper,
                        antiTamperService);
            }
        }

        // Always returns null: masking changes data and output but never blocks the request.
        return null;
    }

    /**
     * DecodeBefore 获取当前实体的明文属性
     * 
     * @param requestContext
     * @param userSession
     * @param action
     * @param pageUrl
     * @param record2AntiTamper
     */
    private void doDecodeBefore(RequestContext requestContext, UserSession userSession, Object action, String pageUrl,
            HashMap<Record, AntiTamper> record2AntiTamper) {

        // No plaintext is saved for a second-request component or for page load and refresh
        // commands, so the restore phase has nothing to put back for them.
        if (requestContext.getSecondRequestComp() != null || "page_Load".equalsIgnoreCase(requestContext.getCmd())
                || "page_Refresh".equalsIgnoreCase(requestContext.getCmd())) {
            return;
        }

        //遍历实体的脱敏配置
        for (Entry<Record, AntiTamper> entry : record2AntiTamper.entrySet()) {

            AntiTamper config = entry.getValue();

            // Masked columns are a comma-separated list used as given; a record whose config lists
            // none is skipped.
            if (config != null && StringUtil.isNotBlank(config.getAntiColumns())) {

                Record entity = entry.getKey();

                String[] cols = config.getAntiColumns().split(",");

                Map<String, String> map = new HashMap<>();
                for (String col : cols) {

                    // Only non-blank String values are kept, so numbers, nulls and empty strings
                    // are never restored later.
                    if (StringUtil.isNotBlank(entity.get(col)) && entity.get(col) instanceof String) {

                        String oldStr = entity.get(col).toString();
                        map.put(col, oldStr);
                    }
                }

                // The map is stored even if empty, one per record instance, for
                // doInvokeapplicationBefore to read.
                requestContext.getReq().setAttribute(plaintextKey(entity), map);
            }
        }
    }

    /**
     * InvokeapplicationBefore 业务方法执行前，还原当前实体属性
     * 
     * @param requestContext
     * @param userSession
     * @param action
     * @param pageUrl
     * @param record2AntiTamper
     * @param antiTamperService
     */
    private void doInvokeapplicationBefore(RequestContext requestContext, UserSession userSession, Object action,
            String pageUrl, Map<Record, AntiTamper> record2AntiTamper, IAntiTamperService antiTamperService) {

        for (Entry<Record, AntiTamper> item : record2AntiTamper.entrySet()) {

            Record entity = item.getKey();

            Object tempObj = requestContext.getReq().getAttribute(plaintextKey(entity));
            if (tempObj != null) {

                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>) tempObj;

                // Each saved plaintext is masked again with its column's masking type and compared
                // with the value the submission decoded into the record. Equal means the masked
                // text came back untouched, so the plaintext is put back; different means a new
                // value was entered, and it is kept. E.g. saved P masks to M: a submitted M
                // becomes P, and a submitted N stays N.
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    //明文
                    Object dataValue = entry.getValue();

                    //获取脱敏规则，所有脱敏规则与表建立关系在dataMaskingType
                    String dataMaskingType = antiTamperService.getDataMaskingType(entity.getSql_TableName(),
                            entry.getKey());

                    //根据脱敏配置获取脱敏后的数据
                    String desensitizedStr = SafeUtil.getDesensitizedInput(dataValue.toString(),
                            SensitiveTypeEnum.getSensitiveTypeEnumByName(dataMaskingType));

                    //如果值相等，代表提交的仍是脱敏后的值，没有变更；如果不相等，说明值有新的变化
                    if (desensitizedStr.equals(entity.get(entry.getKey()))) {

                        //将明文数据重新set回
                        entity.set(entry.getKey(), dataValue);
                    }
                }
            }
        }
    }

    private void doEncodeInner(RequestContext requestContext, UserSession userSession, Object action, String pageUrl,
            HashMap<String, Record> bind2Record, HashMap<Record, AntiTamper> record2AntiTamper,
            IAntiTamperService antiTamperService) {

        // The encoder leaves each component's output map under this attribute, and the maps are
        // changed in place so the edits reach the response; nothing happens if the attribute is
        // absent.
        @SuppressWarnings("unchecked")
        LinkedHashMap<Component, Map<String, Object>> comEncode = (LinkedHashMap<Component, Map<String, Object>>) requestContext
                .getReq().getAttribute("encoded_components");

        if (comEncode != null) {

            for (Entry<Component, Map<String, Object>> item : comEncode.entrySet()) {
                String componentType = item.getKey().getType();
                // A blank type is skipped. Otherwise the type picks the handler: six single-value
                // types use encodeSimple, three grid types use encodeGrid, and any other type is
                // left as encoded.
                if (StringUtil.isNotBlank(componentType)) {
                    // 切换实现类型
                    switch (componentType) {
                        // 简单类型 encodeSimple 普通文本、输入框等直接取值
                        case "native-text":
                        case "textbox":
                        case "outputtext":
                        case "webeditor":
                        case "output":
                        case "textarea":
                            encodeSimple(requestContext, item.getKey(), item.getValue(), componentType, bind2Record,
                                    record2AntiTamper, antiTamperService);
                            break;

                        // 列表类型 encodeGrid
                        case "datagrid":
                        case "treegrid-non-nested":
                        case "pagertree-non-nested":
                            encodeGrid(requestContext, item.getKey(), item.getValue(), antiTamperService);
                            break;

                        // 其他类型输出时忽略
                        default:

                    }
                }
            }
        }
    }

    /**
     * Masks one component's "value" when its bind resolves to a cached record and the last bind
     * segment names a masked column of that record's config.
     */
    protected void encodeSimple(RequestContext context, Component item, Map<String, Object> componentValue,
            String componentType, HashMap<String, Record> bind2Record, HashMap<Record, AntiTamper> record2AntiTamper,
            IAntiTamperService antiTamperService) {

        Object val = componentValue.get("value");
        if (StringUtil.isNotBlank(val)) {

            Record entity = bind2Record.get(item.getBind());

            if (entity != null) {

                String[] binds = item.getBind().split("\\.");

                // The last segment is the field name, e.g. "form.user.phone" gives "phone", which
                // is matched against the masked columns ignoring case.
                String bindKey = binds[binds.length - 1];

                boolean find = false;
                AntiTamper tamper = record2AntiTamper.get(entity);
                if (tamper != null && StringUtil.isNotBlank(tamper.getAntiColumns())) {

                    String[] cols = tamper.getAntiColumns().split(",");
                    for (String col : cols) {

                        if (bindKey.equalsIgnoreCase(col)) {

                            find = true;
                            break;
                        }
                    }
                }

                // Without plaintext mode, a matched String value is replaced by SafeUtil's masked
                // text, using the masking type looked up by table and field.
                if (!showPlaintext(context)) {

                    if (find && val instanceof String && StringUtil.isNotBlank(entity.getSql_TableName())) {
                        //获取脱敏规则，所有脱敏规则与表建立关系在dataMaskingType
                        String dataMaskingType = antiTamperService.getDataMaskingType(entity.getSql_TableName(),
                                bindKey);

                        //根据脱敏配置获取脱敏后的数据
                        String desensitizedStr = SafeUtil.getDesensitizedInput(val.toString(),
                                SensitiveTypeEnum.getSensitiveTypeEnumByName(dataMaskingType));

                        componentValue.put("value", desensitizedStr);

                        // Only a textbox gets the isDesensitization flag beside its masked value.
                        if ("textbox".equals(componentType)) {

                            componentValue.put("isDesensitization", true);
                        }
                    }

                }

                else {
                    // In plaintext mode the masked columns keep their real value, while any other
                    // non-blank value bound to the record is cleared to an empty string.
                    if (!find) {
                        componentValue.put("value", "");
                    }
                }
            }

        }
    }

    /**
     * 请求头 showSensitive 为 true 时要求显示明文，只对管理员显示
     */
    private static boolean showPlaintext(RequestContext context) {
        // The header must be exactly "true", and admin status is read from
        // UserSession.getInstance(), not from the session passed to defense.
        return "true".equals(context.getReq().getHeader("showSensitive")) && UserSession.getInstance().isAdmin();
    }

    @SuppressWarnings("unchecked")
    protected void encodeGrid(RequestContext context, Component item, Map<String, Object> value,
            IAntiTamperService antiTamperService) {

        Object data = value.get("data");
        if (data != null && data instanceof List) {

            // Each grid type routed here must be a DataGrid or the cast fails; the table comes
            // from the first wrapped entity, so all rows are treated as rows of that table.
            DataGrid<?> dg = (DataGrid<?>) item;
            DataGridModel model = dg.getDataGridModel(context);

            List<Object> entityList = model.getWrappedData();

            if (entityList != null && !entityList.isEmpty() && entityList.get(0) instanceof Record) {

                Record firstEntity = (Record) entityList.get(0);

                String tableName = "";
                // A failure to read the table name is only logged at debug level, and the blank
                // name then skips masking for this grid.
                try {

                    tableName = firstEntity.getSql_TableName();
                }
                catch (Exception e) {

                    if (log.isDebugEnabled()) {

                        log.debug("获取不到tablename", e);
                    }
                }

                if (StringUtil.isNotBlank(tableName)) {

                    tableName = StringUtil.toUpperCase(tableName);
                    // Unlike the simple path, the grid looks up its own config by upper-cased
                    // table name instead of using record2AntiTamper.
                    AntiTamper config = antiTamperService.getAntiTamper(null, tableName,
                            DataTypeEnum.DATAMASKING.getTypeName());
                    if (config != null && StringUtil.isNotBlank(config.getAntiColumns())) {

                        String[] cols = config.getAntiColumns().split(",");
                        List<Map<String, Object>> rowList = (List<Map<String, Object>>) data;
                        boolean plaintext = showPlaintext(context);
                        for (Map<String, Object> row : rowList) {

                            // 脱敏
                            if (!plaintext) {
                                // Each non-blank field whose name matches a masked column,
                                // ignoring case, is replaced by its masked text; the first
                                // matching column decides the masking type.
                                for (Entry<String, Object> entry : row.entrySet()) {
                                    Object val = entry.getValue();

                                    // 值不为空
                                    if (StringUtil.isNotBlank(val)) {
                                        String fieldName = entry.getKey();
                                        for (String col : cols) {
                                            if (fieldName.equalsIgnoreCase(col)) {

                                                String dataMaskingType = antiTamperService
                                                        .getDataMaskingType(tableName, col);
                                                String desensitizedStr = SafeUtil.getDesensitizedInput(val.toString(),
                                                        SensitiveTypeEnum.getSensitiveTypeEnumByName(dataMaskingType));

                                                row.put(fieldName, desensitizedStr);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            // 明文
                            else {
                                // In plaintext mode each row is cut down to the masked columns,
                                // read by the exact names in the config, so a column the row lacks
                                // comes back as null.
                                Map<String, Object> temp = new HashMap<>();
                                for (String col : cols) {
                                    temp.put(col, row.get(col));
                                }
                                row.clear();
                                row.putAll(temp);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public Phase getPhase() {

        // Returns null because this check runs in several phases, listed by getPhases, and defense
        // tells them apart by the request's phase ID.
        return null;
    }

    @Override
    public List<Phase> getPhases() {

        // Names the three phases that defense branches on; in any other phase defense would only
        // build the caches.
        return new ArrayList<>(
                Arrays.asList(Phase.DECODE_BEFORE, Phase.INVOKEAPPLICATION_BEFORE, Phase.ENCODE_INNER));
    }
}
