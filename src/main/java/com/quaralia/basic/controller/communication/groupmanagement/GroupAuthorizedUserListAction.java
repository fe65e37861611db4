/*
 * Request-scoped controller behind the address-book maintenance page for one application, whose
 * guid arrives as the "guid" request parameter. authorize turns away non-admin users who are not
 * granted that application. getTreeData serves a lazy tree of the application's groups.
 * getDataGridData lists entries filtered by the selected group, name and phone, keeps only those
 * whose group lies in the application's group hierarchy, adds organisation name and office phone,
 * and pages the result in memory. The bean properties leftTreeCode, txtName and tel carry the
 * page's filter state into the grid fetch, while saveOrderNum and delete act on entry row guids
 * sent back by the page.
 */
package com.quaralia.basic.controller.communication.groupmanagement;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.controller.communication.addressbook.AddressGroupTreeHandler9;
import com.quaralia.basic.faces.tree.LazyTreeModal9;
import com.quaralia.basic.soa.SOAService;
import com.quaralia.core.dto.base.TreeNode;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.TreeModel;
import com.quaralia.core.utils.memory.MemoryUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.am.AmLogCode;
import com.quaralia.frame.service.organ.addressbook.api.IFrameMyAddressBookServiceInternal;
import com.quaralia.frame.service.organ.addressbook.api.IFrameMyAddressGroupServiceInternal;
import com.quaralia.frame.service.organ.addressbook.entity.FrameMyAddressBook;
import com.quaralia.frame.service.organ.addressbook.entity.FrameMyAddressGroup;
import com.quaralia.frame.service.organ.app.api.IAppInfoManageService;
import com.quaralia.frame.service.organ.job.api.IJobService;
import com.quaralia.frame.service.organ.job.entity.FrameJob;
import com.quaralia.frame.service.organ.ou.api.IOuService;
import com.quaralia.frame.service.organ.ou.entity.FrameOu;
import com.quaralia.frame.service.organ.user.api.IUserService;
import com.quaralia.frame.service.organ.user.entity.FrameUser;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>
 * 地址本维护页面
 * </p>
 */
@RestController("groupauthorizeduserlistaction")
@Scope("request")
public class GroupAuthorizedUserListAction extends BaseController
{

    /**
     * 左侧树型数据model
     */
    private TreeModel treeModel;

    /**
     * 树型节点code
     */
    private String leftTreeCode;

    /**
     * 右边数据model
     */
    private DataGridModel<FrameMyAddressBook> model;

    /**
     * 地址本维护接口
     */
    @Autowired
    private IFrameMyAddressBookServiceInternal frameMyAddressBookService;
    
    /**
     * 维护组别接口
     */
    @Autowired
    private IFrameMyAddressGroupServiceInternal frameMyAddressGroupService;

    /**
     * 用户服务接口
     */
    @Autowired
    private IUserService userService;

    /**
     * 岗位服务接口
     */
    @Autowired
    private IJobService jobService;

    /**
     * 机构服务接口
     */
    @Autowired
    private IOuService ouService;
    
    /**
     * 应用程序信息操作接口
     */
    @Autowired
    private IAppInfoManageService appInfoManageService;

    /**
     * 姓名查询
     */
    public String txtName;

    /**
     * 用户Guid
     */
    private String userGuid;

    /**
     * 是否开启同步用户
     */
    private Boolean enableSOA = false;

    /**
     * 电话查询
     */
    private String tel;
    /**
     * 应用guid
     */
    public String appGuid;

    /**
     * 页面初始化
     */
    @Override
    public void pageLoad() {
        // appGuid scopes the tree handler and the group lookup in getGroupGuidList.
        appGuid = getRequestParameter("guid");
        // Sync counts as enabled only when SOA is on and address sync is also on; the flag reaches
        // the client as a string.
        enableSOA = SOAService.isEnableSOA() && SOAService.getIsSoaSyncAddress();
        addCallbackParam("enableSOA", enableSOA.toString());
    }

    /**
     * 权限认证
     */
    @Override
    public String authorize(String cmd) {
        /* 权限验证 */
        String result = super.authorize(cmd);
        // The extra check runs only when the base check passed (a blank result means allowed) and
        // the user is not an admin, so admins skip the per-application test.
        if (StringUtil.isBlank(result) && !userSession.isAdmin()) {
            String appguid = getRequestParameter("guid");
            // With no guid parameter, no per-application restriction is applied.
            if (StringUtil.isNotBlank(appguid)) {
               
                // 当前用户有权限的应用
                List<String> apps = appInfoManageService.listAppByUserGuid(userSession.getUserGuid());
                // A non-blank result is the denial message returned to the caller.
                if (!apps.contains(appguid)) {
                    result = "抱歉，您无权限访问此功能";
                }
            }
        }
        return result;
    }

    /**
     * 获取树型数据
     * 
     * @return
     */
    public TreeModel getTreeData() {
        if (treeModel == null) {
            // The anonymous model builds a fresh handler and lazy model on every fetch, so each
            // node expansion is loaded for the current appGuid.
            treeModel = new TreeModel() {
                @Override
                public List<TreeNode> fetch(TreeNode parentNode) {
                    AddressGroupTreeHandler9 handler = new AddressGroupTreeHandler9(null, appGuid);
                    LazyTreeModal9 treeModal = new LazyTreeModal9(handler);
                    treeModal.setRootName("组");
                    return treeModal.fetch(parentNode);
                }
            };
        }
        return treeModel;
    }

    /**
     * 获取右侧地址本列表数据，只保留属于当前应用下组的记录
     * 
     * @return
     */
    public DataGridModel<FrameMyAddressBook> getDataGridData() {
        if (model == null) {
            model = new DataGridModel<FrameMyAddressBook>() {
                @Override
                public List<FrameMyAddressBook> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // The root node code means no group is selected, so it becomes null and
                    // bindGrid is called without a group filter.
                    if ("f9root".equals(leftTreeCode))
                        leftTreeCode = null;
                    List<FrameMyAddressBook> resultList = new ArrayList<FrameMyAddressBook>();
                    // The application's whole group hierarchy is gathered once per fetch, starting
                    // from the top-level groups (parent null).
                    List<String> groupGuidList = getGroupGuidList(null);
                    List<FrameMyAddressBook> bookList = frameMyAddressBookService.bindGrid(leftTreeCode, txtName, 0,
                            -1, "", tel,userSession.getBaseOUGuid());
                    for (FrameMyAddressBook book: bookList) {
                        // If the application has no groups, the result stays empty and nothing is
                        // shown, even when bindGrid returns rows.
                        if(groupGuidList != null && groupGuidList.size() > 0){
                            if(groupGuidList.contains(book.getGroupGuid())){
                                String ouName = getOuName(book.getObjectGuid(), book.getObjectType());
                                String telphone = getTelephone(book.getObjectGuid(), book.getObjectType());
                                // The extra values are put on the entity under additional keys
                                // that supply the grid's organisation and phone columns.
                                book.put("ouName", ouName);
                                book.put("telphone", telphone);
                                resultList.add(book);
                            }
                        }
                    }
                    // The row count is the filtered total before paging; for example, 45 matches
                    // with first 40 and pageSize 20 give a count of 45 and a last page of 5 rows.
                    setRowCount(resultList.size());
                    resultList = MemoryUtil.memoryPage(resultList, first, pageSize);
                    return resultList;
                }                
            };
        }
        return model;
    }
    
    /**
     * Collects guids depth-first, placing each group before all of its descendants. For example,
     * group A with children B and C, where B has child D, yields [A, B, D, C].
     */
    public List<String> getGroupGuidList(String parentguid){
        List<String> groupGuidList = new ArrayList<String>();
        List<FrameMyAddressGroup> groupList = frameMyAddressGroupService.listAddressGroupByParentGuid(parentguid, null, null, appGuid);
        for (FrameMyAddressGroup group : groupList) {
            groupGuidList.add(group.getGroupGuid());
            // Recursion stops at groups that have no children.
            groupGuidList.addAll(getGroupGuidList(group.getGroupGuid()));
        }
        return groupGuidList;
    }

    /**
     * 设置 左侧树型节点code值
     * 
     * @param leftTreeCode
     *            树型节点code值
     */
    public void setLeftTreeCode(String leftTreeCode) {
        this.leftTreeCode = leftTreeCode;
    }

    /**
     * 返回 左侧树型节点code值
     * 
     * @return
     */
    public String getLeftTreeCode() {
        return leftTreeCode;
    }

    /**
     * 获取姓名
     * 
     * @return
     */
    public String getTxtName() {
        return txtName;
    }

    /**
     * 设置姓名
     * 
     * @param txtName
     *            设置姓名
     */
    public void setTxtName(String txtName) {
        this.txtName = txtName;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    /**
     * 根据对象Guid和对象类型获取机构名
     * 
     * @param ObjGuid
     *            对象Guid
     * @param ObjectType
     *            对象类型
     * @return
     */
    public String getOuName(String ObjGuid, String ObjectType) {

        // Type matching is case-insensitive, and any type other than user or job is treated as an
        // organisation guid.
        if (StringUtil.toLowerCase(ObjectType).equals("user")) {
            FrameUser user = userService.getUserByUserField("userGuid", ObjGuid);
            String OuGuid;
            if (user != null) {
                OuGuid = user.getOuGuid();
            }
            else {
                // A missing object returns red HTML text instead of a name, so the grid shows a
                // warning in the column.
                return "<font color='red'>" + l("此用户已被删除") + "</font>";
            }
            // A user with no organisation guid is reported the same way as a deleted user.
            if (OuGuid == null || OuGuid.equals("")) {
                return "<font color='red'>" + l("此用户已被删除") + "</font>";
            }
            else {
                FrameOu ou = ouService.getOuByOuGuid(OuGuid);
                if (ou != null) {
                    return ou.getOuname();
                }
                else {
                    return "<font color='red'>" + l("此部门已被删除") + "</font>";
                }
            }

        }
        else if (StringUtil.toLowerCase(ObjectType).equals("job")) {
            // Job guids may carry a "(J)" marker, which is stripped before the lookup.
            FrameJob job = jobService.getDetail(ObjGuid.replace("(J)", ""));
            String OuGuid = null;

            if (job != null) {
                OuGuid = job.getOuGuid();
            }
            if (StringUtil.isBlank(OuGuid)) {
                return "<font color='red'>" + l("此职位已被删除") + "</font>";
            }
            else {
                FrameOu ou = ouService.getOuByOuGuid(OuGuid);
                if (ou != null) {
                    return ou.getOuname();
                }
                else {
                    return "<font color='red'>" + l("此部门已被删除") + "</font>";
                }
            }

        }
        else {
            FrameOu dou = ouService.getOuByOuGuid(ObjGuid);
            if (dou == null) {
                return "<font color='red'>" + l("此部门已被删除") + "</font>";
            }
            else {
                return dou.getOuname();
            }

        }

    }

    /**
     * 获取用户电话
     * 
     * @param ObjGuid
     *            用户guid
     * @param ObjectType
     *            类型
     */
    public String getTelephone(String ObjGuid, String ObjectType) {
        // Only user entries have a phone; jobs, organisations and missing users give an empty
        // string.
        if (ObjectType.equalsIgnoreCase("User")) {
            FrameUser user = userService.getUserByUserField("userGuid", ObjGuid);
            if (user != null) {

                return user.getTelephoneOffice();
            }
        }
        return "";
    }

    /**
     * 保存排序序号
     * 
     * @param guids
     *            guid(A;B;C)
     * @param ordernums
     *            排序号
     */
    public void saveOrderNum(String guids, String ordernums) {
        // guids and ordernums are parallel ";"-separated lists; if either is empty there is
        // nothing to save.
        if (guids.equals("") || ordernums.equals("")) {
            addCallbackParam("msg", "没有排序");
        }
        else {
            // A trailing ";" gets a "0" appended, so the last slot reads as order 0.
            if (ordernums.endsWith(";")) {
                ordernums = ordernums + "0";
            }
            String[] indexes = guids.split(";");
            String[] nums = ordernums.split(";");
            int[] orders = new int[indexes.length];
            try {
                for (int i = 0; i < indexes.length; i++) {
                    // Missing or blank numbers default to 0. For example, guids "a;b;c" with
                    // ordernums "5;;" becomes "5;;0", splits into ["5","","0"] and gives orders 5,
                    // 0, 0.
                    String osString = i < nums.length ? nums[i] : "";
                    orders[i] = StringUtil.isBlank(osString) ? 0 : Integer.parseInt(osString);
                }
            }
            catch (NumberFormatException e) {
                addCallbackParam("msg", "没有排序");
                return;
            }
            for (int i = 0; i < indexes.length; i++) {
                // Each row is updated and logged separately, in the order the guids were sent.
                frameMyAddressBookService.update_OrderNumber(indexes[i], orders[i]);
                insertSystemLog("修改", AmLogCode.getInstance().getSubSystemType(),
                        "更新排序， rowguid：" + indexes[i] + " 新排序：" + orders[i]);
            }

            addCallbackParam("msg", l("保存成功"));
        }
    }

    /**
     * 删除地址本
     * 
     * @param ids
     *            地址本guid（A,B,C）
     */
    public void delete(String ids) {
        // Blank input does nothing and sends no message.
        if (StringUtil.isNotBlank(ids)) {
            String[] select = ids.split(",");
            for (String rowGuid : select) {
                frameMyAddressBookService.deleteAddressBookByRowGuid(rowGuid);
            }
            // A single log entry covers the whole comma-separated batch.
            insertSystemLog("删除", AmLogCode.getInstance().getSubSystemType(), "删除地址簿:" + ids, "Frame_MyAddressBook");
            addCallbackParam("msg", l("删除成功"));
        }
    }

    /**
     * 获取用户Guid
     * 
     * @return
     */
    public String getUserGuid() {
        return userGuid;
    }

    /**
     * 设置用户Guid
     * 
     * @param userGuid
     */
    public void setUserGuid(String userGuid) {
        this.userGuid = userGuid;
    }

    /**
     * 是否开启同步
     * 
     * @return enableSoa
     */
    public Boolean getEnableSOA() {
        return enableSOA;
    }

    /**
     * 设置是否开启同步
     * 
     * @param enableSOA
     */
    public void setEnableSOA(Boolean enableSOA) {
        this.enableSOA = enableSOA;
    }

    public String getAppGuid() {
        return appGuid;
    }

    public void setAppGuid(String appGuid) {
        this.appGuid = appGuid;
    }
}
