/*
 * Request-scoped controller for adding users to an address-book group. getTreeData lazily builds a
 * multi-check user tree for picking people. save stores each picked user not yet in the group and
 * writes one system log for the batch. getCategoryModal lazily builds a group tree whose rows come
 * from the public or personal group query, chosen by the "grouptype" parameter. The group named by
 * "groupguid" is marked selected.
 */
package com.quaralia.basic.controller.communication.address.inner;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.faces.tree.EpointTreeHandler9;
import com.quaralia.basic.faces.tree.FetchHandler9;
import com.quaralia.basic.faces.tree.LazyTreeModal9;
import com.quaralia.basic.faces.tree.TreeData;
import com.quaralia.core.dto.model.TreeModel;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.OrganLogCode;
import com.quaralia.frame.service.organ.addressbook.api.IFrameMyAddressBookServiceInternal;
import com.quaralia.frame.service.organ.addressbook.api.IFrameMyAddressGroupServiceInternal;
import com.quaralia.frame.service.organ.addressbook.entity.FrameMyAddressBook;
import com.quaralia.frame.service.organ.addressbook.entity.FrameMyAddressGroup;
import com.quaralia.frame.service.organ.user.api.IUserService;
import com.quaralia.frame.service.organ.user.entity.FrameUser;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("frameaddressuserselectaction")
@Scope("request")
public class AddressUserSelectAction extends BaseController {
    private LazyTreeModal9 categoryModal;
    /**
     * An empty value means no group row is marked selected.
     */
    private String categoryguid = "";
    @Autowired
    private IFrameMyAddressGroupServiceInternal frameMyAddressGroupService;
    @Autowired
    private IUserService userService;
    private LazyTreeModal9 treeModel;
    @Autowired
    private IFrameMyAddressBookServiceInternal frameMyAddressBookService;
    private String groupGuid;

    @Override
    public void pageLoad() {
    }

    public TreeModel getTreeData() {
        if (this.treeModel == null) {
            EpointTreeHandler9 handler = new EpointTreeHandler9(3);
            this.treeModel = new LazyTreeModal9(handler);
            this.treeModel.setTreeType("checkmulti");
            this.treeModel.setRootName(handler.getUserTreeRootName());
        }
        return this.treeModel;
    }

    /**
     * The guid and name lists are semicolon-separated and paired by index, so the name list needs
     * an entry at each index where a guid is non-blank. A null argument fails at split.
     */
    public void save(String selectuserguid, String selectusername, String groupguid) {
        this.groupGuid = groupguid;
        boolean isExist = false;
        String[] userGuids = selectuserguid.split(";");
        String[] userNames = selectusername.split(";");
        StringBuffer allName = new StringBuffer();
        int j = 1;
        for (int i = 0; i < userGuids.length; i++) {
            // Blank entries, such as the middle one in "a;;b", are skipped.
            if (StringUtil.isNotBlank(userGuids[i])) {
                isExist = this.frameMyAddressBookService.isExistUser(userGuids[i], this.groupGuid);
                if (!isExist) {
                    // strip the "(...)" suffix from the display name
                    if (userNames[i].contains("(")) {
                        // The value 40 is the character code of '(', so "Ann (HR)" becomes "Ann "
                        // with the trailing space kept.
                        userNames[i] = userNames[i].substring(0, userNames[i].indexOf(40));
                    }
                    FrameMyAddressBook addressBook = new FrameMyAddressBook();
                    addressBook.setGroupGuid(this.groupGuid);
                    addressBook.setObjectName(userNames[i]);
                    addressBook.setObjectGuid(userGuids[i]);
                    // The entry takes the user's order number, or 0 when no user has that guid.
                    FrameUser oUser = this.userService.getUserByUserField("UserGuid", userGuids[i]);
                    if (oUser != null) {
                        addressBook.setOrderNumber(oUser.getOrderNumber());
                    } else {
                        addressBook.setOrderNumber(0);
                    }
                    addressBook.setObjectType("User");
                    // j counts only users actually added, so two new users produce "  1.Ann
                    // 2.Bob".
                    allName.append("  " + (j++) + "." + userNames[i]);
                    this.frameMyAddressBookService.addddressBook(addressBook);
                }
            }
        }
        // The log is written only when at least one user was added.
        if (StringUtil.isNotBlank(allName.toString())) {
            insertSystemLog("增加", OrganLogCode.getInstance().getSubSystemType(), "新增地址簿:" + allName, "Frame_MyAddressBook");
        }
        // The success message is sent even when every user was already in the group.
        addCallbackParam("msg", l("添加成功"));
    }

    public LazyTreeModal9 getCategoryModal() {
        // A non-blank "groupguid" parameter replaces the selection on each call, including after
        // the model is built, because the handler reads the field when rows are converted.
        if (StringUtil.isNotBlank(getRequestParameter("groupguid"))) {
            this.categoryguid = getRequestParameter("groupguid");
        }
        if (this.categoryModal == null) {
            this.categoryModal = new LazyTreeModal9(new FetchHandler9() {
                @Override
                public List<TreeData> changeDBListToTreeDataList(List<?> dataList) {
                    List<TreeData> treeList = new ArrayList<>();
                    if (dataList != null) {
                        for (Object ob : dataList) {
                            FrameMyAddressGroup info = (FrameMyAddressGroup) ob;
                            TreeData treeData = new TreeData();
                            // Rows are matched by exact, case-sensitive group guid.
                            if (StringUtil.isNotBlank(AddressUserSelectAction.this.categoryguid) && info.getGroupGuid().equals(AddressUserSelectAction.this.categoryguid)) {
                                treeData.setSelected(true);
                            }
                            treeData.setObjectcode(info.getGroupGuid());
                            treeData.setTitle(info.getGroupName());
                            treeList.add(treeData);
                        }
                        return treeList;
                    }
                    return treeList;
                }

                @Override
                public int fetchChildCount(int level, TreeData treeData) {
                    // No node reports children, so the tree never asks to expand a group.
                    return 0;
                }

                @Override
                public <T> List<T> fetchData(int first, int pageSize, TreeData parent) {
                    // "2": public groups of the user's OU; "3": the user's own groups
                    List list = null;
                    // Any "grouptype" other than "2" or "3" leaves the list null.
                    if ("2".equals(AddressUserSelectAction.this.getRequestParameter("grouptype"))) {
                        list = AddressUserSelectAction.this.frameMyAddressGroupService.select_AllPublic(AddressUserSelectAction.this.userSession.getBaseOUGuid());
                    } else if ("3".equals(AddressUserSelectAction.this.getRequestParameter("grouptype"))) {
                        list = AddressUserSelectAction.this.frameMyAddressGroupService.select_All("1", AddressUserSelectAction.this.userSession.getUserGuid(), AddressUserSelectAction.this.userSession.getBaseOUGuid());
                    }
                    return list;
                }

                @Override
                public <T> List<T> fetchTotalData(String keyword, boolean showRoot) {
                    // Keyword search returns null whatever the keyword.
                    return null;
                }
            });
        }
        // A fresh unclickable root with an empty guid is set on every call, replacing the previous
        // root.
        TreeData td = new TreeData();
        td.setTitle("所有分组");
        td.setNoClick(true);
        td.setObjectGuid("");
        this.categoryModal.setRootData(td);
        return this.categoryModal;
    }
}
