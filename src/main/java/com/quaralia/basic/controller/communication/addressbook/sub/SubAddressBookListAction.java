/*
 * Backs the shared ("public") address book list: a lazily loaded group tree, a paged grid of
 * entries, and batch reorder and delete. pageLoad fixes the tree type to "ouadmin" and the owner
 * to "public", and records whether SOA address sync is on. Reorder and delete check that flag and
 * only return a message when it is set. The grid fetch reads the selected node, name filter and
 * phone filter from setter-bound fields. It queries the count and one page scoped to the session's
 * base OU. It then adds department, office phone and group name to each row with per-row lookups.
 */
package com.quaralia.basic.controller.communication.addressbook.sub;

import com.quaralia.basic.controller.communication.addressbook.AddressGroupTreeHandler9;
import com.quaralia.basic.controller.orga.FrameOrganBaseNoIsSubController;
import com.quaralia.basic.faces.tree.LazyTreeModal9;
import com.quaralia.basic.soa.SOAService;
import com.quaralia.core.dto.base.TreeNode;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.TreeModel;
import com.quaralia.core.utils.security.SafeUtil;
import com.quaralia.core.utils.security.validate.Validate;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.OrganLogCode;
import com.quaralia.frame.service.organ.addressbook.api.IFrameMyAddressBookServiceInternal;
import com.quaralia.frame.service.organ.addressbook.api.IFrameMyAddressGroupServiceInternal;
import com.quaralia.frame.service.organ.addressbook.entity.FrameMyAddressBook;
import com.quaralia.frame.service.organ.addressbook.entity.FrameMyAddressGroup;
import com.quaralia.frame.service.organ.job.api.IJobService;
import com.quaralia.frame.service.organ.job.entity.FrameJob;
import com.quaralia.frame.service.organ.ou.api.IOuService;
import com.quaralia.frame.service.organ.ou.entity.FrameOu;
import com.quaralia.frame.service.organ.user.api.IUserService;
import com.quaralia.frame.service.organ.user.entity.FrameUser;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 通讯录列表页面model
 * 
 */
@RestController("subaddressbooklistaction")
@Scope("request")
public class SubAddressBookListAction extends FrameOrganBaseNoIsSubController
{

    /**
     * Anonymous model whose fetch builds a new handler on every call.
     */
    private TreeModel treeModel;

    /**
     * Code of the selected tree node. The root code "f9root" is turned into null before querying.
     */
    private String leftTreeCode;
    private DataGridModel<FrameMyAddressBook> model;

    @Autowired
    private IFrameMyAddressBookServiceInternal frameMyAddressBookService;

    @Autowired
    private IFrameMyAddressGroupServiceInternal frameMyAddressGroupService;
    @Autowired
    private IUserService userService;
    @Autowired
    private IJobService jobService;
    @Autowired
    private IOuService ouService;

    /**
     * Name filter passed to both the count and page queries. It is public and also has a getter
     * and setter.
     */
    public String txtName;

    /**
     * Set to "ouadmin" in pageLoad and handed to the tree handler on each fetch.
     */
    private String type;

    /**
     * Owner filter for the list queries. pageLoad sets it to "public", and setUserGuid can replace
     * it.
     */
    private String userGuid;

    /**
     * Starts false. pageLoad sets it only when SOA is enabled and address sync is on.
     */
    private Boolean enableSOA = false;
    private String tel;

    @Override
    public void pageLoad()
    {
        type = "ouadmin";
        userGuid = "public";
        enableSOA = SOAService.isEnableSOA() && SOAService.getIsSoaSyncAddress();
        // Sent to the page as the string "true" or "false".
        addCallbackParam("enableSOA", enableSOA.toString());
    }

    public TreeModel getTreeData()
    {
        if (treeModel == null)
        {
            treeModel = new TreeModel()
            {

                @Override
                public List<TreeNode> fetch(TreeNode treeNode)
                {
                    // A fresh handler and lazy model are made per fetch, so no tree state carries
                    // over between calls. The node passed in decides which level comes back.
                    AddressGroupTreeHandler9 handler = new AddressGroupTreeHandler9(type, null);
                    LazyTreeModal9 treeModal = new LazyTreeModal9(handler);
                    treeModal.setRootName("地址簿");
                    return treeModal.fetch(treeNode);
                }
            };

        }
        return treeModel;
    }

    public DataGridModel<FrameMyAddressBook> getDataGridData()
    {
        if (model == null)
        {
            model = new DataGridModel<FrameMyAddressBook>()
            {

                @Override
                public List<FrameMyAddressBook> fetchData(int first, int pageSize, String sortField,
                        String sortOrder)
                {
                    // Overwrites the field itself, so after a root fetch getLeftTreeCode returns
                    // null and the root is passed as no group code.
                    if ("f9root".equals(leftTreeCode))
                    {
                        leftTreeCode = null;
                    }

                    // Count and page use the same five filters, so the row count matches the
                    // paging.
                    int count = frameMyAddressBookService.getTotalCount(leftTreeCode,
                            txtName,
                            userGuid,
                            tel,
                            userSession.getBaseOUGuid());

                    this.setRowCount(count);
                    List<FrameMyAddressBook> resultList = frameMyAddressBookService.bindGrid(leftTreeCode,
                            txtName,
                            first,
                            pageSize,
                            userGuid,
                            tel,
                            userSession.getBaseOUGuid());
                    // A null page is returned as is, without the per-row lookups.
                    if (resultList != null)
                    {
                        for (FrameMyAddressBook address : resultList)
                        {
                            String ouName = getOuName(address.getObjectGuid(), address.getObjectType());
                            String telphone = getTelephone(address.getObjectGuid(), address.getObjectType());
                            // The department name goes through SafeUtil's HTML validation; the
                            // phone value is stored unchanged.
                            address.put("ouName", SafeUtil.getValidInput(ouName,
                                    new Validate.ValidateType[] {Validate.ValidateType.HTML }));
                            address.put("telphone", telphone);

                            // One group lookup per row. groupName is left unset when the group no
                            // longer exists.
                            FrameMyAddressGroup group = frameMyAddressGroupService.getAddressGroupByGuid(address.getGroupGuid());
                            if (group != null)
                            {
                                address.put("groupName", group.getGroupName());
                            }
                        }
                    }
                    return resultList;
                }
            };
        }
        return model;
    }

    public void setLeftTreeCode(String leftTreeCode)
    {
        this.leftTreeCode = leftTreeCode;
    }

    public String getLeftTreeCode()
    {
        return leftTreeCode;
    }

    public String getTxtName()
    {
        return txtName;
    }

    public void setTxtName(String txtName)
    {
        this.txtName = txtName;
    }

    public String getTel()
    {
        return tel;
    }

    public void setTel(String tel)
    {
        this.tel = tel;
    }

    /**
     * Matches objectType case-insensitively. A user maps to the user's department, a job to its
     * department, and any other type is read as a department guid itself. Each broken link returns
     * red-font HTML with a localized message, never null. For example, a user found with a blank
     * ouGuid gives the deleted-user marker.
     */
    public String getOuName(String objGuid, String objectType)
    {
        if ("user".equalsIgnoreCase(objectType))
        {
            FrameUser user = userService.getUserByUserField("userGuid", objGuid);
            if (user != null)
            {
                String ouGuid = user.getOuGuid();
                if (ouGuid != null && !"".equals(ouGuid))
                {
                    FrameOu ou = ouService.getOuByOuGuid(ouGuid);
                    if (ou != null)
                    {
                        return ou.getOuname();
                    }
                    else
                    {
                        return "<font color='red'>" + l("此部门已被删除") + "</font>";
                    }
                }
                else
                {
                    return "<font color='red'>" + l("此用户已被删除") + "</font>";
                }
            }
            else
            {
                return "<font color='red'>" + l("此用户已被删除") + "</font>";
            }
        }
        else if ("job".equalsIgnoreCase(objectType))
        {
            // Strips "(J)" from the guid before the job lookup. A missing job or blank ouGuid both
            // end in the deleted-job marker.
            FrameJob job = jobService.getDetail(objGuid.replace("(J)", ""));
            String ouGuid = null;
            if (job != null)
            {
                ouGuid = job.getOuGuid();
            }
            if (!StringUtil.isBlank(ouGuid))
            {
                FrameOu ou = ouService.getOuByOuGuid(ouGuid);
                if (ou != null)
                {
                    return ou.getOuname();
                }
                else
                {
                    return "<font color='red'>" + l("此部门已被删除") + "</font>";
                }
            }
            else
            {
                return "<font color='red'>" + l("此职位已被删除") + "</font>";
            }
        }
        else
        {
            FrameOu dou = ouService.getOuByOuGuid(objGuid);
            if (dou == null)
            {
                return "<font color='red'>" + l("此部门已被删除") + "</font>";
            }
            return dou.getOuname();
        }
    }

    public String getTelephone(String objGuid, String objectType)
    {
        // objectType must not be null, because equalsIgnoreCase is called on it. Only users have
        // an office phone; every other type, and a user that is not found, gives "".
        if (objectType.equalsIgnoreCase("User"))
        {
            FrameUser user = userService.getUserByUserField("userGuid", objGuid);
            if (user != null)
            {
                return user.getTelephoneOffice();
            }
        }
        return "";
    }

    /**
     * guids and ordernums are parallel semicolon lists, e.g. "a;b" with "2;1" sets a to 2 and b to
     * 1.
     */
    public void saveOrderNum(String guids, String ordernums)
    {
        if (enableSOA)
        {
            addCallbackParam("msg", "当前系统启用了soa模式，无法进行此操作，请到统一支撑平台中进行处理！");
            return;
        }
        if (!"".equals(guids) && !"".equals(ordernums))
        {
            String[] indexes = guids.split(";");
            String[] nums = ordernums.split(";");
            // Fewer numbers than guids is rejected. Extra numbers beyond the guid count are
            // ignored.
            if (nums.length < indexes.length)
            {
                addCallbackParam("msg", "没有排序");
                return;
            }
            // Every number is parsed before any update, so one bad value such as "x" aborts with
            // no rows changed.
            int[] orders = new int[indexes.length];
            try
            {
                for (int i = 0; i < indexes.length; i++)
                {
                    orders[i] = Integer.parseInt(nums[i]);
                }
            }
            catch (NumberFormatException e)
            {
                addCallbackParam("msg", "没有排序");
                return;
            }
            // Rows are updated one at a time, then a single log entry covers the whole batch.
            for (int i = 0; i < indexes.length; i++)
            {
                frameMyAddressBookService.update_OrderNumber(indexes[i], orders[i]);
            }
            insertSystemLog("修改",
                    OrganLogCode.getInstance().getSubSystemType(),
                    "批量更新排序号操作",
                    "Frame_MyAddressBook");
            addCallbackParam("msg", l("保存成功"));
        }
        else
        {
            addCallbackParam("msg", "没有排序");
        }

    }

    public void delete(String ids)
    {
        if (enableSOA)
        {
            addCallbackParam("msg", "当前系统启用了soa模式，无法进行此操作，请到统一支撑平台中进行处理！");
            return;
        }
        if (StringUtil.isNotBlank(ids))
        {
            // Row guids here are comma-separated, unlike the semicolons used by saveOrderNum.
            String[] select = ids.split(",");// row_guid
            for (String rowGuid : select)
            {
                frameMyAddressBookService.deleteAddressBookByRowGuid(rowGuid);
            }
            insertSystemLog("删除",
                    OrganLogCode.getInstance().getSubSystemType(),
                    "批量删除地址簿",
                    "Frame_MyAddressBook");
            // Blank ids skip this branch and send no message at all.
            addCallbackParam("msg", l("删除成功"));
        }
    }

    public String getUserGuid()
    {
        return userGuid;
    }

    public void setUserGuid(String userGuid)
    {
        this.userGuid = userGuid;
    }

    public Boolean getEnableSOA()
    {
        return enableSOA;
    }

    public void setEnableSOA(Boolean enableSOA)
    {
        this.enableSOA = enableSOA;
    }

}
