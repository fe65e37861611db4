/*
 * Builds a lazily loaded address-book tree whose group nodes and member nodes come from the
 * address group and address book services, and can be narrowed by a search string and by
 * secret-level rules. fetchData sends level 1 requests to getOneLevelAddress, which returns one
 * layer of groups or members, and level 2 requests to getTotalLevelAddress, which returns a flat
 * SelectItem list of members under a node; changeDBListToTreeDataList then turns entities into
 * TreeData nodes. The dealName flag is set by fetchData and fetchTotalData and read later by
 * changeDBListToTreeDataList, so member titles get unit names only when a search call came first
 * on the same instance. With a non-blank appGuid, groups come from the app-scoped listing; without
 * one, the tree starts from two synthetic roots, custom_group and public_group.
 */
package com.quaralia.basic.controller.communication.addressbook;

import com.quaralia.basic.authentication.UserSession;
import com.quaralia.basic.faces.tree.FetchHandler9;
import com.quaralia.basic.faces.tree.TreeData;
import com.quaralia.basic.soa.SOAService;
import com.quaralia.core.dao.EpointSMConfigUtil;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.organ.addressbook.api.IFrameMyAddressBookServiceInternal;
import com.quaralia.frame.service.organ.addressbook.api.IFrameMyAddressGroupServiceInternal;
import com.quaralia.frame.service.organ.addressbook.entity.FrameMyAddressBook;
import com.quaralia.frame.service.organ.addressbook.entity.FrameMyAddressGroup;
import com.quaralia.frame.service.organ.ou.api.IOuServiceInternal;
import com.quaralia.frame.service.organ.ou.entity.FrameOu;
import com.quaralia.frame.service.organ.user.api.IUserServiceInternal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class AddressTreeHandler9 implements FetchHandler9
{

    /**
     * Service components are looked up from the container once, when the instance is created, and
     * shared by all methods.
     */
    private IOuServiceInternal ouService = ContainerFactory.getContainInfo().getComponent(IOuServiceInternal.class);

    private IUserServiceInternal userService = ContainerFactory.getContainInfo().getComponent(IUserServiceInternal.class);
    private IFrameMyAddressGroupServiceInternal frameMyAddressGroupService = ContainerFactory.getContainInfo()
            .getComponent(IFrameMyAddressGroupServiceInternal.class);

    private IFrameMyAddressBookServiceInternal frameMyAddressBookService = ContainerFactory.getContainInfo()
            .getComponent(IFrameMyAddressBookServiceInternal.class);

    /**
     * True when the last fetchData or fetchTotalData call had a non-blank search condition;
     * changeDBListToTreeDataList then appends the member's unit path to each title.
     */
    private boolean dealName = false;
    /**
     * When non-blank, group queries are scoped to this app and the custom/public root nodes are
     * not used.
     */
    private String appGuid = null;

    /**
     * Read once at construction; when false, filterMatchGroup returns its input list untouched.
     */
    private boolean enableSOA = SOAService.isEnableSOA() && SOAService.getIsSoaSyncAddress();

    /**
     * Guid of the synthetic root for the user's private groups, also stored as
     * currentType/recureMsg so later requests know a node's group kind.
     */
    private static final String CUSTOM_GROUP = "custom_group";

    private static final String PUBLIC_GROUP = "public_group";

    /**
     * A null secretLevel turns off secret filtering; otherwise filterRule ">=" or "<=" keeps
     * members whose own level compares that way, and any other rule keeps nobody.
     */
    private Integer secretLevel = null;
    private String filterRule = null;

    /**
     * 公共通讯簿构造方法
     * 
     * @param appGuid
     */
    public AddressTreeHandler9(String appGuid) {
        // Passing a null secretLevel makes filterSecret and getTotalLevelAddress return members
        // without any secret-level check.
        this(appGuid, null, null);
    }

    /**
     * 专用通讯簿构造方法
     * 
     * @param secretLevel
     *            当前登录人密级
     * @param filterRule
     *            过滤规则：
     */
    public AddressTreeHandler9(String appGuid, Integer secretLevel, String filterRule) {
        this.appGuid = appGuid;
        this.secretLevel = secretLevel;
        this.filterRule = filterRule;
    }

    @Override
    public List<?> fetchData(int level, int parentOrSub, TreeData obj) {
        // Stored in a field because changeDBListToTreeDataList, called later, decides the title
        // format from it.
        dealName = StringUtil.isNotBlank(obj.getSearchCondition());
        List<?> tmplist = null;
        // Level 2 yields SelectItems for all members under the node; level 1 yields the node's
        // direct child groups or members, chosen by parentOrSub.
        if (level == 2) {
            tmplist = getTotalLevelAddress(obj);
        }
        else if (level == 1) {
            TreeData data = obj;
            tmplist = getOneLevelAddress(parentOrSub, data.getObjectGuid());
        }
        // Matching is a case-sensitive substring test on each type's display field: objectName for
        // members, groupName for groups, text for SelectItems; other element types are dropped.
        // Example: search "Li" keeps "Li Wei" but not "li wei".
        if (dealName) {
            List tmplist2 = new ArrayList();
            for (Object temp : tmplist) {
                if (temp instanceof FrameMyAddressBook) {
                    FrameMyAddressBook address = (FrameMyAddressBook) temp;
                    if (StringUtil.isNotBlank(address.getObjectName())
                            && address.getObjectName().contains(obj.getSearchCondition())) {
                        tmplist2.add(temp);
                    }
                }
                else if (temp instanceof FrameMyAddressGroup) {
                    FrameMyAddressGroup address = (FrameMyAddressGroup) temp;
                    if (StringUtil.isNotBlank(address.getGroupName())
                            && address.getGroupName().contains(obj.getSearchCondition())) {
                        tmplist2.add(temp);
                    }
                }
                else if (temp instanceof SelectItem) {
                    SelectItem address = (SelectItem) temp;
                    if (StringUtil.isNotBlank(address.getText())
                            && address.getText().contains(obj.getSearchCondition())) {
                        tmplist2.add(temp);
                    }
                }
            }
            return tmplist2;
        }
        return tmplist;
    }

    @Override
    public int fetchChildCount(int parentOrSub, TreeData obj) {
        int count = 0;
        String guid = null;
        // A null node or a null guid is treated as the empty guid, which the services use for the
        // top level.
        if (obj != null) {
            guid = obj.getObjectGuid();
        }
        if (guid == null) {
            guid = "";
        }
        // parentOrSub 3 counts child groups; any other value counts the members of the group.
        if (parentOrSub == 3) {
            if (StringUtil.isNotBlank(appGuid)) {
                // The app-scoped count is the raw listing size, without filterMatchGroup.
                count = frameMyAddressGroupService.listAddressGroupByParentGuid(guid, null, null, appGuid).size();
            }
            else {
                if (CUSTOM_GROUP.equals(guid)) {
                    // Private top-level groups are counted directly, with no match filtering.
                    count = frameMyAddressGroupService.selectCount_AllTopPrivate(getUserSession().getUserGuid());
                }
                else if (PUBLIC_GROUP.equals(guid)) {
                    List<FrameMyAddressGroup> publicList = frameMyAddressGroupService
                            .select_AllTopPublic(getUserSession().getBaseOUGuid());
                    count = filterMatchGroup(publicList).size();
                }
                else {
                    List<FrameMyAddressGroup> sonGroupList = frameMyAddressGroupService
                            .listAddressGroupByParentGuid(guid, null, null, null);
                    count = filterMatchGroup(sonGroupList).size();
                }
            }
        }
        else {
            count = frameMyAddressBookService.selectCountByGroupguid(guid);
        }
        return count;
    }

    /**
     * With SOA sync on, drops duplicate guids after the first and drops groups flagged isfilter
     * "1" whose member list is non-empty but has no entry for the current user. If a group's
     * parent was dropped earlier in this pass, the method returns at once, so later groups are not
     * examined. Example: [A flagged without user, B child of A, C] gives an empty list, not [C].
     */
    public List<FrameMyAddressGroup> filterMatchGroup(List<FrameMyAddressGroup> groupList) {
        List<FrameMyAddressGroup> resultList = new ArrayList<FrameMyAddressGroup>();
        List<String> groupGuids = new ArrayList<String>();
        List<String> filterGuids = new ArrayList<String>();
        if (enableSOA) {
            for (FrameMyAddressGroup group : groupList) {
                boolean exit = true;
                if (filterGuids.contains(group.getParentGroupGuid())) {
                    return resultList;
                }
                // 开启过滤的群组中不包含当前用户时，不显示该群组
                if (StringUtil.isNotBlank(group.get("isfilter"))
                        && "1".equals(group.get("isfilter").toString())) {
                    List<FrameMyAddressBook> nList = frameMyAddressBookService.selectByGroupguid(group.getGroupGuid());
                    int n = 0;
                    // A flagged group with no members at all is kept, since the membership test
                    // only runs on a non-empty list.
                    if (nList != null && !nList.isEmpty()) {
                        for (FrameMyAddressBook book : nList) {
                            if (!book.getObjectGuid().equals(UserSession.getInstance().getUserGuid())) {
                                n++;
                            }
                        }
                        // n counts entries that are not the current user, so n equal to the list
                        // size means the user is absent from the group.
                        if (n == nList.size()) {
                            exit = false;
                            filterGuids.add(group.getGroupGuid());
                        }
                    }
                }
                if (!groupGuids.contains(group.getGroupGuid()) && exit) {
                    groupGuids.add(group.getGroupGuid());
                    resultList.add(group);
                }
            }
            return resultList;
        }
        resultList = groupList;
        return resultList;
    }


    @Override
    public List<?> fetchTotalData(String condition, boolean hasUser) {
        List tmplist = null;
        dealName = StringUtil.isNotBlank(condition);
        if (hasUser) {
            List<FrameMyAddressBook> list = new ArrayList<>();
            List<String> groupGuids = new ArrayList<>();
            List<FrameMyAddressBook> searchlist = frameMyAddressBookService.selectByObjectName(condition, getUserSession().getUserGuid());
            // A null parent with getGroupList collects every group under appGuid at any depth, so
            // members of nested groups still match.
            List<FrameMyAddressGroup> groupList = this.getGroupList(null, appGuid);
            for (FrameMyAddressGroup group : groupList) {
                if (!groupGuids.contains(group.getGroupGuid())){
                    groupGuids.add(group.getGroupGuid());
                }
            }
            for (FrameMyAddressBook book : searchlist) {
                //如果查到的人员不属于当前群组，则去除该人员
                if (groupGuids.contains(book.getGroupGuid())) {
                    list.add(book);
                }
            }
            // Keeps the first entry per objectGuid, so a person listed in two groups appears once.
            // Example: [A in g1, B in g2, A in g2] becomes [A in g1, B in g2].
            if (list.size() > 1) {
                List<FrameMyAddressBook> result = new ArrayList<>();
                Set<String> guids = new HashSet<>();
                for (FrameMyAddressBook item : list) {
                    if (!guids.contains(item.getObjectGuid())) {
                        result.add(item);
                        guids.add(item.getObjectGuid());
                    }
                }
                tmplist = result;
            }
            else {
                tmplist = list;
            }
            // Secret filtering here is applied only when the SheMi configuration switch is on.
            if (EpointSMConfigUtil.isEnableSheMi() && !tmplist.isEmpty()) {
                tmplist = filterSecret(tmplist);
            }
            return tmplist;
        }
        return tmplist;
    }

    /**
     * With secretLevel null the input list is returned as is; otherwise a new list holds only
     * FrameMyAddressBook entries whose user level passes filterRule. Entries of other types and
     * users with no level are dropped, and an unknown rule returns an empty list. Example:
     * secretLevel 2 with ">=" keeps users at levels 2 and 3 and drops level 1.
     */
    private List filterSecret(List list) {
        List arrayList = new ArrayList<>();
        if (secretLevel != null) {
            if (">=".equalsIgnoreCase(filterRule)) {
                for (Object obj : list) {
                    if (obj instanceof FrameMyAddressBook) {
                        FrameMyAddressBook item = (FrameMyAddressBook) obj;
                        // One user-service lookup per member, so cost grows with list size.
                        Integer level = userService.getSecretLevelByUserGuid(item.getObjectGuid());
                        if (level != null && level >= secretLevel) {
                            arrayList.add(item);
                        }
                    }
                }
                return arrayList;
            }
            else if ("<=".equalsIgnoreCase(filterRule)) {
                for (Object obj : list) {
                    if (obj instanceof FrameMyAddressBook) {
                        FrameMyAddressBook item = (FrameMyAddressBook) obj;
                        Integer level = userService.getSecretLevelByUserGuid(item.getObjectGuid());
                        if (level != null && level <= secretLevel) {
                            arrayList.add(item);
                        }
                    }
                }
                return arrayList;
            }
            else {
                return arrayList;
            }
        }
        return list;
    }

    @Override
    public List<TreeData> changeDBListToTreeDataList(List objlist) {
        List<TreeData> rntlist = new ArrayList<TreeData>();
        if (objlist != null) {
            int length = objlist.size();
            if (length > 0) {
                Object obj = objlist.get(0);
                if (obj != null && obj.getClass() != null) {
                    TreeData td = null;
                    if (obj.getClass() == FrameMyAddressBook.class) {
                        for (int i = 0; i < length; i++) {
                            td = new TreeData();
                            FrameMyAddressBook user = (FrameMyAddressBook) objlist.get(i);
                            td.setObjectGuid(user.getObjectGuid());
                            td.setTitle(user.getObjectName());
                            // With a search active the title becomes name plus the unit path, e.g.
                            // "Li Wei(Head Office-Finance)"; an empty suffix is added when the
                            // user has no unit.
                            if (dealName) {
                                String title = dealUserName(user.getObjectGuid());
                                td.setTitle(user.getObjectName() + title);
                            }
                            else {
                                td.setTitle(user.getObjectName());
                            }
                            td.setObjectParentGuid(user.getGroupGuid());
                            // Member nodes are always leaves marked as sub nodes, with the group
                            // guid as parent.
                            td.setIsSubNode("true");
                            rntlist.add(td);
                        }
                    }
                    else if (obj.getClass() == FrameMyAddressGroup.class) {
                        for (int i = 0; i < length; i++) {
                            td = new TreeData();
                            FrameMyAddressGroup group = (FrameMyAddressGroup) objlist.get(i);
                            td.setObjectGuid(group.getGroupGuid());
                            td.setTitle(group.getGroupName());
                            td.setLeafIcon("mini-tree-folder");
                            // 根据前台数据给树设置不同类型的标记，用以区分树是属于什么类型的通讯薄
                            if (StringUtils.isNotBlank(group.getCurrentType())) {
                                td.setRecureMsg(group.getCurrentType());
                            }

                            // The two synthetic roots are never marked as leaves; any other group
                            // is a leaf when none of its child groups survive filterMatchGroup,
                            // which costs one query per group node.
                            if (!"custom_group".equals(group.getGroupGuid())
                                    && !"public_group".equals(group.getGroupGuid())) {
                                List<FrameMyAddressGroup> list = frameMyAddressGroupService
                                        .listAddressGroupByParentGuid(group.getGroupGuid(), null, null, appGuid);
                                list = filterMatchGroup(list);
                                int count = list.size();
                                if (count == 0) {
                                    td.setLeaf(true);
                                }
                            }
                            rntlist.add(td);
                        }
                    }
                }
            }
        }
        return rntlist;
    }

    private List getOneLevelAddress(int parentOrSub, String guid) {
        List tmplist = null;
        // parentOrSub 3 returns child groups tagged with their kind; any other value returns the
        // group's members.
        if (parentOrSub == 3) {
            // 查询公共类下的群组
            if (StringUtil.isNotBlank(appGuid)) {
                // A blank guid is queried as the empty parent guid to get the app's top-level
                // groups; both app branches tag groups as public and skip filterMatchGroup.
                if (StringUtil.isBlank(guid)) {
                    List<FrameMyAddressGroup> list = frameMyAddressGroupService
                            .listAddressGroupByParentGuid("", null, null, appGuid);
                    for (FrameMyAddressGroup group : list) {
                        group.setCurrentType(PUBLIC_GROUP);
                    }
                    tmplist = list;
                }
                else {
                    List<FrameMyAddressGroup> list = frameMyAddressGroupService
                            .listAddressGroupByParentGuid(guid, null, null, appGuid);
                    for (FrameMyAddressGroup group : list) {
                        group.setCurrentType(PUBLIC_GROUP);
                    }
                    tmplist = list;
                }
            }
            else {
                if (!StringUtil.isBlank(guid)) {
                    if (CUSTOM_GROUP.equals(guid)) {
                        // 查询自定义类下的群组
                        List<FrameMyAddressGroup> list = frameMyAddressGroupService
                                .select_AllTopPrivate(getUserSession().getUserGuid());
                        for (FrameMyAddressGroup group : list) {
                            group.setCurrentType(CUSTOM_GROUP);
                        }
                        tmplist = list;
                    }
                    else if (PUBLIC_GROUP.equals(guid)) {
                        // 查询公共类下的群组
                        List<FrameMyAddressGroup> list = frameMyAddressGroupService
                                .select_AllTopPublic(getUserSession().getBaseOUGuid());
                        list = filterMatchGroup(list);
                        for (FrameMyAddressGroup group : list) {
                            group.setCurrentType(PUBLIC_GROUP);
                        }
                        tmplist = list;
                    }
                    else {
                        // 根据当前群组类型加载子群组
                        String type = CUSTOM_GROUP;
                        FrameMyAddressGroup addressGroup = frameMyAddressGroupService.getAddressGroupByGuid(guid);
                        if (addressGroup != null && "public".equals(addressGroup.getOwnerUserGuid())) {
                            type = PUBLIC_GROUP;
                        }
                        List<FrameMyAddressGroup> list = frameMyAddressGroupService
                                .listAddressGroupByParentGuid(guid, null, null, null);
                        list = filterMatchGroup(list);
                        for (FrameMyAddressGroup group : list) {
                            group.setCurrentType(type);
                        }
                        tmplist = list;
                    }
                }
                else {
                    // 初始化时加载的两个大类
                    tmplist = new ArrayList<FrameMyAddressGroup>();
                    FrameMyAddressGroup customGroup = new FrameMyAddressGroup();
                    customGroup.setGroupGuid(CUSTOM_GROUP);
                    customGroup.setGroupName("自定义群组");
                    FrameMyAddressGroup publicGroup = new FrameMyAddressGroup();
                    publicGroup.setGroupGuid(PUBLIC_GROUP);
                    publicGroup.setGroupName("公共群组");
                    tmplist.add(customGroup);
                    tmplist.add(publicGroup);
                }
            }
        }
        else {
            // Members of the group, secret-filtered only when the SheMi switch is on and the list
            // is non-empty.
            tmplist = frameMyAddressBookService.selectByGroupguid(guid);
            if (EpointSMConfigUtil.isEnableSheMi() && tmplist != null && !tmplist.isEmpty()) {
                tmplist = filterSecret(tmplist);
            }
        }
        return tmplist;
    }

    /**
     * Maps the node to a member list, then converts each member to a SelectItem of guid and name,
     * applying secretLevel rules along the way.
     */
    private List<?> getTotalLevelAddress(TreeData obj) {
        List<SelectItem> list = new ArrayList<>();
        List<FrameMyAddressBook> userList = new ArrayList<>();
        // A blank guid means the whole book: all members of every app group, or else the user's
        // private plus public members.
        if (StringUtil.isBlank(obj.getObjectGuid())) {
            if (StringUtil.isNotBlank(appGuid)) {
                List<FrameMyAddressBook> bookList = new ArrayList<>();
                List<String> bookGuids = new ArrayList<>();
                List<FrameMyAddressGroup> groupList = this.getGroupList(null, appGuid);
                for (FrameMyAddressGroup group : groupList) {
                    bookList = frameMyAddressBookService.selectByGroupguid(group.getGroupGuid());
                    for (FrameMyAddressBook book : bookList) {
                        // Members seen in more than one group are added once, keyed on rowguid.
                        if (!bookGuids.contains(book.getRowguid())){
                            bookGuids.add(book.getRowguid());
                            userList.add(book);
                        }
                    }
                }
            }
            else {
                //刷新所有通讯簿时，加入公有群组
                userList = frameMyAddressBookService.getAllPrivate(getUserSession().getUserGuid());
                List<FrameMyAddressBook> publicList = frameMyAddressBookService.getAllPublic(getUserSession().getBaseOUGuid());
                if (publicList != null && !publicList.isEmpty()) {
                    // If the private lookup returned null, the public list is used in its place.
                    if (userList != null) {
                        userList.addAll(publicList);
                    }else {
                        userList = publicList;
                    }
                }
            }
        }
        else if (CUSTOM_GROUP.equals(obj.getObjectGuid())) {
            userList = frameMyAddressBookService.getAllPrivate(getUserSession().getUserGuid());
        }
        else if (PUBLIC_GROUP.equals(obj.getObjectGuid())) {
            userList = frameMyAddressBookService.getAllPublic(getUserSession().getBaseOUGuid());
        }
        else if (CUSTOM_GROUP.equals(obj.getRecureMsg()) || PUBLIC_GROUP.equals(obj.getRecureMsg())) {
            userList = new ArrayList<>();
            recurveSelects(userList, obj.getObjectGuid());
        }
        else {
            // Any other node is taken to be a single member and rebuilt from the TreeData fields
            // without a service lookup.
            FrameMyAddressBook book = new FrameMyAddressBook();
            book.setObjectName(obj.getTitle());
            book.setObjectGuid(obj.getObjectGuid());
            book.setObjectType("user");
            book.setGroupGuid(obj.getObjectParentGuid());
            userList = new ArrayList<>();
            userList.add(book);
        }
        // A null member list yields an empty result rather than null.
        if (userList == null) {
            return list;
        }
        else {
            int size = userList.size();
            //处理密级问题
            if (secretLevel == null) {
                for (int i = 0; i < size; i++) {
                    FrameMyAddressBook item = userList.get(i);
                    list.add(new SelectItem(item.getObjectGuid(), item.getObjectName()));
                }
                return list;
            }
            else if (">=".equalsIgnoreCase(filterRule)) {
                for (int i = 0; i < size; i++) {
                    FrameMyAddressBook item = userList.get(i);
                    Integer level = userService.getSecretLevelByUserGuid(item.getObjectGuid());
                    if (level != null && level >= secretLevel) {
                        list.add(new SelectItem(item.getObjectGuid(), item.getObjectName()));
                    }
                }
                return list;
            }
            else if ("<=".equalsIgnoreCase(filterRule)) {
                for (int i = 0; i < size; i++) {
                    FrameMyAddressBook item = userList.get(i);
                    Integer level = userService.getSecretLevelByUserGuid(item.getObjectGuid());
                    if (level != null && level <= secretLevel) {
                        list.add(new SelectItem(item.getObjectGuid(), item.getObjectName()));
                    }
                }
                return list;
            }
            else {
                return list;
            }
        }
    }

    /**
     * Depth-first pre-order walk: each group is followed by all its descendants. Example: A with
     * children B and C, where B has child D, gives [A, B, D, C].
     */
    public List<FrameMyAddressGroup> getGroupList(String parentguid, String appGuid) {
        List<FrameMyAddressGroup> resultList = new ArrayList<FrameMyAddressGroup>();
        List<FrameMyAddressGroup> groupList = frameMyAddressGroupService.listAddressGroupByParentGuid(parentguid, null, null, appGuid);
        for (FrameMyAddressGroup group : groupList) {
            resultList.add(group);
            resultList.addAll(getGroupList(group.getGroupGuid(), appGuid));
        }
        return resultList;
    }
    
    /**
     * 获取当前Session
     * 
     * @return
     */
    private UserSession getUserSession() {
        return UserSession.getInstance();
    }

    /**
     * Returns "(parent unit-unit)" for the user's unit, "(unit)" when the parent name is blank, or
     * "" when no unit is found.
     */
    private String dealUserName(String userGuid) {
        String title = "(";
        FrameOu ou = ouService.getOuByUserGuid(userGuid);
        if (ou == null) {
            return "";
        }
        String parentOuName = ouService.getParentOuName(ou.getParentOuguid(), true);
        if (StringUtil.isNotBlank(parentOuName)) {
            title += parentOuName + "-";
        }
        title += ou.getOuname() + ")";
        return title;
    }

    /**
     * 递归查找群（含有子群）
     * 
     * @param userList
     */
    private void recurveSelects(List<FrameMyAddressBook> userList, String groupGuid) {
        if (userList == null) {
            userList = new ArrayList<FrameMyAddressBook>();
        }
        // Child groups are listed without an app scope, whatever appGuid holds.
        List<FrameMyAddressGroup> groupList = frameMyAddressGroupService.listAddressGroupByParentGuid(groupGuid, null, null, null);
        groupList = filterMatchGroup(groupList);
            if (groupList != null && !groupList.isEmpty()) {
                for (int i = 0; i < groupList.size(); i++) {
                    FrameMyAddressGroup group = groupList.get(i);
                    recurveSelects(userList, group.getGroupGuid());
                }
            }
        userList.addAll(frameMyAddressBookService.selectByGroupguid(groupGuid));
    }

}
