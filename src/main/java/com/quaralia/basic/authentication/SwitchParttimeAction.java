/*
 * Backs a page that lists the organisation units a user can log in under and lets them switch the
 * session's unit or pick a default one. pageLoad resolves the user guid and the stored default
 * unit, keeping it in view data across postbacks. The grid model builds one row for the main user
 * plus one per secondary unit or linked account, labels each row against the session unit and the
 * default, and pages the rows in memory. changgeOU refreshes the session with the chosen unit, and
 * saveOrUpdateUserConfig writes the default-unit setting and reloads it.
 */
package com.quaralia.basic.authentication;

import com.quaralia.authenticator.identity.Authenticator;
import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.ExtValue;
import com.quaralia.core.dto.base.Field;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.memory.MemoryUtil;
import com.quaralia.core.utils.reflect.ReflectUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.metadata.systemparameters.api.IUserConfigService;
import com.quaralia.frame.service.organ.ou.api.IOuService;
import com.quaralia.frame.service.organ.ou.entity.FrameOu;
import com.quaralia.frame.service.organ.user.api.IUserServiceInternal;
import com.quaralia.frame.service.organ.user.entity.FrameAccountRelation;
import com.quaralia.frame.service.organ.user.entity.FrameUser;
import com.quaralia.frame.service.organ.user.entity.FrameUserSecondOU;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 切换兼岗单位时显示的页面
 */
@RestController("switchparttimeaction")
@Scope("request")
public class SwitchParttimeAction extends BaseController
{
    @Autowired
    private IUserServiceInternal userService;
    
    @Autowired
    private IUserConfigService userConfigService;
    
    @Autowired
    private IOuService ouService;

    /**
     * Only read and written through its getter and setter.
     */
    private FrameUserSecondOU frameUserSecondOU;

    /**
     * 当前用户guid
     */
    private String userGuid;
    /** 
     * 部门名称
     */
    private String ouName;
    /** 
     * 默认部门guid
     */
    private String defaultOu;
    
    /**
     * Built once by getDataGridData and reused for the rest of the request, since the bean is
     * request scoped.
     */
    private DataGridModel<Record> model;
    
    /**
     * Taken from the isLoginPage request parameter on every load; Boolean.parseBoolean yields
     * false when it is missing.
     */
    private boolean isLoginPage=false;
    
    @Override
    public void pageLoad() {
        // 当前用户
        userGuid = this.getRequestParameter("userguid");
        // When the parameter contains this character, only the text before its first occurrence is
        // kept as the guid.
        if(StringUtil.isNotBlank(userGuid)&&userGuid.indexOf('还')!=-1) {
            String[] guid = userGuid.split("还");
            userGuid=guid[0];            
        }
        isLoginPage= Boolean.parseBoolean(this.getRequestParameter("isLoginPage"));
        // On first load the default unit is read from user config and stored in view data, so
        // postbacks can reuse it without another service call.
        if (!isPostback()) {
            //如果开启多账号模式，userguid取主账号的userguid
            String searchUserGuid=userGuid;
            String isMultiAccountMode = ConfigUtil.getFrameConfigPropertiesPrior("usermanage_multiaccountmode_enable");
            if ("1".equals(isMultiAccountMode)) {
                // The relation is looked up from the session user's guid, not the request
                // parameter, and is only applied when one exists.
                FrameAccountRelation relation = userService.getAccountRelationByRelativeUserGuid(userSession.getUserGuid());
                if(relation!=null) {
                    searchUserGuid=relation.getUserGuid();
                }
            }
            defaultOu = userConfigService.getConfigValue(searchUserGuid, "IsDefaultOU");
            if (StringUtil.isNotBlank(defaultOu)) {
                addViewData("defaultOu", defaultOu);
            }
        }
        else {
            defaultOu = getViewData("defaultOu");
        }
        // Sent back on every request, first load or postback, whenever a default is known.
        if (StringUtil.isNotBlank(defaultOu)) {
            addCallbackParam("hidDefaultOu", defaultOu);
        }
    }
    
    public DataGridModel<Record> getDataGridData() {
        if (model == null) {
            model = new DataGridModel<Record>() {
                
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // Holds either account relations or secondary-unit records, so it stays a raw
                    // list until it is merged into Record rows.
                    List list = new ArrayList<>();
                    int totalCount = 0;            
                    //如果开启多账号模式，userguid取主账号的userguid
                    String searchUserGuid=userGuid;
                    String isMultiAccountMode = ConfigUtil.getFrameConfigPropertiesPrior("usermanage_multiaccountmode_enable");
                    if ("1".equals(isMultiAccountMode)) {
                        FrameAccountRelation relation = userService.getAccountRelationByRelativeUserGuid(userSession.getUserGuid());
                        if(relation!=null) {
                            searchUserGuid=relation.getUserGuid();
                        }
                        // In multi-account mode the rows are the main account's linked accounts
                        // and the count is their number; with no relations the list stays empty
                        // and the count stays 0.
                        List<FrameAccountRelation> relationList = userService.getAccountRelation(searchUserGuid);
                        if(relationList!=null&&!relationList.isEmpty()) {
                            list=relationList;
                            totalCount=relationList.size();
                        }
                    }
                    else {
                         list = userService.listFrameUserSecondOU(searchUserGuid);
                         totalCount = userService.getUserRelationCount(searchUserGuid);
                    }
                    //主表ouguid
                    List<Record> newList = null;
                    // The main user's own unit becomes the first row, ahead of the related rows;
                    // if the user is not found, only the related rows are shown.
                    FrameUser mainUser = userService.getUserByUserField("userGuid", searchUserGuid);
                    if (mainUser != null) {
                        newList = new ArrayList<>();
                        Record record = new Record();
                        record.set("ouguid", mainUser.getOuGuid());
                        record.set("userguid", searchUserGuid);
                        newList.add(record);
                        newList.addAll(list);
                    }
                    List<Record> result = new ArrayList<>();
                    if (newList == null) {
                        result.addAll(list);
                    }
                    else {
                        result.addAll(newList);
                    }
                    if (result != null && !result.isEmpty()) {
                        for (Record record : result) {
                            // Relation rows with no unit of their own take ouguid from the related
                            // user's record, and userguid from relativeuserguid.
                            if (StringUtil.isBlank(record.get("ouGuid")) && "1".equals(isMultiAccountMode)) {
                                FrameUser user = userService.getUserByUserField("userguid", (String) record.get("relativeuserguid"));
                                record.put("ouguid", user.getOuGuid());
                                record.put("userguid", record.get("relativeuserguid"));
                            }
                            record.put("ouName", getOuName((String) record.get("ouguid")));
                            record.put("currentText", initCurrentValue((String) record.get("ouguid")));
                            record.put("defaultText", initDefaultValue((String) record.get("ouguid")));
                        }
                    }
                    // Paging happens after every row is labelled, so labels are computed for all
                    // rows, not just the visible page.
                    result = MemoryUtil.memoryPage(result, first, pageSize);
                    Set<Field> fieldSet = new HashSet<>();
                    fieldSet.add(new Field("defaultOu"));
                    fieldSet.add(new Field("ouguid"));
                    fieldSet.add(new Field("userguid"));
                    setAllowFieldSyncSet(fieldSet);
                    // The extra one counts the main-user row, e.g. three linked accounts give a
                    // row count of 4.
                    this.setRowCount(totalCount+1);
                    return result;
                    
                }
                
            };
        }
        return model;
    }
    
    /**
     * Returns the "log in as this identity" label unless the row's unit equals the session's unit,
     * which gets the "current login identity" label. On the login page in multi-account mode,
     * every row gets the login label regardless of the session.
     */
    public String initCurrentValue(String ouGuid) {
        String defaultValue = "以此身份登录";
        String isMultiAccountMode = ConfigUtil.getFrameConfigPropertiesPrior("usermanage_multiaccountmode_enable");
        
        if(isLoginPage && "1".equals(isMultiAccountMode)) {
            defaultValue = "以此身份登录";
            return defaultValue;
        }
        
        if (ouGuid.equals(userSession.getOuGuid())) {
            defaultValue = "当前登录身份";
        }   
        return defaultValue;
    }
    
    /**
     * Marks the row whose unit equals defaultOu as "current default"; every other row gets the
     * "set" label.
     */
    public String initDefaultValue(String ouGuid) {
        String defaultValue = "设置";
        if (ouGuid.equals(defaultOu)) {
            defaultValue = "当前默认";
        }        
        return defaultValue;
    }
    
    /**
     * 切换当前登录身份所在的部门，未登录时返回needlogin。
     */
    public void changgeOU(String userguid, String ouguid) {
        // Unauthenticated callers get needlogin back along with the requested guids, so the client
        // can repeat the switch after logging in.
        if (Authenticator.isAuthenticated(getRequestContext().getReq())) {
            // Stops silently, with no callback message, when the ownership check fails.
            if (!ParttimeSwitchAction.isOwnUser(userService, userSession, userguid)) {
                return;
            }
            FrameUser user = userService.getUserByUserField("userGuid", userguid);
            // The unit is changed only on the loaded user object passed to the session refresh; no
            // save call follows.
            user.setOuGuid(ouguid);
            userSession.refreshSessionFromUserGuid(user, userSession.isSuperAdmin(), null);
            this.addCallbackParam("msg", "success");
            
            // An optional hook class named in config is created by reflection and notified after
            // the switch; it must implement ChangeOuInternalInterface or the cast fails.
            String implClass = ConfigUtil.getConfigValue("changeouinternalimpl");
            if (StringUtil.isNotBlank(implClass)) {
                ChangeOuInternalInterface inter = (ChangeOuInternalInterface) ReflectUtil
                        .getObjByClassName(implClass);
                inter.afterChangeSecondOu();
            }
        }
        else {
            this.addCallbackParam("msg", "needlogin");
            this.addCallbackParam("userguid", userguid);
            this.addCallbackParam("ouguid", ouguid);
        }
    }
    
    /**
     * 保存或更新默认登录的部门
     */
    public void saveOrUpdateUserConfig(String userguid, String configname, String configvalue) {
        if (!ParttimeSwitchAction.isOwnUser(userService, userSession, userguid)) {
            return;
        }
        //如果开启多账号模式，userguid取主账号的userguid
        String isMultiAccountMode = ConfigUtil.getFrameConfigPropertiesPrior("usermanage_multiaccountmode_enable");
        if ("1".equals(isMultiAccountMode)) {
            // Here the lookup uses the guid passed in, so a linked account's setting is stored
            // against its main account.
            FrameAccountRelation relation = userService.getAccountRelationByRelativeUserGuid(userguid);
            if(relation!=null) {
                userguid=relation.getUserGuid();
            }
        }
        String config = userConfigService.getConfigValue(userguid, configname);
        // A blank stored value leads to an insert with a fresh random id; any existing value is
        // updated in place.
        if (StringUtil.isBlank(config)) {
            userConfigService.insertUserConfig(UUID.randomUUID().toString(), userguid, configname, configvalue);
        }
        else {
            userConfigService.updateUserConfig(userguid, configname, configvalue);
        }
        // IsDefaultOU is re-read whatever configname was saved, and is placed in view data so
        // later postbacks see the new default.
        defaultOu = userConfigService.getConfigValue(userguid, "IsDefaultOU");
        if (StringUtil.isNotBlank(defaultOu)) {
            addViewData("defaultOu", defaultOu);
        }
    }
    
    /**
     * Prefixes the unit name with up to three ancestor names. E.g. grandparent G, parent P and
     * unit O, where G has no parent, give "(G-P-)O". The result is also stored in the ouName
     * field.
     */
    public String getOuName(String ouguid) {
        FrameOu ou = ouService.getOuByOuGuid(ouguid);
        if (StringUtil.isNotBlank(ou.getParentOuguid())) {
            ouName = "("+getParentOuName(ou.getParentOuguid(),true,0,1)+"-)"+ou.getOuname();
        }
        else {
            ouName = ou.getOuname();
        }
        return ouName;
    }
    
    /**
     * 递归获取父架构名称，用“-”拼接
     * 
     * @param parentOuGuid
     * @param recure
     * @param lastCount
     * @param limitCount
     * @return
     */
    public String getParentOuName(String parentOuGuid, boolean recure, int lastCount, int limitCount) {
        String ouNameItem = "";
        int count = lastCount;
        if (StringUtil.isNotBlank(parentOuGuid)) {
            FrameOu parentOu = ouService.getOuByOuGuid(parentOuGuid);
            if (parentOu != null) {
                ouNameItem = ouNameItem + "-" + parentOu.getOuname();
                if (recure && count <= limitCount) {
                    count++;
                    ouNameItem = getParentOuName(parentOu.getParentOuguid(), recure, count,
                            limitCount) + ouNameItem;
                }
            }
        }
        // The strip leaves "G" rather than "-G", so the caller's concatenation yields "G-P".
        if (ouNameItem.startsWith("-")) {
            ouNameItem = ouNameItem.substring(1);
        }
        return ouNameItem;
    }
    
    public String getUserGuid() {
        return userGuid;
    }
    
    public void setUserGuid(String userGuid) {
        this.userGuid = userGuid;
    }
    
    public FrameUserSecondOU getFrameUserSecondOU() {
        return frameUserSecondOU;
    }
    
    public void setFrameUserSecondOU(FrameUserSecondOU frameUserSecondOU) {
        this.frameUserSecondOU = frameUserSecondOU;
    }
    
    /**
     * Returns whatever getOuName(String) last computed, or a value set through the setter.
     */
    public String getOuName() {
        return ouName;
    }
    
    public void setOuName(String ouName) {
        this.ouName = ouName;
    }
    
    /**
     * Exposes defaultOu as resolved by pageLoad or by the latest saveOrUpdateUserConfig call.
     */
    @ExtValue
    public String getDefaultOu() {
        return defaultOu;
    }
    
    public void setDefaultOu(String defaultOu) {
        this.defaultOu = defaultOu;
    }
}
