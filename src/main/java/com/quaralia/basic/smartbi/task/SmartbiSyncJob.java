/*
 * Pulls an incremental organisation snapshot for one app key from AppOrganizationService as a
 * Quartz job and pushes it to SmartBI. It unwraps the JSON reply and splits it per entity type
 * (departments, users, roles, user-role relations) into insert, update and delete lists via
 * getRestData and parseData. It then calls SmartbiSync in a fixed order. Any failure while syncing
 * stops the remaining steps and is rethrown to the scheduler as a JobExecutionException.
 */
package com.quaralia.basic.smartbi.task;

import com.quaralia.basic.bizlogic.orga.sync.service.AppOrganizationService;
import com.quaralia.basic.bizlogic.sysconf.systemparameters.service.FrameConfigService9;
import com.quaralia.basic.smartbi.SmartbiSync;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.organ.ou.entity.FrameOu;
import com.quaralia.frame.service.organ.role.entity.FrameRole;
import com.quaralia.frame.service.organ.user.entity.FrameUser;
import com.quaralia.frame.service.organ.userrole.entity.FrameUserRoleRelation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class SmartbiSyncJob implements Job {

    @Override
    public void execute(JobExecutionContext jobexecutioncontext)
            throws JobExecutionException
    {
        Logger.getLogger(SmartbiSyncJob.class);
        FrameConfigService9 frameConfigService9 = new FrameConfigService9();
        String app_Key = "YOUR_APP_KEY";
        // A non-blank value for the SmartBIsyncjobappkey system parameter replaces the built-in
        // default key; a blank or missing value keeps the default.
        String temp = frameConfigService9.getFrameConfigValue("SmartBIsyncjobappkey");
        if (StringUtil.isNotBlank(temp)) {
            app_Key = temp;
        }
        String frameRoleType = "1";
        String frameRole = "1";
        String frameAddressGroup = "0";
        String NEEDIP = "";//不需要
        String frameSecretLevel = "0";
        String frameUserConfig = "0";

        //获取所有数据   权限角色编号=1 权限岗位编号=1 获取通讯录分组编号=0 获取允许查看密级编号=0 获取用户配置编号=0
        //根据Key获得增量数据
        String rtnValue = new AppOrganizationService().getAllIncrement(app_Key,
                frameRoleType,
                frameRole,
                frameAddressGroup,
                frameSecretLevel,
                frameUserConfig,
                true, NEEDIP);
        Map<String, Object> msg = JsonUtil.jsonToMap(rtnValue);
        String status = msg.get("status").toString(); //标记返回状态
        // When status is not "1", rtnValue is left as the whole response text and is parsed as is.
        if ("1".equals(status))
        {
            rtnValue = msg.get("result").toString(); //具体对象列表
        }
        //转换为对应json
        Map<String, Map> result = getRestData(rtnValue);
        List<FrameOu> frameOuAddList = (List) result.get("FrameOu").get("insert");
        List<FrameOu> frameOuUpdateList = (List) result.get("FrameOu").get("update");
        // Updated departments are appended to the insert list, so addSmartBIOU handles both new
        // and changed departments.
        frameOuAddList.addAll(frameOuUpdateList);
        List<FrameOu> frameOuDeleteList = (List) result.get("FrameOu").get("delete");
        List<FrameUser> FrameUserAddList = (List) result.get("FrameUser").get("insert");
        List<FrameUser> FrameUserUpdateList = (List) result.get("FrameUser").get("update");
        // Users are merged the same way, so changed users go to addSmartBIUser and also, as their
        // own list, to updateSmartBIUser.
        FrameUserAddList.addAll(FrameUserUpdateList);
        List<FrameUser> FrameUserDeleteList = (List) result.get("FrameUser").get("delete");
        List<FrameRole> FrameRoleAddList = (List) result.get("FrameRole").get("insert");
        List<FrameRole> FrameRoleUpdateList = (List) result.get("FrameRole").get("update");
        FrameRoleAddList.addAll(FrameRoleUpdateList);
        List<FrameRole> FrameRoleDeleteList = (List) result.get("FrameRole").get("delete");
        // Only insert and delete lists are read for user-role relations, so any "update" entries
        // for them are ignored.
        List<FrameUserRoleRelation> frameUserRoleRelationaddList = (List) result.get("FrameUserRoleRelation").get("insert");
        List<FrameUserRoleRelation> frameUserRoleRelationDeleteList = (List) result.get("FrameUserRoleRelation").get("delete");
        // Order matters: departments come before users, and users and roles come before the
        // relations that link them; each step uses a fresh SmartbiSync instance.
        try {
            new SmartbiSync().addSmartBIOU(frameOuAddList);
            new SmartbiSync().deleteSmartBIOU(frameOuDeleteList);
            new SmartbiSync().addSmartBIUser(FrameUserAddList);
            new SmartbiSync().updateSmartBIUser(FrameUserUpdateList);
            new SmartbiSync().deleteSmartBIUser(FrameUserDeleteList);
            new SmartbiSync().addSmartBIRole(FrameRoleAddList);
            new SmartbiSync().deleteSmartBIRole(FrameRoleDeleteList);
            new SmartbiSync().addSmartBIUserRoleRelationToRole(frameUserRoleRelationaddList);
            new SmartbiSync().deleteSmartBIUserRoleRelationToRole(frameUserRoleRelationDeleteList);
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new JobExecutionException(e);
        }

    }

    /**
     * 获取增量数据Map
     * @param objectjson
     * Map<String,Map<String,List>>
     * key FrameOu 部门
     * key FrameUser 用户
     * key FrameRole 角色
     * key FrameUserRoleRelation 用户角色关系
     */
    private Map<String, Map> getRestData(String objectjson) {

        Map<String, Map> data = null;
        // On blank input nothing is parsed and null is returned rather than an empty map.
        if (StringUtil.isNotBlank(objectjson)) {
            data = new HashMap<String, Map>();
            // Each parseData call parses the full JSON text again and picks out its own section by
            // class name.
            data.put("FrameOu", parseData(objectjson, FrameOu.class));
            data.put("FrameUser", parseData(objectjson, FrameUser.class));
            data.put("FrameRole", parseData(objectjson, FrameRole.class));
            data.put("FrameUserRoleRelation", parseData(objectjson, FrameUserRoleRelation.class));
        }
        return data;
    }

    /**
     * json 转 Map
     * @param objectjson
     * @param c
     * @return key update/insert/delete 对应的对象列表
     */
    @SuppressWarnings("unchecked")
    public static <T> Map<String, List<T>> parseData(String objectjson, Class<T> c) {
        // Always returns all three keys with non-null lists, so callers can call addAll and
        // iterate without null checks.
        Map<String, List<T>> data = new HashMap<String, List<T>>();
        Map<String, Object> jsonMap = JsonUtil.jsonToMap(objectjson);
        // Looks up the section by simple class name, e.g. FrameUser.class selects
        // jsonMap.get("FrameUser").
        Map<String, List<T>> map = (Map<String, List<T>>) jsonMap.get(c.getSimpleName());
        if (map == null) {
            // A missing section yields three empty ArrayLists, which stay mutable for the addAll
            // calls in execute.
            data.put("update", new ArrayList<T>());
            data.put("insert", new ArrayList<T>());
            data.put("delete", new ArrayList<T>());
        }
        else {
            // A blank or absent entry becomes "[]"; for example {"FrameUser":{"insert":[...]}}
            // gives an empty update list and an empty delete list.
            data.put("update", JsonUtil.jsonToList(
                    StringUtil.isBlank(map.get("update")) ? "[]" : map.get("update").toString(), c));
            data.put("insert", JsonUtil.jsonToList(
                    StringUtil.isBlank(map.get("insert")) ? "[]" : map.get("insert").toString(), c));
            data.put("delete", JsonUtil.jsonToList(
                    StringUtil.isBlank(map.get("delete")) ? "[]" : map.get("delete").toString(), c));
        }
        return data;
    }

}
