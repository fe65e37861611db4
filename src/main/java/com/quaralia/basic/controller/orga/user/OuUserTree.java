/*
 * Builds a checkable, lazily loaded tree model of organisational units and their users for a
 * selection control. getTreeModel picks one of four handler set-ups from the constructor fields: a
 * multi-root model when parentOUGuid joins several guids with the "_gtig_epoint_" separator, a
 * handler rooted at one unit, a handler with no root unit, or a handler used whenever isSub is
 * non-blank. It then pre-selects the users named in selectUserGuid on a non-postback call, and
 * turns off root selection when forbidOuCheckLevel is set. initMulti merges the units returned for
 * each listed guid into one list. An anonymous fetch handler then filters that list by parent guid
 * for each level and appends users behind a separator marker.
 */
package com.quaralia.basic.controller.orga.user;

import com.quaralia.basic.faces.tree.EpointTreeHandler9;
import com.quaralia.basic.faces.tree.LazyTreeModal9;
import com.quaralia.basic.faces.tree.SimpleFetchHandler9;
import com.quaralia.basic.faces.tree.TreeData;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.metadata.systemparameters.api.IConfigService;
import com.quaralia.frame.service.organ.ou.api.IOuService;
import com.quaralia.frame.service.organ.ou.entity.FrameOu;
import com.quaralia.frame.service.organ.user.api.IUserService;

import java.util.ArrayList;
import java.util.List;

/**
 * 根据条件获取ou+user树
 */
public class OuUserTree
{
    /**
     * Services are looked up from the container once per instance, at construction.
     */
    private IOuService ouService = ContainerFactory.getContainInfo().getComponent(IOuService.class);
    private IUserService userService = ContainerFactory.getContainInfo().getComponent(IUserService.class);
    private IConfigService configService = ContainerFactory.getContainInfo().getComponent(IConfigService.class);
    private String parentOUGuid;
    /**
     * When true, each selected guid carries a "_gtigepoint_" suffix, and only the part before it
     * is used to look up the user name.
     */
    private boolean recureMsg = false;
    private boolean recureOu = true;
    /**
     * Any non-blank value sends getTreeModel down the isSub branch, whatever parentOUGuid holds.
     */
    private String isSub = null;
    private String selectUserGuid;
    private boolean isWithoutSub = false;
    /**
     * Stays empty unless the six-argument constructor that takes it is used, so root selection is
     * left enabled by default.
     */
    private String forbidOuCheckLevel = "";

    /**
     * 构造一个带有人员信息的ou树
     * 
     * @param parentOUGuid
     */
    public OuUserTree(String parentOUGuid) {
        // Defaults recureOu to true.
        this(parentOUGuid, true);
    }

    public OuUserTree(String parentOUGuid, boolean recureOu) {
        // No preselection, recureMsg off and isSub null, so getTreeModel takes the parentOUGuid
        // branches.
        this(parentOUGuid, null, false, null, recureOu);
    }
    
    public OuUserTree(String parentOUGuid, String selectUserGuid, boolean recureMsg, String isSub, boolean recureOu) {
        this.parentOUGuid = parentOUGuid;
        this.selectUserGuid = selectUserGuid;
        this.recureMsg = recureMsg;
        this.isSub = isSub;
        this.recureOu = recureOu;
    }

    /**
     * isWithoutSub only reaches the handler in the single-unit branch of getTreeModel.
     */
    public OuUserTree(String parentOUGuid, String selectUserGuid, boolean recureMsg, String isSub, boolean recureOu, boolean isWithoutSub) {
        this.parentOUGuid = parentOUGuid;
        this.selectUserGuid = selectUserGuid;
        this.recureMsg = recureMsg;
        this.isSub = isSub;
        this.recureOu = recureOu;
        this.isWithoutSub = isWithoutSub;
    }

    public OuUserTree(String parentOUGuid, String selectUserGuid, boolean recureMsg, String isSub, String forbidOuCheckLevel, boolean recureOu) {
        this.parentOUGuid = parentOUGuid;
        this.selectUserGuid = selectUserGuid;
        this.recureMsg = recureMsg;
        this.isSub = isSub;
        this.forbidOuCheckLevel = forbidOuCheckLevel;
        this.recureOu = recureOu;
    }

    /**
     * 获取一个LazyTreeModal9
     * 
     * @return
     */
    public LazyTreeModal9 getTreeModel(boolean postBack) {
        LazyTreeModal9 treeModal = null;

        if (StringUtil.isBlank(isSub)) {
            if (StringUtil.isNotBlank(parentOUGuid)) {
                // A separator inside parentOUGuid means several root units, which are served by
                // the custom handler from initMulti.
                if (parentOUGuid.indexOf("_gtig_epoint_") != -1) {
                    treeModal = initMulti();
                    treeModal.setRootName(new EpointTreeHandler9().getUserTreeRootName());
                }
                else {
                    // The handler and the root label use the guid and name from the service
                    // record, not the raw parentOUGuid.
                    FrameOu selectedFrameOu = ouService.getOuByOuGuid(parentOUGuid);
                    // ou+用户数结构
                    final int constValue = 13;
                    EpointTreeHandler9 handler = new EpointTreeHandler9(constValue, selectedFrameOu.getOuguid());
                    handler.setForbidOuCheckLevel(forbidOuCheckLevel);
                    handler.setRecureMsg(recureMsg);
                    handler.setWithoutSub(isWithoutSub);
                    // The config value is passed unchanged to the handler as its extra condition.
                    String needSpecialOuName = configService.getFrameConfigValue("needSpecialOuName");
                    handler.setAotherCondition(needSpecialOuName);
                    handler.setRecureOu(recureOu);
                    treeModal = new LazyTreeModal9(handler);
                    treeModal.setRootName(selectedFrameOu.getOuname());
                }
            }
            else {
                // With no parent unit, the handler gets no root guid, and the root label comes
                // from the handler itself.
                EpointTreeHandler9 handler = new EpointTreeHandler9(3);
                handler.setForbidOuCheckLevel(forbidOuCheckLevel);
                handler.setRecureMsg(recureMsg);
                handler.setRecureOu(recureOu);
                treeModal = new LazyTreeModal9(handler);
                treeModal.setRootName(handler.getUserTreeRootName());
            }
        }
        else {
            // ou+用户数结构
            final int constValue = 95;
            // This branch sets only forbidOuCheckLevel and recureMsg, so recureOu and isWithoutSub
            // have no effect here.
            EpointTreeHandler9 handler = new EpointTreeHandler9(constValue);
            handler.setForbidOuCheckLevel(forbidOuCheckLevel);
            treeModal = new LazyTreeModal9(handler);
            handler.setRecureMsg(recureMsg);
            treeModal.setRootName(handler.getUserTreeRootName());

        }

        // Every branch yields a multi-check tree.
        treeModal.setTreeType("checkmulti");
        // Preselection runs only when postBack is false. For example, "a_gtig_epoint_b" adds two
        // items, a and b. With recureMsg, the item "u1_gtigepoint_x" keeps the full string as its
        // value but shows the name of user u1.
        if (!postBack && StringUtil.isNotBlank(selectUserGuid)) {
            String[] guids = selectUserGuid.split("_gtig_epoint_");
            for (String guid : guids) {
                String userGuid = guid;
                if (recureMsg) {
                    userGuid = guid.split("_gtigepoint_")[0];
                }
                SelectItem si = new SelectItem(guid, userService.getUserNameByUserGuid(userGuid));
                treeModal.getSelectNode().add(si);
            }

        }

        // A non-blank check level disables selecting the root node, whichever branch built the
        // model.
        if (StringUtil.isNotBlank(forbidOuCheckLevel)) {
            treeModal.setRootSelect(false);
        }

        return treeModal;
    }

    private LazyTreeModal9 initMulti() {
        List<FrameOu> list = new ArrayList<FrameOu>();
        // Each separated guid is queried separately, and the results are merged below.
        String[] ouguids = parentOUGuid.split("_gtig_epoint_");
        for (String ouguid : ouguids) {
            List<FrameOu> child = ouService.listParentOu(ouguid, true);
            // The first guid's units are added as a whole (see the else branch). Later results add
            // only units whose guid is not already in the list, compared case-insensitively.
            if (!list.isEmpty()) {
                for (FrameOu item : child) {
                    boolean exist = false;
                    for (FrameOu parent : list) {
                        if (parent.getOuguid().equalsIgnoreCase(item.getOuguid())) {
                            exist = true;
                            break;
                        }
                    }
                    if (!exist) {
                        list.add(item);
                    }
                }
            }
            else {
                list.addAll(child);
            }
        }
        // The anonymous handler reads the merged list captured here, so no unit query is made
        // while the tree expands.
        SimpleFetchHandler9 handler = new SimpleFetchHandler9() {

            @Override
            public List<?> fetchData(int level, TreeData obj) {
                List result = new ArrayList();
                //加载从根节点开始，第一级
                if (level == 1) {
                    //加载部门，根节点其部门的父Guid为空
                    if (StringUtil.isBlank(obj.getObjectGuid())) {
                        // The root node has a blank object guid, and its children are the merged
                        // units with a blank parent guid.
                        for (FrameOu item : list) {
                            if (StringUtil.isBlank(item.getParentOuguid())) {
                                result.add(item);
                            }
                        }
                        return result;
                    }
                    //如果不是根节点，从已经的部门列表中找出其相关部门
                    for (FrameOu item : list) {
                        // Child units are matched by parent guid, ignoring case.
                        if (obj.getObjectGuid().equalsIgnoreCase(item.getParentOuguid())) {
                            result.add(item);
                        }
                    }
                    //并加入部门下的人员
                    List user = userService.listUserByOuGuid(obj.getObjectGuid(), null, null, null, false, true, false,
                            1);
                    // The separator string is inserted only when both units and users are present,
                    // so changeDBListToTreeDataList can split the list into the two kinds.
                    if (!user.isEmpty()) {
                        if (!result.isEmpty()) {
                            result.add("_gtig_epoint_");
                        }
                        result.addAll(user);
                    }
                    return result;
                }
                return result;
            }

            @Override
            public int fetchChildCount(TreeData obj) {
                // For units, the count is used as a has-children flag: 1 if any child unit exists.
                // Otherwise it is the user count from the service.
                int count = 0;
                //同加载时，先判断是不是根节点，并判断其部门的父Guid为空
                if (StringUtil.isBlank(obj.getObjectGuid())) {
                    for (FrameOu item : list) {
                        if (StringUtil.isBlank(item.getParentOuguid())) {
                            count = 1;
                            break;
                        }
                    }
                    return count;
                }
                //不是根节点时，判断其是否还有子部门
                for (FrameOu item : list) {
                    if (obj.getObjectGuid().equalsIgnoreCase(item.getParentOuguid())) {
                        count = 1;
                        break;
                    }
                }
                //如果没有子部门，再判断其是否有子用户
                if (count == 0) {
                    count = userService.getUserCountByOuGuid(obj.getObjectGuid(), null, null, null, false, true, false,
                            1);
                }
                return count;
            }

            @Override
            public List<?> search(String condition) {
                // Search is not served by this handler and returns null.
                return null;
            }

            @Override
            public List<TreeData> changeDBListToTreeDataList(List<?> objlist) {
                List<TreeData> result = new ArrayList<TreeData>();
                //利用单个树的处理类来生成TreeData数据
                EpointTreeHandler9 hand = new EpointTreeHandler9(3);
                if (objlist != null && !objlist.isEmpty()) {
                    //判断加载的列表里是否包含人员split对象，如果有，将部门和人员区别处理
                    int index = objlist.indexOf("_gtig_epoint_");
                    if (index != -1) {
                        List ou = objlist.subList(0, index);
                        List<TreeData> change = hand.changeDBListToTreeDataList(ou);
                        if (change != null) {
                            result.addAll(change);
                        }
                        if (index != objlist.size()) {
                            List user = objlist.subList(index + 1, objlist.size());
                            change = hand.changeDBListToTreeDataList(user);
                            if (change != null) {
                                result.addAll(change);
                            }
                        }
                    }
                    else {
                        // Without a marker, the list holds only units or only users and is
                        // converted in one call.
                        result = hand.changeDBListToTreeDataList(objlist);
                    }
                }
                return result;
            }

        };
        LazyTreeModal9 treeModal = new LazyTreeModal9(handler);
        // The model is asked to load all nodes, which works because the unit list is already in
        // memory.
        treeModal.setLoadAllNode(true);
        return treeModal;
    }
}
