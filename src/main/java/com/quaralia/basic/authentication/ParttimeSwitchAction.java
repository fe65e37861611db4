/*
 * Lists the organizations a user can act under and switches the session to one of them.
 * getParttimeList builds rows either from linked accounts, when multi-account mode is on, or from
 * secondary organizations. It puts the main account's own organization first and adds a display
 * name, a job title and a marker for the current organization. changgeParttimeOU checks ownership
 * with isOwnUser, saves the choice as the default organization and refreshes the session. In
 * multi-account mode, a linked account is mapped to its main account before comparing or saving.
 */
package com.quaralia.basic.authentication;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.reflect.ReflectUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.metadata.systemparameters.api.IUserConfigService;
import com.quaralia.frame.service.organ.ou.api.IOuService;
import com.quaralia.frame.service.organ.ou.entity.FrameOu;
import com.quaralia.frame.service.organ.user.api.IUserServiceInternal;
import com.quaralia.frame.service.organ.user.entity.FrameAccountRelation;
import com.quaralia.frame.service.organ.user.entity.FrameUser;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 兼职切换界面
 */
@RestController("parttimeswitchaction")
@Scope("request")
public class ParttimeSwitchAction extends BaseController
{
    

    @Autowired
    private IUserServiceInternal userService;
    @Autowired
    private IUserConfigService userConfigService;
    @Autowired
    private IOuService ouService;
    private String userGuid;

    @Override
    public void pageLoad() {
        userGuid = getRequestParameter("userguid");
    }

    public String getParttimeList() {
        List list = new ArrayList<>();
        String job = "";

        String searchUserGuid = userGuid;
        String isMultiAccountMode = ConfigUtil.getFrameConfigPropertiesPrior("usermanage_multiaccountmode_enable");
        // When the logged-in user is a linked account, the list starts from its main account
        // instead of the request's guid.
        if ("1".equals(isMultiAccountMode)) {
            // 根据当前登录人的relativeuserguid反查关联表
            FrameAccountRelation relation = userService
                    .getAccountRelationByRelativeUserGuid(userSession.getUserGuid());
            // 存在关联时改用主账号
            if (relation != null) {
                searchUserGuid = relation.getUserGuid();
            }

            List<FrameAccountRelation> relationList = userService.getAccountRelation(searchUserGuid);
            if (relationList != null && !relationList.isEmpty()) {
                list = relationList;
            }
        }
        else {
            list = userService.listFrameUserSecondOU(searchUserGuid);
        }

        List<Record> newList = null;
        // The main account, when found, becomes the first row with its own organization; when it
        // is missing, the rows are the raw list alone.
        FrameUser user = userService.getUserByUserField("userGuid", searchUserGuid);
        if (user != null) {
            newList = new ArrayList<>();
            Record record = new Record();
            record.set("ouguid", user.getOuGuid());
            record.set("userguid", searchUserGuid);
            newList.add(record);
            newList.addAll(list);
            job = user.getTitle();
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

                // In multi-account mode, a row with no organization value is taken as an account
                // link and resolved through its relativeuserguid, giving that account's
                // organization and guid.
                if (StringUtil.isBlank(record.get("ouGuid")) && "1".equals(isMultiAccountMode)) {
                    FrameUser userMultiAccount = userService.getUserByUserField("userguid",
                            (String) record.get("relativeuserguid"));
                    record.put("ouguid", userMultiAccount.getOuGuid());
                    record.put("userguid", record.get("relativeuserguid"));
                    // job is shared across the loop, so each later row keeps the last title set
                    // until another link row replaces it.
                    job = userMultiAccount.getTitle();
                }

                record.put("ouName", getOuName((String) record.get("ouguid")));
                // An empty isHidden marks the session's current organization; every other row gets
                // hidden.
                record.put("isHidden", record.get("ouguid").equals(userSession.getOuGuid()) ? "" : "hidden");
                record.put("ouJob", StringUtil.isNotBlank(job) ? job : "职员");
            }
        }
        return JsonUtil.objectToJson(result);
    }

    /**
     * 根据机构guid取机构名称（机构父级链）
     * 
     * @param ouguid
     * @return
     */
    public String getOuName(String ouguid) {
        FrameOu ou = ouService.getOuByOuGuid(ouguid);
        String ouName;
        // 如果该机构存在父级机构，取父级机构名称
        if (StringUtil.isNotBlank(ou.getParentOuguid())) {
            // With parents P1 (nearest), P2 and P3, the name becomes (P3-P2-P1-)Name; an
            // organization with no parent shows just its name.
            ouName = new StringBuilder("(").append(getParentOuName(ou.getParentOuguid(), true, 0, 1)).append("-)")
                    .append(ou.getOuname()).toString();
        }
        else {
            ouName = ou.getOuname();
        }
        return ouName;
    }

    /**
     * 循环取parentOuguid的机构名称
     * 
     * @param parentOuGuid
     * @param recure
     * @param lastCount
     * @param limitCount
     * @return
     */
    public String getParentOuName(String parentOuGuid, boolean recure, int lastCount, int limitCount) {
        // Each call puts the names its recursion returns before its own organization's name, so
        // the farthest ancestor comes first. Recursion goes on while count <= limitCount: from
        // lastCount 0 and limitCount 1, the calls see counts 0, 1 and 2, so at most three levels
        // are read. A leading dash is trimmed before returning.
        String ouNameItem = "";
        int count = lastCount;
        if (StringUtil.isNotBlank(parentOuGuid)) {
            FrameOu parentOu = ouService.getOuByOuGuid(parentOuGuid);
            if (parentOu != null) {
                ouNameItem = new StringBuilder(ouNameItem).append("-").append(parentOu.getOuname()).toString();
                if (recure && count <= limitCount) {
                    count++;
                    ouNameItem = new StringBuilder(
                            getParentOuName(parentOu.getParentOuguid(), recure, count, limitCount))
                                    .append(ouNameItem).toString();
                }
            }
        }
        if (ouNameItem.startsWith("-")) {
            ouNameItem = ouNameItem.substring(1);
        }
        return ouNameItem;
    }

    public void changgeParttimeOU() {
        String userguid = getRequestParameter("userguid");
        String ouguid = getRequestParameter("ouguid");
        FrameUser user = userService.getUserByUserField("userGuid", userguid);
        // The target guid must belong to the logged-in user, directly or through a linked account,
        // before any config or session change.
        if (user != null && isOwnUser(userService, userSession, userguid)) {
            // 兼职切换保存为用户默认机构配置，只保留最后一次兼职
            saveOrUpdateUserConfig(userguid, ouguid);

            // The organization is set on the loaded user object and the session is rebuilt from
            // it, keeping the current super-admin flag.
            user.setOuGuid(ouguid);
            userSession.refreshSessionFromUserGuid(user, userSession.isSuperAdmin(), null);
            // 兼职切换后，框架钩子
            String implClass = ConfigUtil.getConfigValue("changeouinternalimpl");
            if (StringUtil.isNotBlank(implClass)) {
                ChangeOuInternalInterface inter = (ChangeOuInternalInterface) ReflectUtil
                        .getObjByClassName(implClass);
                inter.afterChangeSecondOu();
            }
        }
    }

    /**
     * userguid 是否当前用户本人：多账号模式下关联账号按其主账号比较
     */
    static boolean isOwnUser(IUserServiceInternal userService, UserSession userSession, String userguid) {
        // A null guid is never treated as the user's own; otherwise both sides are reduced to main
        // accounts, so a linked account and its main account count as the same person.
        return userguid != null
                && getMainUserGuid(userService, userguid).equals(getMainUserGuid(userService, userSession.getUserGuid()));
    }

    private static String getMainUserGuid(IUserServiceInternal userService, String guid) {
        // Outside multi-account mode, or with no link row, the guid is returned unchanged.
        if ("1".equals(ConfigUtil.getFrameConfigPropertiesPrior("usermanage_multiaccountmode_enable"))) {
            FrameAccountRelation relation = userService.getAccountRelationByRelativeUserGuid(guid);
            if (relation != null) {
                return relation.getUserGuid();
            }
        }
        return guid;
    }

    /**
     * 兼职切换保存为用户默认机构配置（IsDefaultOU），只保留最后一次兼职
     * 
     * @param userguid
     * @param configvalue
     */
    public void saveOrUpdateUserConfig(String userguid, String configvalue) {
        // The ownership check repeats here because this public method can be called on its own.
        if (!isOwnUser(userService, userSession, userguid)) {
            return;
        }
        String configname = "IsDefaultOU";
        String isMultiAccountMode = ConfigUtil.getFrameConfigPropertiesPrior("usermanage_multiaccountmode_enable");
        if ("1".equals(isMultiAccountMode)) {
            // 以userguid作为relativeuserguid反查关联表
            FrameAccountRelation relation = userService.getAccountRelationByRelativeUserGuid(userguid);
            // 存在关联时改用主账号
            if (relation != null) {
                userguid = relation.getUserGuid();
            }
        }
        // One IsDefaultOU value per main account: the first switch inserts a row with a random
        // UUID key and later switches overwrite it, so only the last choice remains.
        String config = userConfigService.getConfigValue(userguid, configname);
        // 尚无默认机构配置时新增
        if (StringUtil.isBlank(config)) {
            userConfigService.insertUserConfig(UUID.randomUUID().toString(), userguid, configname, configvalue);

        }
        else {
            userConfigService.updateUserConfig(userguid, configname, configvalue);
        }
    }
}
