/*
 * Lets a user pick people from a multi-select user tree and add them to one address group. The
 * target group's guid comes from the groupguid request parameter, read in both authorize and
 * pageLoad. authorize checks the group's owner and base OU before falling back to the base
 * permission check. save then adds each selected user who is not already in that group and logs
 * the additions.
 */
package com.quaralia.basic.controller.communication.addressbook.sub;

import com.quaralia.basic.controller.RightRelation;
import com.quaralia.basic.controller.orga.FrameOrganBaseNoIsSubController;
import com.quaralia.basic.faces.tree.EpointTreeHandler9;
import com.quaralia.basic.faces.tree.LazyTreeModal9;
import com.quaralia.basic.soa.SOAService;
import com.quaralia.core.utils.code.EncodeUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.OrganLogCode;
import com.quaralia.frame.service.organ.addressbook.api.IFrameMyAddressBookServiceInternal;
import com.quaralia.frame.service.organ.addressbook.api.IFrameMyAddressGroupServiceInternal;
import com.quaralia.frame.service.organ.addressbook.entity.FrameMyAddressBook;
import com.quaralia.frame.service.organ.addressbook.entity.FrameMyAddressGroup;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 *
 * 功能说明：地址本的人员选择控制
 */
@RestController("subaddressuserselectaction")
@Scope("request")
@RightRelation(SubAddressBookListAction.class)
public class SubAddressUserSelectAction extends FrameOrganBaseNoIsSubController {

    /**
     * Built lazily by getTreeData.
     */
    private LazyTreeModal9 treeModel;
    @Autowired
    private IFrameMyAddressBookServiceInternal frameMyAddressBookService;
    @Autowired
    private IFrameMyAddressGroupServiceInternal frameMyAddressGroupService;

    /**
     * The group that save adds users to.
     */
    private String groupGuid;

    @Override
    public void pageLoad() {
        groupGuid = getRequestParameter("groupguid");// 分组guid
    }

    /***
     * 控制权验证
     */
    @Override
    public String authorize(String cmd) {
        // Read here as well, so the check uses the group named by this request.
        groupGuid = getRequestParameter("groupguid");
        if (StringUtil.isNotBlank(groupGuid)) {
            FrameMyAddressGroup addressGroup = frameMyAddressGroupService.getAddressGroupByGuid(groupGuid);
            // A blank guid or a missing group skips both checks and falls through to the base
            // check.
            if (addressGroup != null) {
                // Groups whose owner is blank or "public" pass the owner test; any other owner
                // must be the session user.
                if (StringUtil.isNotBlank(addressGroup.getOwnerUserGuid())
                        && !"public".equals(addressGroup.getOwnerUserGuid())
                        && !userSession.getUserGuid().equals(addressGroup.getOwnerUserGuid())) {
                    return "抱歉，您只能操作自己的数据!";
                }
                else if (StringUtil.isBlank(userSession.getBaseOUGuid())
                        || !userSession.getBaseOUGuid().equals(addressGroup.getBelongBaseOuGuid())) {
                    // Reached only when the owner test passed: the session needs a non-blank base
                    // OU equal to the group's.
                    return "抱歉，您无权限访问此功能";
                }
            }
        }
        return super.getBaseAuthorizeValue(cmd);
    }

    /**
     * 人员树
     * 
     * @return 返回树对象
     */
    public LazyTreeModal9 getTreeData() {
        if (treeModel == null) {
            EpointTreeHandler9 handler = new EpointTreeHandler9(95);
            treeModel = new LazyTreeModal9(handler);
            // The checkmulti type lets several users be checked at once.
            treeModel.setTreeType("checkmulti");
            treeModel.setRootName(handler.getUserTreeRootName());
        }
        return treeModel;
    }

    /**
     * 添加按钮逻辑
     * 
     * @param selectuserguid
     *            保存人员id
     * @param selectusername
     *            保存人员姓名
     */
    public void save(String selectuserguid, String selectusername) {
        if (SOAService.isEnableSOA() && SOAService.getIsSoaSyncAddress()) {
            this.addCallbackParam("msg", "当前系统启用了soa模式，无法进行此操作，请到统一支撑平台中进行处理！");
            return;
        }
        boolean isExist = false;
        // Both arguments are encoded, semicolon-separated lists matched by position, so the i-th
        // guid goes with the i-th name.
        String[] userGuids = EncodeUtil.decode(selectuserguid).split(";");
        String[] userNames = EncodeUtil.decode(selectusername).split(";");
        StringBuffer allName = new StringBuffer();
        int j = 1;
        for (int i = 0; i < userGuids.length; i++) {
            if (StringUtil.isNotBlank(userGuids[i])) {
                // Users already in the group are skipped, so saving the same selection twice adds
                // nobody the second time.
                isExist = frameMyAddressBookService.isExistUser(userGuids[i], groupGuid);
                if (!isExist) {
                    // A name such as "Li(Sales)" is cut at the first "(" to "Li" before it is
                    // stored.
                    if (userNames[i].contains("(")) {
                        userNames[i] = userNames[i].substring(0, userNames[i].indexOf('('));
                    }
                    FrameMyAddressBook addressBook = new FrameMyAddressBook();
                    addressBook.setRowguid(UUID.randomUUID().toString());
                    addressBook.setGroupGuid(groupGuid);
                    addressBook.setObjectName(userNames[i]);
                    addressBook.setObjectGuid(userGuids[i]);
                    addressBook.setOrderNumber(0);
                    addressBook.setObjectType("User");
                    // j counts only the users actually added, so the log numbering has no gaps.
                    allName.append("  " + (j++) + "." + userNames[i]);
                    frameMyAddressBookService.addddressBook(addressBook);
                }
            }
        }
        // The log is written only when at least one user was added, but the success message is
        // returned either way.
        if(StringUtil.isNotBlank(allName.toString())){
            insertSystemLog("增加", OrganLogCode.getInstance().getSubSystemType(), "新增地址簿:"+allName.toString(), "Frame_MyAddressBook");

        }
        addCallbackParam("msg", l("添加成功"));
    }
}
