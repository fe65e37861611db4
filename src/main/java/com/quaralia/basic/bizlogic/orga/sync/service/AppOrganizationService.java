/*
 * Serves the organization endpoints that connected apps call, with one public method per
 * operation. Each method wraps its result in the JSON envelope built by ok, fail or page. Writes
 * arrive as JSON text, which entity and items turn into BaseEntity objects; most go straight
 * through CommonDao, and others go through platform services looked up in the container on each
 * call. Incremental sync is driven by KINDS. getAllIncrement reads each selected table, increment
 * diffs it against the rows stored in frame_app_snapshot for the app (and client), and snapshot
 * overwrites those stored rows. With callback support, the base kinds are moved later by
 * updateIncrementSnapShot.
 */
package com.quaralia.basic.bizlogic.orga.sync.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.quaralia.basic.faces.fileupload.AttachStorage;
import com.quaralia.core.BaseEntity;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.DbKit;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.frame.service.message.commission.api.ICommisssionSetServiceInternal;
import com.quaralia.frame.service.message.commission.entity.FrameCommissionHandle;
import com.quaralia.frame.service.message.commission.entity.FrameCommissionSet;
import com.quaralia.frame.service.metadata.opinion.api.IOpinionServiceInternal;
import com.quaralia.frame.service.metadata.opinion.entity.FrameOpinion;
import com.quaralia.frame.service.metadata.systemparameters.api.IUserConfigService;
import com.quaralia.frame.service.metadata.systemparameters.entity.FrameConfig;
import com.quaralia.frame.service.organ.addressbook.api.IFrameMyAddressGroupServiceInternal;
import com.quaralia.frame.service.organ.job.api.IJobService;
import com.quaralia.frame.service.organ.ou.api.IOuServiceInternal;
import com.quaralia.frame.service.organ.ou.entity.FrameOu;
import com.quaralia.frame.service.organ.user.api.IUserServiceInternal;
import com.quaralia.frame.service.organ.user.entity.FrameUser;
import com.quaralia.frame.service.organ.user.entity.FrameUserExtendInfo;
import com.quaralia.frame.service.organ.user.entity.FrameUserSecondOU;
import com.quaralia.frame.service.organ.userrole.entity.FrameUserRoleRelation;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 统一组织结构接口（/organization/*）的业务层：接入应用按 appKey 拉取组织数据、推送变更。
 * 每个方法返回 JSON 文本：成功 {"status":"1","result":...}，失败 {"status":"0","msg":...}。
 * 增量数据按应用（多客户端模式下再按 ip）保存的快照计算：快照中没有的行为 insert，内容变了为 update，已不存在的为 delete。
 */
public class AppOrganizationService
{
    /**
     * 增量数据的种类：名称、表、主键列、需要的开关（null 为总是包含）
     */
    private static final String[][] KINDS = {
        {"FrameOu", "frame_ou", "ouguid", null },
        {"FrameUser", "frame_user", "userguid", null },
        {"FrameUserSecondOU", "frame_user_secondou", "userguid,ouguid", null },
        {"FrameRoleType", "frame_roletype", "roletypeguid", "frameRoleType" },
        {"FrameRole", "frame_role", "roleguid", "frameRole" },
        {"FrameUserRoleRelation", "frame_userrolerelation", "userguid,roleguid", "frameRole" },
        {"FrameMyAddressGroup", "frame_myaddressgroup", "groupguid", "frameAddressGroup" },
        {"FrameMyAddressBook", "frame_myaddressbook", "rowguid", "frameAddressGroup" },
        {"FrameSecretLevel", "frame_secretlevel", "secretlevel", "frameSecretLevel" },
        {"FrameUserConfig", "frame_userconfig", "userconfigguid", "frameUserConfig" } };

    /**
     * Rows per page for listAllData; a client stepping first through 0, 500, 1000 and so on covers
     * a table in pages of this size.
     */
    private static final int ALL_DATA_PAGE_SIZE = 500;

    /**
     * Looked up on every use rather than held in a field.
     */
    private CommonDao dao()
    {
        return CommonDao.getInstance();
    }

    /**
     * Resolved from the container on every call, so each service is fetched only when a method
     * needs it.
     */
    private static <T> T bean(Class<T> type)
    {
        return ContainerFactory.getContainInfo().getComponent(type);
    }

    private static IUserServiceInternal userService()
    {
        return bean(IUserServiceInternal.class);
    }

    private static IOuServiceInternal ouService()
    {
        return bean(IOuServiceInternal.class);
    }

    private static IOpinionServiceInternal opinionService()
    {
        return bean(IOpinionServiceInternal.class);
    }

    private static ICommisssionSetServiceInternal commissionService()
    {
        return bean(ICommisssionSetServiceInternal.class);
    }

    private static IFrameMyAddressGroupServiceInternal groupService()
    {
        return bean(IFrameMyAddressGroupServiceInternal.class);
    }

    private static String ok(Object result)
    {
        // The LinkedHashMap keeps "status" ahead of "result" in the output. Dates are written as
        // "yyyy-MM-dd HH:mm:ss", and WriteMapNullValue keeps null entries, so a lookup that finds
        // nothing yields {"status":"1","result":null}.
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", "1");
        answer.put("result", result);
        return JSON.toJSONStringWithDateFormat(answer, "yyyy-MM-dd HH:mm:ss", SerializerFeature.WriteMapNullValue);
    }

    private static String fail(String msg)
    {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", "0");
        answer.put("msg", msg);
        // Uses plain serialization, without the date format or the null-value feature used by ok.
        return JSON.toJSONString(answer);
    }

    /**
     * 分页结果：{"list":[...],"rowCount":n}
     */
    private static String page(PageData<?> page)
    {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("list", page.getList());
        // rowCount is taken from the PageData as given, so it is the total the query reports, not
        // the size of list.
        result.put("rowCount", page.getRowCount());
        return ok(result);
    }

    private List<Record> rows(String sql, Object... args)
    {
        return dao().findList(sql, Record.class, args);
    }

    /**
     * JSON 对象转为实体（键转为小写列名）
     */
    private static <T extends BaseEntity> T entity(Class<T> type, Object json)
    {
        // Accepts an already parsed JSONObject, as the array elements from items are, or anything
        // else, whose string form is then parsed. Every key is lower-cased and copied with its
        // value, whether or not it is a known column: {"OuName":"Sales"} becomes ouname = "Sales".
        // The type needs an accessible no-argument constructor, and reflection failures surface as
        // IllegalStateException.
        JSONObject object = json instanceof JSONObject ? (JSONObject) json : JSON.parseObject(String.valueOf(json));
        try {
            T entity = type.getDeclaredConstructor().newInstance();
            for (Map.Entry<String, Object> e : object.entrySet()) {
                entity.put(e.getKey().toLowerCase(), e.getValue());
            }
            return entity;
        }
        catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 一个对象或对象数组
     */
    private static List<Object> items(String json)
    {
        // A JSON array gives its elements, any other non-null value gives a one-element list, and
        // a parsed null gives an empty list. So '["o1","o2"]' yields two strings and '"o1"' yields
        // one.
        Object parsed = JSON.parse(json);
        List<Object> list = new ArrayList<>();
        if (parsed instanceof JSONArray) {
            list.addAll((JSONArray) parsed);
        }
        else if (parsed != null) {
            list.add(parsed);
        }
        return list;
    }

    /**
     * 插入或（主键已存在时）更新
     */
    private void save(BaseEntity entity)
    {
        // Tries the update first; zero affected rows is taken to mean the key does not exist yet,
        // and only then is an insert attempted.
        if (dao().update(entity) == 0) {
            dao().insert(entity);
        }
    }

    private static String column(String fieldName)
    {
        // Field names from callers become column names in service queries, so only names DbKit
        // accepts as columns get through, lower-cased.
        if (!DbKit.isColumnName(fieldName)) {
            throw new IllegalArgumentException("字段名不合法：" + fieldName);
        }
        return fieldName.toLowerCase();
    }

    // ---------- 应用 ----------

    public String getSoaAttributes(String appKey)
    {
        Record app = dao().find("select * from app_info where appkey = ?", Record.class, appKey);
        if (app == null) {
            return fail("应用不存在：" + appKey);
        }
        // syncflag is added even when frame_app_syncflag has no row, in which case its value is
        // null.
        app.put("syncflag", dao().queryString("select syncflag from frame_app_syncflag where appkey = ?", appKey));
        return ok(app);
    }

    public String getAppSyncFlag(String appKey)
    {
        String flag = dao().queryString("select syncflag from frame_app_syncflag where appkey = ?", appKey);
        // A missing flag row is reported as the empty string.
        return ok(flag == null ? "" : flag);
    }

    public String updateAppSyncStatus(String appKey, String appSyncFlag, Integer status, String ip)
    {
        // A null ip is stored as "", so each app gets one status row per client address plus one
        // row for callers that send none.
        String client = ip == null ? "" : ip;
        // Update-then-insert keyed on appkey and clientip; both branches stamp updatetime with the
        // current time.
        if (dao().execute("update frame_app_syncstatus set syncflag = ?, status = ?, updatetime = ? where appkey = ?"
                + " and clientip = ?", appSyncFlag, status, new Date(), appKey, client) == 0) {
            dao().execute("insert into frame_app_syncstatus (appkey, clientip, syncflag, status, updatetime)"
                    + " values (?, ?, ?, ?, ?)", appKey, client, appSyncFlag, status, new Date());
        }
        return ok(true);
    }

    private String appGuid(String appKey)
    {
        String guid = dao().queryString("select rowguid from app_info where appkey = ?", appKey);
        // Falls back to the appKey itself when app_info has no row for it.
        return guid == null ? appKey : guid;
    }

    // ---------- 全量数据 ----------

    private String all(String kind)
    {
        // Finds the KINDS row whose first entry is the name; the entries are name, table, key
        // columns, and the switch that enables the kind. The key columns double as the sort order,
        // so "userguid,roleguid" gives "order by userguid,roleguid". An unknown name throws
        // IllegalArgumentException.
        for (String[] k : KINDS) {
            if (k[0].equals(kind)) {
                return ok(rows("select * from " + k[1] + " order by " + k[2]));
            }
        }
        throw new IllegalArgumentException(kind);
    }

    public String getAllOu(String appKey, String ip)
    {
        // Ordered by oulevel and then ordernumber, rather than by key as all() does.
        return ok(rows("select * from frame_ou order by oulevel, ordernumber"));
    }

    public String getAllUser(String appKey, String ip)
    {
        return ok(rows("select * from frame_user order by ordernumber"));
    }

    public String getAllUserConfig(String appKey, String ip)
    {
        return all("FrameUserConfig");
    }

    public String getAllRoleType(String appKey, String ip)
    {
        return all("FrameRoleType");
    }

    public String getAllRole(String appKey, String ip)
    {
        return all("FrameRole");
    }

    public String getAllUserRole(String appKey, String ip)
    {
        return all("FrameUserRoleRelation");
    }

    public String getAllAddressGroup(String appKey, String ip)
    {
        return all("FrameMyAddressGroup");
    }

    public String getAllAddressBook(String appKey, String ip)
    {
        return all("FrameMyAddressBook");
    }

    public String getAllSecondOu(String appKey, String ip)
    {
        return all("FrameUserSecondOU");
    }

    public String getAllFrameSecretLevel(String appKey, String ip)
    {
        return all("FrameSecretLevel");
    }

    public String getAllAccountRelation(String appKey, String ip)
    {
        return ok(rows("select * from frame_account_relation order by userguid"));
    }

    public String getAllJob()
    {
        return ok(rows("select * from frame_job order by ordernumber"));
    }

    /**
     * 可订阅的用户配置项名称
     */
    public String getUserConfigSubscribeInfo(String appKey, String ip)
    {
        // Returns distinct config names only, as plain strings.
        return ok(dao().findList("select distinct configname from frame_userconfig order by configname", String.class));
    }

    /**
     * 可订阅的系统参数
     */
    public String getFrameConfigSubscribeInfo(String appKey, String ip)
    {
        return ok(rows("select configname, configvalue, description from frame_config order by configname"));
    }

    /**
     * 推送同步的分页全量数据：clientTag 为数据种类（如 FrameOu），从第 first 行起一页
     */
    public String listAllData(String appKey, String clientTag, int first)
    {
        // Uses the same KINDS lookup as all(), but an unknown kind yields a fail answer instead of
        // an exception. Rows are sorted by the key columns, so page boundaries fall in a fixed
        // order; first = 1000 asks for the 500 rows starting at row 1000.
        for (String[] k : KINDS) {
            if (k[0].equals(clientTag)) {
                return page(dao().findPage("select * from " + k[1] + " order by " + k[2], Record.class, first,
                        ALL_DATA_PAGE_SIZE, null, null));
            }
        }
        return fail("未知的数据种类：" + clientTag);
    }

    // ---------- 增量数据 ----------

    public String getAllIncrement(String appKey, String frameRoleType, String frameRole, String frameAddressGroup,
            String frameSecretLevel, String frameUserConfig, boolean updateSnapshot, String ip)
    {
        // Passes a null callBackSupport, so with updateSnapshot set, every included kind's
        // snapshot moves at once.
        return getAllIncrement(appKey, frameRoleType, frameRole, frameAddressGroup, frameSecretLevel, frameUserConfig,
                null, updateSnapshot, ip);
    }

    /**
     * 自上次快照以来的变更；updateSnapshot 时随即移动快照，但 callBackSupport 为 1 时基本数据的快照除外（由应用确认后调用 updateIncrementSnapShot）
     */
    public String getAllIncrement(String appKey, String frameRoleType, String frameRole, String frameAddressGroup,
            String frameSecretLevel, String frameUserConfig, String callBackSupport, boolean updateSnapshot, String ip)
    {
        // Switch names match the fourth KINDS entry, and only the exact value "1" turns a kind on.
        // Kinds without a switch (departments, users, second departments) are always included.
        // frameRole enables both roles and user-role links; frameAddressGroup enables both groups
        // and address book entries.
        Map<String, String> flags = new HashMap<>();
        flags.put("frameRoleType", frameRoleType);
        flags.put("frameRole", frameRole);
        flags.put("frameAddressGroup", frameAddressGroup);
        flags.put("frameSecretLevel", frameSecretLevel);
        flags.put("frameUserConfig", frameUserConfig);
        String snapKey = snapKey(appKey, ip);
        Map<String, Object> result = new LinkedHashMap<>();
        for (String[] kind : KINDS) {
            if (kind[3] == null || "1".equals(flags.get(kind[3]))) {
                // Each table is read once, and the same list feeds both the diff and the new
                // snapshot, so the snapshot matches what was reported.
                List<Record> current = rows("select * from " + kind[1]);
                result.put(kind[0], increment(snapKey, kind, current));
                // Switched kinds always move their snapshot when updateSnapshot is set, while the
                // three base kinds move only when callBackSupport is not "1". For example, with
                // callBackSupport "1", FrameRole's snapshot moves now but FrameUser's stays until
                // updateIncrementSnapShot, so an unconfirmed user change is reported again on the
                // next call.
                if (updateSnapshot && (kind[3] != null || !"1".equals(callBackSupport))) {
                    snapshot(snapKey, kind, current);
                }
            }
        }
        return ok(result);
    }

    /**
     * 移动基本数据（部门、用户、兼职部门）的快照
     */
    public String updateIncrementSnapShot(String appKey, String ip)
    {
        String snapKey = snapKey(appKey, ip);
        for (String[] kind : KINDS) {
            // Covers only the base kinds, which have no switch. The tables are read again here, so
            // the snapshot takes the rows as they are at this call, not the rows returned by the
            // earlier getAllIncrement.
            if (kind[3] == null) {
                snapshot(snapKey, kind, rows("select * from " + kind[1]));
            }
        }
        return ok(true);
    }

    private static String snapKey(String appKey, String ip)
    {
        // A blank ip keeps one snapshot per app; otherwise each client gets its own, keyed for
        // example as "oa|node1".
        return StringUtil.isBlank(ip) ? appKey : appKey + "|" + ip;
    }

    private static String rowKey(Record row, String[] kind)
    {
        StringBuilder key = new StringBuilder();
        // Composite keys join their column values with "|": userguid u1 and roleguid r1 give
        // "u1|r1". A null value is appended as "null".
        for (String col : kind[2].split(",")) {
            key.append(key.length() > 0 ? "|" : "").append(row.getStr(col));
        }
        return key.toString();
    }

    private static String rowData(Record row)
    {
        // Uses the same format as the answers. The stored text is compared as a whole, so any
        // column change, including a date at second precision, counts as an update.
        return JSON.toJSONStringWithDateFormat(row, "yyyy-MM-dd HH:mm:ss", SerializerFeature.WriteMapNullValue);
    }

    private Map<String, Object> increment(String snapKey, String[] kind, List<Record> current)
    {
        // old maps each row key to its stored JSON for this snapshot and kind; with no snapshot
        // yet, every current row is an insert.
        Map<String, String> old = new HashMap<>();
        for (Record row : rows("select rowkey, rowdata from frame_app_snapshot where snapkey = ? and entityname = ?",
                snapKey, kind[0])) {
            old.put(row.getStr("rowkey"), row.getStr("rowdata"));
        }
        List<Object> inserts = new ArrayList<>();
        List<Object> updates = new ArrayList<>();
        List<Object> deletes = new ArrayList<>();
        for (Record row : current) {
            // remove marks the key as seen, so whatever is left in old afterwards is a delete. If
            // two current rows share a key, the second finds nothing and is reported as an insert.
            String before = old.remove(rowKey(row, kind));
            if (before == null) {
                inserts.add(row);
            }
            else if (!before.equals(rowData(row))) {
                updates.add(row);
            }
        }
        for (String data : old.values()) {
            // Deleted rows are sent as they were stored in the snapshot, which is the last state
            // the client was given.
            deletes.add(JSON.parseObject(data));
        }
        Map<String, Object> changes = new LinkedHashMap<>();
        changes.put("insert", inserts);
        changes.put("update", updates);
        changes.put("delete", deletes);
        return changes;
    }

    private void snapshot(String snapKey, String[] kind, List<Record> current)
    {
        // Replaces the kind's whole snapshot: a delete, then one insert per current row, using the
        // same key and data text that increment compares against.
        dao().execute("delete from frame_app_snapshot where snapkey = ? and entityname = ?", snapKey, kind[0]);
        for (Record row : current) {
            dao().execute("insert into frame_app_snapshot (snapkey, entityname, rowkey, rowdata) values (?, ?, ?, ?)",
                    snapKey, kind[0], rowKey(row, kind), rowData(row));
        }
    }

    // ---------- 部门 ----------

    public String getOuByOuGuid(String appKey, String ouGuid, String ip)
    {
        return ok(ouService().getOuByOuGuid(ouGuid));
    }

    public String getOuByOuField(String appKey, String fieldName, String fieldValue, String ip)
    {
        // fieldName is checked by column before it reaches the service.
        return ok(ouService().getOuByOuField(column(fieldName), fieldValue));
    }

    public String getOuByUserGuid(String appKey, String userGuid, String ip)
    {
        return ok(ouService().getOuByUserGuid(userGuid));
    }

    public String listOu(String ouName, String ouShortName, String parentOuGuid, String sortKey, String sortBy,
            String baseOuGuid, Boolean isDirect)
    {
        // A null isDirect counts as false.
        return ok(ouService().listOu(ouName, ouShortName, parentOuGuid, sortKey, sortBy, baseOuGuid,
                Boolean.TRUE.equals(isDirect)));
    }

    public String listDependOuByParentGuid(String parentGuid, String parentName, int level)
    {
        return ok(ouService().listDependOuByParentGuid(parentGuid, parentName, level));
    }

    public String listOUByGuid(String ouGuid, int level)
    {
        return ok(ouService().listOUByGuid(ouGuid, level));
    }

    public String insertFrameOU(String ouJsonStr, String ouExtendJsonStr)
    {
        FrameOu ou = entity(FrameOu.class, ouJsonStr);
        if (StringUtil.isBlank(ou.getOuguid())) {
            // A blank ouguid gets a random UUID before the insert, and the guid is returned so the
            // caller learns it.
            ou.put("ouguid", UUID.randomUUID().toString());
        }
        dao().insert(ou);
        return ok(ou.getOuguid());
    }

    public String updateFrameOU(String ouJsonStr, String ouExtendJsonStr)
    {
        FrameOu ou = entity(FrameOu.class, ouJsonStr);
        // Zero updated rows is reported as a missing department.
        return dao().update(ou) > 0 ? ok(ou.getOuguid()) : fail("部门不存在：" + ou.getOuguid());
    }

    public String deleteOUByOUGuid(String ouGuid)
    {
        // Answers true whether or not a row was deleted.
        dao().deleteByKey(FrameOu.class, ouGuid);
        return ok(true);
    }

    // ---------- 用户 ----------

    public String checkPassword(String loginId, String password, String loadType)
    {
        return ok(userService().checkPassword(loginId, password, loadType));
    }

    public String getUserByLoginID(String appKey, String loginId, String ip)
    {
        // Uses the literal column "loginid", so no name check is needed.
        return ok(userService().getUserByUserField("loginid", loginId));
    }

    public String getUserByUserField(String appKey, String fieldName, String fieldValue, String ip)
    {
        return ok(userService().getUserByUserField(column(fieldName), fieldValue));
    }

    public String listUserByCarNum(String appKey, String carNum)
    {
        // Matches on the car number held in the extended user info, joined by userguid.
        return ok(dao().findList("select u.* from frame_user u join frame_user_extendinfo e on e.userguid = u.userguid"
                + " where e.carnum = ? order by u.ordernumber", FrameUser.class, carNum));
    }

    public String listUserByOuGuid(String ouGuid, String roleGuid, String baseOuGuid, String userCondition,
            boolean fetchOnlineUser, boolean partTimeOu, boolean onlyCurrentBaseOu, int level, Integer secretLevel,
            String filterRule)
    {
        return ok(userService().listUserByOuGuid(ouGuid, roleGuid, baseOuGuid, userCondition, fetchOnlineUser,
                partTimeOu, onlyCurrentBaseOu, level, secretLevel, filterRule));
    }

    public String getUserCountByOuGuid(String ouGuid, String roleGuid, String baseOuGuid, String userCondition,
            boolean fetchOnlineUser, boolean partTimeOu, boolean onlyCurrentBaseOu, int level)
    {
        return ok(userService().getUserCountByOuGuid(ouGuid, roleGuid, baseOuGuid, userCondition, fetchOnlineUser,
                partTimeOu, onlyCurrentBaseOu, level));
    }

    public String paginatorUserViewByOuGuid(String ouGuid, String displayName, String loginId, String ouName,
            String txtLink, String baseOuGuid, int firstResult, int maxResults, String sortKey, String sortBy,
            boolean checkEnable, boolean direct)
    {
        // The service does the paging; page adds its list and total row count to the answer.
        return page(userService().paginatorUserViewByOuGuid(ouGuid, displayName, loginId, ouName, txtLink, baseOuGuid,
                firstResult, maxResults, sortKey, sortBy, checkEnable, direct));
    }

    public String insertFrameUser(String userJsonStr, String userExtendJsonStr)
    {
        FrameUser user = entity(FrameUser.class, userJsonStr);
        // Follows the same blank-guid rule as insertFrameOU. The user row goes in before its
        // extended info, so the extension takes the final guid.
        if (StringUtil.isBlank(user.getUserGuid())) {
            user.put("userguid", UUID.randomUUID().toString());
        }
        dao().insert(user);
        saveExtend(user.getUserGuid(), userExtendJsonStr);
        return ok(user.getUserGuid());
    }

    public String updateFrameUser(String userJsonStr, String userExtendJsonStr)
    {
        FrameUser user = entity(FrameUser.class, userJsonStr);
        // The extended info is written only when the user row was found.
        if (dao().update(user) == 0) {
            return fail("用户不存在：" + user.getUserGuid());
        }
        saveExtend(user.getUserGuid(), userExtendJsonStr);
        return ok(user.getUserGuid());
    }

    private void saveExtend(String userGuid, String extendJson)
    {
        // Blank text leaves the extended info untouched. userguid is overwritten with the owning
        // user, and save inserts the row when the user had none yet.
        if (StringUtil.isNotBlank(extendJson)) {
            FrameUserExtendInfo extend = entity(FrameUserExtendInfo.class, extendJson);
            extend.put("userguid", userGuid);
            save(extend);
        }
    }

    public String deleteUserByUserGuid(String userGuid)
    {
        // Rows that reference the user are deleted first and frame_user last. Config rows are
        // matched by belonguserguid, and account relations on either side. Always answers true.
        for (String table : new String[] {"frame_user_extendinfo", "frame_userrolerelation", "frame_user_secondou",
            "frame_user" }) {
            dao().execute("delete from " + table + " where userguid = ?", userGuid);
        }
        dao().execute("delete from frame_userconfig where belonguserguid = ?", userGuid);
        dao().execute("delete from frame_account_relation where userguid = ? or relativeuserguid = ?", userGuid,
                userGuid);
        return ok(true);
    }

    public String updateUserPassWord(String userGuid, String newPwd)
    {
        userService().updateUserPassWord(userGuid, newPwd);
        return ok(true);
    }

    public String savePwdEditStatus(String appKey, String loginId, String platform)
    {
        return ok(userService().savePwdEditStatus(loginId));
    }

    public String clearPwdEditStatus(String appKey, String loginId)
    {
        userService().clearPwdEditStatus(loginId);
        return ok(true);
    }

    public String uploadUserImage(InputStream in, String contentType, String userGuid)
    {
        userService().addUserPicContent(storage(in, contentType), userGuid);
        return ok(true);
    }

    public String deleteUserImage(String userGuid)
    {
        userService().deleteUserPicContent(userGuid);
        return ok(true);
    }

    public String uploadUserSignImage(InputStream in, String contentType, String userGuid)
    {
        userService().addUserSignImage(storage(in, contentType), userGuid);
        return ok(true);
    }

    public String deleteUserSignImage(String userGuid)
    {
        userService().deleteUserSignImage(userGuid);
        return ok(true);
    }

    private static AttachStorage storage(InputStream in, String contentType)
    {
        // Bundles the upload stream and its content type for the user service; the stream is
        // passed on unread.
        AttachStorage storage = new AttachStorage();
        storage.setIn(in);
        storage.setContentType(contentType);
        return storage;
    }

    // ---------- 兼职部门 ----------

    public String insertFrameUserSecondOU(String userSecondOuJsonStr)
    {
        // A plain insert per item, unlike updateFrameUserSecondOU, which upserts through save.
        for (Object item : items(userSecondOuJsonStr)) {
            dao().insert(entity(FrameUserSecondOU.class, item));
        }
        return ok(true);
    }

    public String updateFrameUserSecondOU(String userSecondOuJsonStr)
    {
        for (Object item : items(userSecondOuJsonStr)) {
            save(entity(FrameUserSecondOU.class, item));
        }
        return ok(true);
    }

    public String deleteFrameUserSecondOU(String userSecondOuJsonStr)
    {
        for (Object item : items(userSecondOuJsonStr)) {
            // Each item is deleted through the DAO as an entity built from its JSON.
            dao().delete(entity(FrameUserSecondOU.class, item));
        }
        return ok(true);
    }

    public String getFrameUserSecondOU(String userGuid, String ouGuid)
    {
        // A missing row gives result null.
        return ok(dao().find("select * from frame_user_secondou where userguid = ? and ouguid = ?",
                FrameUserSecondOU.class, userGuid, ouGuid));
    }

    public String listFrameUserSecondOU(String userGuid)
    {
        return ok(userService().listFrameUserSecondOU(userGuid));
    }

    /**
     * 删除用户在所列部门（JSON 数组）中的兼职
     */
    public String deleteUserRelation(String userGuid, String ouGuidListJsonStr)
    {
        for (Object ouGuid : items(ouGuidListJsonStr)) {
            // For a JSON string array, items yields plain strings; String.valueOf passes them on
            // unchanged.
            dao().execute("delete from frame_user_secondou where userguid = ? and ouguid = ?", userGuid,
                    String.valueOf(ouGuid));
        }
        return ok(true);
    }

    public String listUserRelation(String userGuid)
    {
        return ok(userService().listUserRelation(userGuid));
    }

    // ---------- 角色 ----------

    public String insertFrameUserRoleRelation(String frameUserRoleRelationStr)
    {
        for (Object item : items(frameUserRoleRelationStr)) {
            // Upserts each link through save, so sending an existing link again updates it.
            save(entity(FrameUserRoleRelation.class, item));
        }
        return ok(true);
    }

    public String deleteFrameUserRoleRelation(String frameUserRoleRelationStr)
    {
        for (Object item : items(frameUserRoleRelationStr)) {
            dao().delete(entity(FrameUserRoleRelation.class, item));
        }
        return ok(true);
    }

    /**
     * 用户的角色，加上授予 ouGuid 部门的角色
     */
    public String getUserRolesByUserguid(String userGuid, String ouGuid)
    {
        // Builds the union from two IN subqueries, so a role held both directly and through the
        // department appears once.
        return ok(rows("select * from frame_role where roleguid in (select roleguid from frame_userrolerelation"
                + " where userguid = ?) or roleguid in (select roleguid from frame_role4ou where ouguid = ?)"
                + " order by ordernumber", userGuid, ouGuid));
    }

    // ---------- 岗位 ----------

    public String getFrameJobDetail(String jobGuid)
    {
        return ok(bean(IJobService.class).getDetail(jobGuid));
    }

    public String listJobByOu(String ouGuid, boolean total)
    {
        return ok(bean(IJobService.class).listJobByOu(ouGuid, total));
    }

    public String getFrameJobList(String jobName, String belongDisplayName, String ouGuid, int startRow, int pageSize,
            String sortKey, String sortBy)
    {
        StringBuilder sql = new StringBuilder("select * from frame_job where 1 = 1");
        List<Object> args = new ArrayList<>();
        // Each filter is added only when its value is non-blank, and names match as substrings:
        // "dev" becomes "%dev%". Without a sortKey the list is sorted by ordernumber.
        if (StringUtil.isNotBlank(jobName)) {
            sql.append(" and jobname like ?");
            args.add("%" + jobName + "%");
        }
        if (StringUtil.isNotBlank(belongDisplayName)) {
            sql.append(" and belongdisplayname like ?");
            args.add("%" + belongDisplayName + "%");
        }
        if (StringUtil.isNotBlank(ouGuid)) {
            sql.append(" and ouguid = ?");
            args.add(ouGuid);
        }
        return page(dao().findPage(sql.toString(), Record.class, startRow, pageSize,
                StringUtil.isBlank(sortKey) ? "ordernumber" : sortKey, sortBy, args.toArray()));
    }

    // ---------- 配置 ----------

    public String insertUserConfig(String userConfigGuid, String belongUserGuid, String configName, String configValue)
    {
        // A blank guid is replaced by a random UUID.
        bean(IUserConfigService.class).insertUserConfig(
                StringUtil.isBlank(userConfigGuid) ? UUID.randomUUID().toString() : userConfigGuid, belongUserGuid,
                configName, configValue);
        return ok(true);
    }

    public String updateUserConfig(String belongUserGuid, String configName, String configValue)
    {
        bean(IUserConfigService.class).updateUserConfig(belongUserGuid, configName, configValue);
        return ok(true);
    }

    public String deleteUserConfig(String userGuid, String configName)
    {
        dao().execute("delete from frame_userconfig where belonguserguid = ? and configname = ?", userGuid, configName);
        return ok(true);
    }

    public String insertFrameConfig(String frameConfigStr, String appKey)
    {
        FrameConfig config = entity(FrameConfig.class, frameConfigStr);
        if (StringUtil.isBlank(config.getConfigGuid())) {
            config.put("configguid", UUID.randomUUID().toString());
        }
        dao().insert(config);
        return ok(config.getConfigGuid());
    }

    /**
     * 按参数名更新系统参数
     */
    public String updateFrameConfig(String frameConfigStr, String appKey)
    {
        FrameConfig config = entity(FrameConfig.class, frameConfigStr);
        // The lookup is by configname, and the stored configguid replaces whatever came in, so the
        // update always targets the existing row of that name.
        String guid = dao().queryString("select configguid from frame_config where configname = ?",
                config.getConfigName());
        if (guid == null) {
            return fail("系统参数不存在：" + config.getConfigName());
        }
        config.put("configguid", guid);
        dao().update(config);
        return ok(guid);
    }

    public String deleteFrameConfig(String configName, String appKey)
    {
        dao().execute("delete from frame_config where configname = ?", configName);
        return ok(true);
    }

    // ---------- 委托 ----------

    public String insertFrameCommissionSet(String frameCommissionSetStr)
    {
        FrameCommissionSet set = entity(FrameCommissionSet.class, frameCommissionSetStr);
        // The guid is read and written as the lower-case column commissionguid through getStr and
        // put.
        if (StringUtil.isBlank(set.getStr("commissionguid"))) {
            set.put("commissionguid", UUID.randomUUID().toString());
        }
        commissionService().addFrameCommissionSet(set);
        return ok(set.getStr("commissionguid"));
    }

    public String updateFrameCommissionSet(String frameCommissionSetStr)
    {
        commissionService().updateFrameCommissionSet(entity(FrameCommissionSet.class, frameCommissionSetStr));
        return ok(true);
    }

    public String deleteFrameCommissionSet(String commissionGuid)
    {
        commissionService().delete(commissionGuid);
        return ok(true);
    }

    public String getHandle(String commissionGuid)
    {
        return ok(commissionService().getHandle(commissionGuid));
    }

    public String selectMessageItemGuidBycommissionGuid(String commissionGuid)
    {
        List<String> guids = new ArrayList<>();
        for (FrameCommissionHandle handle : commissionService().getHandle(commissionGuid)) {
            // Collects each handle's messageitemsguid, in the order the service returns the
            // handles.
            guids.add(handle.getStr("messageitemsguid"));
        }
        return ok(guids);
    }

    /**
     * messageItemGuids 为逗号或分号分隔的待办标识
     */
    public String delectMessageItemGuidBycommissionGuid(String commissionGuid, String messageItemGuids)
    {
        // Splits on commas and semicolons, skips blanks and trims: "a, b;;c" gives a, b and c.
        for (String guid : messageItemGuids.split("[,;]")) {
            if (StringUtil.isNotBlank(guid)) {
                commissionService().delectMessageItemGuidBycommissionGuid(commissionGuid, guid.trim());
            }
        }
        return ok(true);
    }

    public String delectMessageItemGuidByOU(String commissionGuid, String userGuid, String ouGuid)
    {
        commissionService().delectMessageItemGuidByOU(commissionGuid, userGuid, ouGuid);
        return ok(true);
    }

    public String isExistsMessage(String commissionGuid, String messageItemGuid)
    {
        return ok(commissionService().isExistsMessage(commissionGuid, messageItemGuid));
    }

    /**
     * 该委托的待办是否仍在消息中心
     */
    public String isExistsMessageInfo(String commissionGuid, String messageItemGuid)
    {
        // The message-center count runs only when the commission still has the item.
        return ok(commissionService().isExistsMessage(commissionGuid, messageItemGuid) && dao().queryInt(
                "select count(*) from messages_center where messageitemguid = ?", messageItemGuid) > 0);
    }

    public String checkHandleDeal(String commissionUserGuid, String messageGuid)
    {
        return ok(commissionService().checkHandleDeal(commissionUserGuid, messageGuid));
    }

    public String insertCommissionHandle(String frameCommissionHandleStr)
    {
        FrameCommissionHandle handle = entity(FrameCommissionHandle.class, frameCommissionHandleStr);
        if (StringUtil.isBlank(handle.getStr("handleguid"))) {
            handle.put("handleguid", UUID.randomUUID().toString());
        }
        commissionService().insert(handle);
        return ok(handle.getStr("handleguid"));
    }

    // ---------- 常用意见 ----------

    private static String opinionResult(String error, FrameOpinion opinion)
    {
        // The service returns error text; a blank result means success, and the answer carries the
        // opinion guid.
        return StringUtil.isBlank(error) ? ok(opinion.getOpinionGuid()) : fail(error);
    }

    public String insertOpinion(String opinionJsonStr)
    {
        FrameOpinion opinion = entity(FrameOpinion.class, opinionJsonStr);
        if (StringUtil.isBlank(opinion.getOpinionGuid())) {
            // The guid is set before the insert, so the answer returns the same guid that was
            // passed to the service.
            opinion.put("opinionguid", UUID.randomUUID().toString());
        }
        return opinionResult(opinionService().insertOpinion(opinion), opinion);
    }

    public String updateOpinion(String opinionJsonStr)
    {
        FrameOpinion opinion = entity(FrameOpinion.class, opinionJsonStr);
        return opinionResult(opinionService().updateOpinion(opinion), opinion);
    }

    public String deleteOpinion(String opinionGuid)
    {
        opinionService().deleteOpinion(opinionGuid);
        return ok(true);
    }

    public String selectOpinionByGuid(String opinionGuid)
    {
        return ok(opinionService().selectOpinionByGuid(opinionGuid));
    }

    public String selectOpinionByUserGuid(String userGuid)
    {
        return ok(opinionService().selectOpinionByUserGuid(userGuid));
    }

    /**
     * 公共意见分页；opinionGuid 不为空时排除该条（修改时查重）
     */
    public String paginatorPublicOpinion(String baseOuGuid, String text, String opinionGuid, int first, int pageSize)
    {
        PageData<FrameOpinion> page = opinionService().paginatorPublicOpinion(baseOuGuid, text, first, pageSize);
        if (StringUtil.isNotBlank(opinionGuid)) {
            // Filtering happens after the page is fetched, so the list may be one entry short
            // while rowCount still counts the excluded opinion.
            page.getList().removeIf(o -> opinionGuid.equals(o.getOpinionGuid()));
        }
        return page(page);
    }

    public String paginatorPrivateOpinion(String userGuid, String text, int first, int pageSize)
    {
        return page(opinionService().paginatorPrivateOpinion(userGuid, text, first, pageSize));
    }

    public String listPublicOpinion(String baseOuGuid)
    {
        return ok(opinionService().listPublicOpinion(baseOuGuid));
    }

    public String countPubOpiCount(String baseOuGuid, String text)
    {
        return ok(opinionService().countPubOpiCount(baseOuGuid, text));
    }

    /**
     * 部门下是否已有同样文字的公共意见
     */
    public String isExistPubOpinion(String baseOuGuid, String text)
    {
        // Public opinions are those with no userguid. A null baseOuGuid is compared as "" against
        // the coalesced column, so opinions without a department match.
        return ok(dao().queryInt("select count(*) from frame_opinion where (userguid is null or userguid = '')"
                + " and coalesce(baseouguid, '') = ? and opiniontext = ?", baseOuGuid == null ? "" : baseOuGuid,
                text) > 0);
    }

    // ---------- 通讯录分组 ----------

    public String getAddressGroupByGuid(String groupGuid)
    {
        return ok(groupService().getAddressGroupByGuid(groupGuid));
    }

    public String listGroupGuidByAppkey(String appKey)
    {
        // The app key is mapped to its app_info rowguid, or used as it stands when unknown.
        return ok(dao().findList("select groupguid from frame_myaddressgroup where appguid = ? order by ordernumber",
                String.class, appGuid(appKey)));
    }

    public String listGroupOuByGroupGuid(String groupGuid)
    {
        return ok(dao().findList("select objectguid from frame_myaddressgroupright where groupguid = ?", String.class,
                groupGuid));
    }

    public String isExistSameGroup(String groupGuid, String groupName, String userGuid, String baseOuGuid,
            String appGuid)
    {
        return ok(groupService().isExistSameGroup(groupName, groupGuid, userGuid, baseOuGuid, appGuid));
    }

    public String insertFrameMyAddressGroup(String groupGuid, String groupName, String ownerUserGuid,
            String belongBaseOuGuid, int orderNumber, String parentGroupGuid, String ouGuids, String appKey,
            String isFilter)
    {
        // A blank groupGuid gets a random UUID, and a blank appKey stores no app guid.
        String guid = StringUtil.isBlank(groupGuid) ? UUID.randomUUID().toString() : groupGuid;
        groupService().insert(guid, groupName, ownerUserGuid, belongBaseOuGuid, orderNumber, parentGroupGuid, ouGuids,
                StringUtil.isBlank(appKey) ? null : appGuid(appKey), isFilter);
        return ok(guid);
    }

    public String countAddressGroupsByParentGuid(String parentGroupGuid, String ownerUserGuid, String baseOuGuid,
            String appGuid)
    {
        return ok(groupService().countAddressGroupsByParentGuid(parentGroupGuid, ownerUserGuid, baseOuGuid, appGuid));
    }

    public String listAddressGroupByParentGuid(String parentGroupGuid, String ownerUserGuid, String baseOuGuid,
            String appGuid)
    {
        return ok(groupService().listAddressGroupByParentGuid(parentGroupGuid, ownerUserGuid, baseOuGuid, appGuid));
    }
}
