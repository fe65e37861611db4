/*
 * Backs an internal address-book page, serving one HTTP request at a time. pageLoad works out the
 * caller's rights and display settings. The getters then feed the page: a lazy organisation tree,
 * JSON lists of personal or public groups, a paged grid of contacts and an export column layout.
 * The grid's fetchData picks its data source from the "grouptype" and "groupguid" request
 * parameters. It fills each row with derived fields (department label, masked mobile, photo flag,
 * job name) through getOuName, getUserMobile and hasPicture. delete and getUser are callbacks that
 * report results through addCallbackParam.
 */
package com.quaralia.basic.controller.communication.address.inner;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.faces.export.ExportModel;
import com.quaralia.basic.faces.tree.EpointTreeHandler9;
import com.quaralia.basic.faces.tree.LazyTreeModal9;
import com.quaralia.basic.soa.SOAService;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.TreeModel;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.frame.service.metadata.systemparameters.api.IUserConfigServiceInternal;
import com.quaralia.frame.service.metadata.systemparameters.entity.FrameUserConfig;
import com.quaralia.frame.service.organ.addressbook.api.IFrameMyAddressBookServiceInternal;
import com.quaralia.frame.service.organ.addressbook.api.IFrameMyAddressGroupServiceInternal;
import com.quaralia.frame.service.organ.addressbook.entity.FrameMyAddressBook;
import com.quaralia.frame.service.organ.addressbook.entity.FrameMyAddressGroup;
import com.quaralia.frame.service.organ.job.api.IJobService;
import com.quaralia.frame.service.organ.job.entity.FrameJob;
import com.quaralia.frame.service.organ.ou.api.IOuService;
import com.quaralia.frame.service.organ.ou.entity.FrameOu;
import com.quaralia.frame.service.organ.role.api.IRoleServiceInternal;
import com.quaralia.frame.service.organ.user.api.IUserService;
import com.quaralia.frame.service.organ.user.entity.FrameUser;
import com.quaralia.frame.service.organ.user.entity.FrameUserExtendInfo;
import com.quaralia.frame.service.organ.user.entity.ViewFrameUser;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * Request scope gives each request a new instance, so the lazily built treeModel, model and
 * exportModel and the flags set by pageLoad last only for that request.
 */
@RestController("frameinaddresslistaction")
@Scope("request")
public class InaddressListAction extends BaseController
{
    @Autowired
    private IFrameMyAddressGroupServiceInternal frameMyAddressGroupService;

    @Autowired
    private IFrameMyAddressBookServiceInternal frameMyAddressBookService;

    /**
     * Built on first call to getTreeData and reused afterwards within the same request.
     */
    private LazyTreeModal9 treeModel;

    @Autowired
    private IUserService userService;

    @Autowired
    private IOuService ouService;

    @Autowired
    private IJobService jobService;

    @Autowired
    private IRoleServiceInternal roleService;

    @Autowired
    private IUserConfigServiceInternal userConfigService;

    /**
     * Anonymous grid model created once by getDataGridData; its fetchData reads the search fields
     * below each time it runs.
     */
    private DataGridModel<Object> model;

    /**
     * Filled from the session in pageLoad only when a login ID is present; otherwise it stays null
     * and the role lookup gets null.
     */
    private String userGuidsession;

    private String searchdisplayname;

    private String txtmobile;

    private String txtLink;

    private String ouguid;

    /**
     * showDept and showShortDept are always set as opposites by pageLoad; showShortDept also picks
     * the department column in getExportModel.
     */
    private boolean showDept = true;

    private boolean showShortDept = false;

    /**
     * Cached after first build, so its columns follow whatever showShortDept was at that moment.
     */
    private ExportModel exportModel;

    @Override
    public void pageLoad()
    {
        if (userSession != null && userSession.getLoginID() != null) {
            userGuidsession = userSession.getUserGuid();
        }
        //判断当前登录人是否具有通讯录维护权限
        boolean canManager = false;
        // Each row's element 0 is compared with role GUIDs below.
        List<Object[]> list = roleService.getRoleGuidAndRoleNameByUserGuid(userGuidsession);
        String addressManagerGuid = roleService.getRoleGuidByRoleName("通讯录管理");
        String adminGuid = roleService.getRoleGuidByRoleName("adminGroup");
        // The loop does not stop at the first match; a match on either the admin role or the
        // address-book manager role sets canManager to true.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i)[0].equals(adminGuid) || list.get(i)[0].equals(addressManagerGuid)) {
                canManager = true;
            }
        }
        addCallbackParam("canManager", canManager);

        //是否显示部门名称及部门简称（走配置文件）
        String isShowDep = "1";
        // With no logged-in session the default "1" is kept, so the short department name is
        // shown.
        if (userSession != null && userSession.getLoginID() != null) {
            isShowDep = configService.getFrameConfigValue("NotShowInConList");
        }
        // Only the exact value "1" selects the short name; null, blank or any other value shows
        // the full department.
        if ("1".equals(isShowDep)) {
            showDept = false;
            showShortDept = true;
        }
        else {
            showDept = true;
            showShortDept = false;
        }
        addCallbackParam("userGuid", userGuidsession);
        //读取发送邮件地址配置，格式为 地址;打开方式
        String SendMailAddress = configService.getFrameConfigValue("SendMailAddress");
        String OpenType = "div";
        if (StringUtil.isNotBlank(SendMailAddress)) {
            // A value with no semicolon is used whole as the address and OpenType stays "div".
            if (SendMailAddress.indexOf(';') != -1) {
                // The -1 limit keeps trailing empty fields, so setting[1] exists whenever a
                // semicolon is present. For example "mail;" gives ["mail", ""], which keeps
                // OpenType as "div".
                String[] setting = SendMailAddress.split(";", -1);
                SendMailAddress = setting[0];
                if (!setting[1].isEmpty()) {
                    OpenType = setting[1];
                }
            }
            addCallbackParam("SendMailAddress", SendMailAddress);
            addCallbackParam("OpenType", OpenType);
        }
        // Unlike the steps above, these two reads of userSession have no null check.
        addCallbackParam("mydeptid", userSession.getOuGuid());
        addCallbackParam("baseouguid", userSession.getBaseOUGuid());
    }

    /**
     * 获得当前用户的分类目录树
     * 
     */
    public String getMyAddressGroup() {
        // Root node carries the current user's identity; "items" is filled below with one JSON
        // object per personal group.
        Node groupNode = new Node();
        groupNode.AddChildNode("userGuid", userSession.getUserGuid());
        groupNode.AddChildNode("displayName", userSession.getDisplayName());
        groupNode.AddChildNode("ouName", userSession.getOuName());

        groupNode.AddChildNode("allId", "");
        Node node4 = new Node();
        // The list comes from select_All with "1", the user GUID and the base unit GUID.
        List<FrameMyAddressGroup> list = frameMyAddressGroupService.select_All("1", userSession.getUserGuid(),
                userSession.getBaseOUGuid());
        // Each group is turned to JSON and joined with commas; wrapping the result in brackets
        // gives a JSON array string. Two groups give "[{...},{...}]", and no groups give "[]".
        StringBuffer allchildnode = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            node4.AddChildNode("id", list.get(i).getGroupGuid());
            node4.AddChildNode("name", list.get(i).getGroupName());
            // amount is a separate count query per group, so the number of service calls grows
            // with the group count.
            node4.AddChildNode("amount",
                    frameMyAddressGroupService.getAddressBookSum(list.get(i).getGroupGuid()));
            if (i == 0) {
                allchildnode.append(JsonHandler.ConvertToJson(node4, true));
            }
            else {
                allchildnode.append(',' + JsonHandler.ConvertToJson(node4, true));
            }
        }
        groupNode.AddChildNode("items", '[' + allchildnode.toString() + ']');
        return JsonHandler.ConvertToJson(groupNode, true);

    }

    /**
     * 获得当前单位的公共目录树
     * 
     */
    public String getAddressGroup() {
        // Same JSON shape as getMyAddressGroup, but the groups are the public ones of the user's
        // base unit.
        Node groupNode = new Node();
        groupNode.AddChildNode("userGuid", userSession.getUserGuid());
        groupNode.AddChildNode("displayName", userSession.getDisplayName());
        groupNode.AddChildNode("ouName", userSession.getOuName());
        groupNode.AddChildNode("allId", "");
        Node node4 = new Node();
        List<FrameMyAddressGroup> list = frameMyAddressGroupService.select_AllPublic(userSession.getBaseOUGuid());
        StringBuffer allchildnode = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            node4.AddChildNode("id", list.get(i).getGroupGuid());
            node4.AddChildNode("name", list.get(i).getGroupName());
            node4.AddChildNode("amount",
                    frameMyAddressGroupService.getAddressBookSum(list.get(i).getGroupGuid()));
            if (i == 0) {
                allchildnode.append(JsonHandler.ConvertToJson(node4, true));
            }
            else {
                allchildnode.append(',' + JsonHandler.ConvertToJson(node4, true));
            }
        }
        groupNode.AddChildNode("items", '[' + allchildnode.toString() + ']');
        return JsonHandler.ConvertToJson(groupNode, true);

    }

    /**
     * Sends the two config values to the page as they are, including null when a key is unset.
     */
    public void isShow() {
        //内网是否公布
        addCallbackParam("showExun", configService.getFrameConfigValue("IsShowExun"));
        //短信发送按钮是否显示
        addCallbackParam("showSms", configService.getFrameConfigValue("IsShowSendSms"));
    }

    /**
     * 树懒加载
     * 
     * @return TreeModel
     */
    public TreeModel getTreeData() {
        // The value 3 is passed to the tree handler as its table selector; the root name comes
        // from the handler itself.
        if (treeModel == null) {
            int tableName = 3;// 表示为内网树
            EpointTreeHandler9 handler = new EpointTreeHandler9(tableName);
            treeModel = new LazyTreeModal9(handler);
            treeModel.setRootName(handler.getOuTreeRootName());
        }
        return treeModel;
    }

    /**
     * 获取导出Model
     * 
     * @return ExportModel
     */
    public ExportModel getExportModel() {
        // Both strings must list the same number of comma-separated entries in the same order,
        // because each key is paired with the header at the same position.
        if (exportModel == null) {
            // 注意：英文部分是从VIEW表中选出的字段名称，中文部分是显示在表头的名称
            String columnKeys = "displayName,ouname,title,telephoneOffice,usermobile,shortMobile,telephoneHome";
            String columnNames = "用户姓名,所在部门,职务,办公电话,手机号码,短号码,家庭电话";
            // Only the second column changes, from ouname to oushortName, with its header to
            // match.
            if (this.showShortDept) {
                columnKeys = "displayName,oushortName,title,telephoneOffice,usermobile,shortMobile,telephoneHome";
                columnNames = "用户姓名,部门简称,职务,办公电话,手机号码,短号码,家庭电话";
            }
            exportModel = new ExportModel(columnKeys, columnNames);
        }
        return exportModel;
    }

    /**
     * The grid calls fetchData with a zero-based offset and a page size. For example, page 3 with
     * size 20 gives first = 40 and pageSize = 20.
     */
    public DataGridModel<Object> getDataGridData() {
        if (model == null) {
            // grouptype "1" lists organisation users; "2" and "3" list address-book entries of
            // public and personal groups. Any other value returns an empty list.
            model = new DataGridModel<Object>()
            {
                @SuppressWarnings("unchecked")
                @Override
                public List<Object> fetchData(int first, int pageSize, String sortField,
                                                     String sortOrder) {
                    List<?> entity = new ArrayList<>();
                    if ("1".equals(getRequestParameter("grouptype"))) {
                        PageData<ViewFrameUser> pageData;
                        // A blank groupguid or "f9root" (compared ignoring case) is treated as no
                        // unit filter, so the search covers every user.
                        if (StringUtils.isNoneBlank(getRequestParameter("groupguid"))
                                && !"f9root".equalsIgnoreCase(getRequestParameter("groupguid"))) {
                            pageData = userService.paginatorUserViewByOuGuid(getRequestParameter("groupguid"),
                                    searchdisplayname, null, null, txtmobile, null, first, pageSize, null, null,
                                    true, false);
                        }
                        else {
                            pageData = userService.paginatorUserViewByOuGuid(null, searchdisplayname, null, null,
                                    txtmobile, null, first, pageSize, null, null, true, false);
                        }
                        // The row count comes from the paged query's total, not from the size of
                        // the page returned.
                        this.setRowCount(pageData.getRowCount());
                        List<ViewFrameUser> list = pageData.getList();
                        // Each user row gets extra map entries that the grid reads: a bracketed
                        // department label, the mobile after privacy masking, a photo flag and a
                        // non-null title.
                        if (list != null && !list.isEmpty()) {
                            for (int i = 0; i < list.size(); i++) {
                                ViewFrameUser item = list.get(i);
                                item.put("ouname", getOuName(item));

                                item.put("usermobile", getUserMobile(item.getUserGuid(), item.getMobile()));
                                // 判断有无虚拟照片
                                if (!hasPicture(item.getUserGuid())) {
                                    // piccontent is null for no photo and "1" when a non-empty
                                    // photo exists; it is a flag, not the image.
                                    item.put("piccontent", null);
                                }
                                else {
                                    item.put("piccontent", "1");
                                }
                                // The item null check cannot fail here, because item was already
                                // used above.
                                if (item != null && StringUtil.isNotBlank(item.getTitle())) {
                                    item.put("title", item.getTitle());

                                }
                                else {
                                    item.put("title", "");
                                }
                                // showex falls back to "1" only when the config value is null; a
                                // blank value is passed on as it is.
                                item.put("showex",
                                        configService.getFrameConfigValue("IsShowExun") == null ? "1"
                                                : configService.getFrameConfigValue("IsShowExun"));
                            }
                        }
                        // Returns the same list object whose rows were just updated in place.
                        entity = pageData.getList();
                    }
                    if ("2".equals(getRequestParameter("grouptype"))
                            || "3".equals(getRequestParameter("grouptype"))) {
                        // With an explicit groupguid, that group is counted and paged using the
                        // name and mobile filters and the current user's GUID.
                        if (StringUtil.isNotBlank(getRequestParameter("groupguid"))) {
                            int count = frameMyAddressBookService.getTotalCount(getRequestParameter("groupguid"),
                                    searchdisplayname, userSession.getUserGuid(), txtmobile, null);
                            this.setRowCount(count);
                            entity = frameMyAddressBookService.bindGrid(getRequestParameter("groupguid"),
                                    searchdisplayname, first, pageSize, userSession.getUserGuid(), txtmobile,
                                    null);

                        }
                        else {
                            // With no groupguid, the first public or personal group stands in as
                            // the default. If there are none, entity stays the empty list and the
                            // row count is not set.
                            List<FrameMyAddressGroup> list = null;
                            if ("2".equals(getRequestParameter("grouptype"))) {
                                list = frameMyAddressGroupService.select_AllPublic(userSession.getBaseOUGuid());// 公共目录
                            }
                            else {
                                list = frameMyAddressGroupService.select_AllPrivate(userSession.getUserGuid());// 个人目录
                            }
                            // For grouptype "2" or "3", select_AllPublic or select_AllPrivate must
                            // not return null, or isEmpty throws.
                            if (!list.isEmpty()) {
                                int count = frameMyAddressBookService.getTotalCount(list.get(0).getGroupGuid(),
                                        searchdisplayname, userSession.getUserGuid(), txtmobile, null);
                                this.setRowCount(count);
                                entity = frameMyAddressBookService.bindGrid(list.get(0).getGroupGuid(),
                                        searchdisplayname, first, pageSize, userSession.getUserGuid(), txtmobile,
                                        null);
                            }
                        }
                        // This unchecked cast relies on bindGrid returning FrameMyAddressBook
                        // rows, or on entity still being the empty ArrayList.
                        List<FrameMyAddressBook> list2 = (List<FrameMyAddressBook>) entity;
                        for (FrameMyAddressBook frameMyAddressBook : list2) {
                        	// Each entry's object GUID is treated as a user GUID. Missing users or
                        	// extended info only skip the matching fields, so the row still shows
                        	// its name and department label.
                        	FrameUserExtendInfo frameUserExtendInfo = userService.getUserExtendInfoByUserGuid(frameMyAddressBook.getObjectGuid());
                            FrameUser frameUser = userService.getUserByUserField("userguid",
                                    frameMyAddressBook.getObjectGuid());
                            frameMyAddressBook.put("userguid", frameMyAddressBook.getObjectGuid());
                            frameMyAddressBook.put("displayname", frameMyAddressBook.getObjectName());
                            frameMyAddressBook.put("ouname", getOuName(frameMyAddressBook.getObjectGuid(),
                                    frameMyAddressBook.getObjectType()));
                            // title is set only when the user has a non-blank title; that title is
                            // looked up as a job, and an unknown job gives an empty string.
                            if (frameUser != null) {
                                // 职务
                                if (StringUtil.isNotBlank(frameUser.getTitle())) {
                                    FrameJob job = jobService.getDetail(frameUser.getTitle());
                                    if (job != null) {
                                        frameMyAddressBook.put("title", job.getJobName());
                                    }
                                    else {
                                        frameMyAddressBook.put("title", "");
                                    }
                                }
                                frameMyAddressBook.put("usermobile", getUserMobile(
                                        frameMyAddressBook.getObjectGuid(), frameUser.getMobile()));
                                // 办公电话
                                frameMyAddressBook.put("telephoneoffice", frameUser.getTelephoneOffice());
                                // 性别
                                frameMyAddressBook.put("sex", frameUser.getSex());
                            }
                            // Short number and photo flag are set only when extended info exists.
                            // Otherwise piccontent is never put, rather than put as null.
                            if(frameUserExtendInfo != null) {
                            	// 短号码
                            	frameMyAddressBook.put("shortmobile", frameUserExtendInfo.getShortMobile());
                            	// 判断有无虚拟照片
                            	if (!hasPicture(frameMyAddressBook.getObjectGuid())) {
                            		frameMyAddressBook.put("piccontent", null);
                            	}
                            	else {
                            		frameMyAddressBook.put("piccontent", "1");
                            	}
                            }
                            
                            // Same null fallback to "1" as the user rows above.
                            frameMyAddressBook.put("showex",
                                    configService.getFrameConfigValue("IsShowExun") == null ? "1"
                                            : configService.getFrameConfigValue("IsShowExun"));
                        }
                        entity = list2;
                    }
                    // Either branch leaves entity as a list of map-like rows; the cast only widens
                    // the element type for the grid.
                    return (List<Object>) entity;
                }

            };
        }
        return model;
    }

    /**
     * 获取B/S架构中过滤条件的 组织名称,公共地址组接收人授权和特定人员授权根据用户guid返回用户所在的组织名称
     * 
     * @param ObjGuid
     *            组织Guid或者人员Guid
     * @param ObjectType
     *            人员user/职位job/其余按部门处理
     * @return 组织名称
     */
    public String getOuName(String ObjGuid, String ObjectType) {
        // Returns "[unit name]" when the owning unit can be found. Otherwise it returns a red HTML
        // message saying whether the user, job or department was deleted. Type comparison ignores
        // case, and any type other than user or job is looked up as a unit GUID.
        if ("user".equalsIgnoreCase(ObjectType)) {// 人员
            FrameUser user = userService.getUserByUserField("userGuid", ObjGuid);
            if (user != null) {
                String OuGuid = user.getOuGuid();
                // A user record with a blank unit GUID is reported the same way as a missing user.
                if (StringUtil.isBlank(OuGuid)) {
                    return "<font color='red'>此用户已被删除</font>";
                }
                else {
                    FrameOu ou = ouService.getOuByOuGuid(OuGuid);
                    if (ou != null) {
                        return "[" + ou.getOuname() + "]";
                    }
                    else {
                        return "<font color='red'>此部门已被删除</font>";
                    }
                }
            }
            else {
                return "<font color='red'>此用户已被删除</font>";
            }
        }
        else if ("job".equalsIgnoreCase(ObjectType)) {// 职位
            // Job GUIDs may carry a "(J)" marker, which is removed before the lookup. For example
            // "abc(J)" is looked up as "abc".
            FrameJob job = jobService.getDetail(ObjGuid.replace("(J)", ""));
            String OuGuid = null;
            if (job != null) {
                OuGuid = job.getOuGuid();
            }
            // A missing job and a job without a unit both give the deleted-job message.
            if (StringUtil.isBlank(OuGuid)) {
                return "<font color='red'>此职位已被删除</font>";
            }
            else {
                FrameOu ou = ouService.getOuByOuGuid(OuGuid);
                if (ou != null) {
                    return "[" + ou.getOuname() + "]";
                }
                else {
                    return "<font color='red'>此部门已被删除</font>";
                }
            }
        }
        else {
            // The default branch needs a non-null ObjGuid only as far as getOuByOuGuid does.
            FrameOu dou = ouService.getOuByOuGuid(ObjGuid);
            if (dou == null) {
                return "<font color='red'>此部门已被删除</font>";
            } else {
                return "[" + dou.getOuname() + "]";
            }
        }

    }
    
    /**
     * Builds the label from the view row's unit name and the parent unit name returned by
     * getParentOuName(parentGuid, true). For example, parent "Finance" and unit "Audit" give
     * "[Finance-Audit]", and a blank parent gives "[Audit]". A blank unit name gives "" with no
     * parent lookup.
     */
    public String getOuName(ViewFrameUser user) {
        String OuName = user.getOuname();
        if (StringUtil.isNotBlank(OuName)) {
            String parentname = ouService.getParentOuName(user.getParentOuguid(), true);
            if(StringUtils.isNotBlank(parentname)) {
            	OuName = "[" + parentname + "-" + OuName + "]";
            }else {            	
            	OuName = "[" + OuName + "]";
            }
        }
        else {
            OuName = "";
        }
        return OuName;
    }

    /**
     * 获取用户手机号码，不公开时返回***********，号码为空时返回空串
     * 
     * @param userGuid
     *            用户guid
     * @param mobile
     *            手机号码
     * @return 显示的手机号码
     */
    public String getUserMobile(String userGuid, String mobile) {
        String returnValue = "";
        // A blank mobile returns "" with no config lookup, so empty numbers are never masked.
        if (StringUtil.isNotBlank(mobile)) {
            FrameUserConfig userConfig = userConfigService.getConfigValueDetail(userGuid, "PublicShowMobile");
            // With no per-user PublicShowMobile setting, the frame property decides: "1" hides the
            // number, anything else shows it. An explicit user setting always wins, and only the
            // value "1" shows the number.
            if (userConfig == null) {                
                if ("1".equals(ConfigUtil.getFrameConfigPropertiesPrior("usermanage_user_mobile_defaultprivate"))) {
                    returnValue = "***********";
                }
                else {
                    returnValue = mobile;
                }
            }
            else if ("1".equals(userConfig.getConfigValue())) {
                returnValue = mobile;
            }
            else {
                returnValue = "***********";
            }
        }
        return returnValue;
    }

    /**
     * 删除数据
     *
     */
    public void delete(String ids) {
        // The group GUID is resolved the same way fetchData chose its group, so a delete works on
        // the group that was listed.
        String deleteGroupguid;
        // Any grouptype other than "2", including "1" or none, falls back to the personal groups.
        if (StringUtil.isNotBlank(getRequestParameter("groupguid"))) {
            deleteGroupguid = getRequestParameter("groupguid");
        }
        else {
            List<FrameMyAddressGroup> list = null;
            if ("2".equals(getRequestParameter("grouptype"))) {
                list = frameMyAddressGroupService.select_AllPublic(userSession.getBaseOUGuid());// 公共目录
            }
            else {
                list = frameMyAddressGroupService.select_AllPrivate(userSession.getUserGuid());// 个人目录
            }
            // With no group available, nothing is deleted and no message is sent.
            if (list.isEmpty()) {
                return;
            }
            deleteGroupguid = list.get(0).getGroupGuid();
        }

        if (StringUtil.isNotBlank(ids)) {
            // ids is a comma-separated list of object GUIDs; each one is deleted from the single
            // resolved group. The success message is sent once, after the loop.
            String[] select = ids.split(",");
            for (String objectGuid : select) {
                frameMyAddressBookService.deleteAddressBook(objectGuid, deleteGroupguid);
            }
            addCallbackParam("msg", "删除成功！");
        }
    }

    /**
     * 验证人员是否已删除
     * 
     * @param userguid
     *            用户guid
     */
    public void getUser(String userguid) {
        FrameUser user = userService.getUserByUserField("UserGuid", userguid);
        // Only the deleted case is reported; for an existing user the page gets no hasdel
        // parameter at all.
        if (user == null) {
            addCallbackParam("hasdel", 1);
        }
    }

    /**
     * 判断有无照片
     * 
     * @param userguid
     *            用户guid
     * @return boolean
     */
    public Boolean hasPicture(String userguid)
    {
    	// The two branches read the photo through different service calls depending on whether SOA
    	// is enabled; both end with the same non-empty test.
    	byte[] photo = null;
    	//判断是否开启了中间库，开启则从中间库获取数据，不开启从当前库获取数据
        if (SOAService.isEnableSOA())
        {
        	// This call is the same one fetchData uses for short numbers, so it must return the
        	// picture bytes for the flag to be set.
        	FrameUserExtendInfo userInfo = userService.getUserExtendInfoByUserGuid(userguid);
            if (userInfo != null) {
                photo = userInfo.getPicContent();
            }
        }
        else
        {
        	// getUserExtendInfoWithPicContent is the call that loads the picture content when SOA
        	// is disabled.
        	FrameUserExtendInfo userInfo = userService.getUserExtendInfoWithPicContent(userguid);
    		if (userInfo != null && userInfo.getPicContent() != null) {
                photo = userInfo.getPicContent();
            }
        }

        // A zero-length array counts as no photo, the same as null.
        if (photo != null && photo.length != 0)
            return true;
        else
            return false;

    }

    /**
     * Always returns null.
     */
    public String getState() {
        return null;
    }

    public String getSearchdisplayname() {
        return searchdisplayname;
    }

    public void setSearchdisplayname(String searchdisplayname) {
        this.searchdisplayname = searchdisplayname;
    }

    public String getTxtmobile() {
        return txtmobile;
    }

    public void setTxtmobile(String txtmobile) {
        this.txtmobile = txtmobile;
    }

    public String getTxtLink() {
        return txtLink;
    }

    public void setTxtLink(String txtLink) {
        this.txtLink = txtLink;
    }

    public String getUserGuidsession() {
        return userGuidsession;
    }

    public void setUserGuidsession(String userGuidsession) {
        this.userGuidsession = userGuidsession;
    }

    public String getOuguid() {
        return ouguid;
    }

    public void setOuguid(String ouguid) {
        this.ouguid = ouguid;
    }

    /**
     * Getters and setters expose the search filters and display flags to the page; the grid reads
     * searchdisplayname and txtmobile at the time fetchData runs.
     */
    public boolean getShowDept() {
        return showDept;
    }

    public void setShowDept(boolean showDept) {
        this.showDept = showDept;
    }

    public boolean getShowShortDept() {
        return showShortDept;
    }

    public void setShowShortDept(boolean showShortDept) {
        this.showShortDept = showShortDept;
    }
}
