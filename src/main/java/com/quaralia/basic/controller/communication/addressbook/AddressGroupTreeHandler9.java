/*
 * Feeds a lazily loaded address-group tree through the FetchHandler9 callbacks. type and appGuid
 * pick the owner and base OU filters for each query. Admin and OU-admin types read the "public"
 * book. Other types read the session user's book when appGuid is blank, and otherwise read with an
 * empty owner plus that appGuid. Only parentOrSub 3 and grade 1 produce data.
 */
package com.quaralia.basic.controller.communication.addressbook;

import com.quaralia.basic.authentication.UserSession;
import com.quaralia.basic.faces.tree.FetchHandler9;
import com.quaralia.basic.faces.tree.TreeData;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.organ.addressbook.api.IFrameMyAddressGroupServiceInternal;
import com.quaralia.frame.service.organ.addressbook.entity.FrameMyAddressGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 地址分组树的控制
 *
 */
public class AddressGroupTreeHandler9 implements FetchHandler9
{
    /**
     * 分组服务接口
     */
    private IFrameMyAddressGroupServiceInternal frameMyAddressGroupService;
    /**
     * 当前用户信息保存
     */
    private UserSession userSession;
    /**
     * 所属模块类型
     */
    private String type;

    /**
     * appguid
     */
    private String appGuid;

    /**
     * The service comes from the container and the session from UserSession.getInstance(), both
     * captured once when the handler is built.
     */
    public AddressGroupTreeHandler9(String type, String appGuid) {
        this.frameMyAddressGroupService = (IFrameMyAddressGroupServiceInternal) ContainerFactory.getContainInfo()
                .getComponent(IFrameMyAddressGroupServiceInternal.class);
        this.userSession = UserSession.getInstance();
        this.type = type;
        this.appGuid = appGuid;
    }

    @Override
    public List<TreeData> changeDBListToTreeDataList(List list) {
        List treeDataList = new ArrayList();
        for (int i = 0; list != null && i < list.size(); i++) {
            FrameMyAddressGroup frameMyAddressGroup = (FrameMyAddressGroup) list.get(i);
            TreeData td = new TreeData();
            td.setObjectcode(frameMyAddressGroup.getGroupGuid());
            td.setTitle(frameMyAddressGroup.getGroupName());
            treeDataList.add(td);
        }
        return treeDataList;
    }

    @Override
    public int fetchChildCount(int parentOrSub, TreeData obj) {
        int count = 0;
        String guid = null;
        if (obj != null) {
            guid = obj.getObjectcode();
        }
        if (guid == null) {
            guid = "";
        }
        if (parentOrSub == 3) {
            String ownerUserGuid = "";
            if ("admin".equals(this.type) || "ouadmin".equals(this.type)) {
                ownerUserGuid = "public";
            }
            else if (StringUtil.isBlank(this.appGuid)) {
                ownerUserGuid = this.userSession.getUserGuid();
            }
            String baseOuGuid = "";
            if ("admin".equals(this.type)) {
                baseOuGuid = "empty";
            }
            else if ("ouadmin".equals(this.type)) {
                baseOuGuid = this.userSession.getBaseOUGuid();
            }
            count = this.frameMyAddressGroupService.countAddressGroupsByParentGuid(guid, ownerUserGuid, baseOuGuid,
                    this.appGuid);
        }
        return count;
    }

    @Override
    public List fetchData(int grade, int parentOrSub, TreeData obj) {
        List<?> tmplist = null;
        if (grade == 2) {
            tmplist = null;
        }
        else if (grade == 1) {
            TreeData data = obj;
            tmplist = this.getOneLevelAddress(parentOrSub,
                    data.getObjectcode() != null ? data.getObjectcode() : data.getObjectGuid());
        }
        return tmplist;
    }

    @Override
    public List fetchTotalData(String string, boolean bo) {
        return null;
    }

    /**
     * Uses the same owner rules as fetchChildCount. The base OU filter is "empty" except for
     * ouadmin, which uses the session's base OU. Returns null unless parentOrSub is 3.
     */
    private List getOneLevelAddress(int parentOrSub, String parentGuid) {
        List tmplist = null;
        if (parentOrSub == 3) {
            String ownerUserGuid = "";
            if ("admin".equals(this.type) || "ouadmin".equals(this.type)) {
                ownerUserGuid = "public";
            }
            else if (StringUtil.isBlank(this.appGuid)) {
                ownerUserGuid = this.userSession.getUserGuid();
            }
            String baseOuGuid = "empty";
            if ("admin".equals(this.type)) {
                baseOuGuid = "empty";
            }
            else if ("ouadmin".equals(this.type)) {
                baseOuGuid = this.userSession.getBaseOUGuid();
            }
            tmplist = this.frameMyAddressGroupService.listAddressGroupByParentGuid(parentGuid, ownerUserGuid,
                    baseOuGuid, this.appGuid);
        }
        return tmplist;
    }
}
