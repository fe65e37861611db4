/*
 * Request-scoped controller that lets a user pick people from a multi-select tree and adds them to
 * the address-book group named by the "groupguid" request parameter. pageLoad stores the group id,
 * and both other methods depend on it. getTreeData builds the tree once per request and, on the
 * first render, pre-checks the users already in the group. save receives parallel guid and name
 * strings from the page and inserts a FrameMyAddressBook row for each guid not yet in the group,
 * logging each insert.
 */
package com.quaralia.basic.controller.communication.groupmanagement;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.faces.tree.EpointTreeHandler9;
import com.quaralia.basic.faces.tree.LazyTreeModal9;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.am.AmLogCode;
import com.quaralia.frame.service.organ.addressbook.api.IFrameMyAddressBookServiceInternal;
import com.quaralia.frame.service.organ.addressbook.entity.FrameMyAddressBook;
import com.quaralia.frame.service.organ.user.api.IUserServiceInternal;
import com.quaralia.frame.service.organ.user.entity.FrameUser;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 组授权用户增加类
 */
@RestController("authorizeduserselectaction")
@Scope("request")
public class AuthorizedUserSelectAction extends BaseController
{

    /**
     * 树型数据model
     */
    private LazyTreeModal9 treeModel;
    /**
     * 地址本维护接口
     */
    @Autowired
    private IFrameMyAddressBookServiceInternal frameMyAddressBookService;

    /**
     * 用户服务接口
     */
    @Autowired
    private IUserServiceInternal userService;
    /**
     * 组guid
     */
    private String groupGuid;

    @Override
    public void pageLoad() {
        // groupGuid stays null if the parameter is absent; getTreeData reads by it and save writes
        // with it.
        groupGuid= getRequestParameter("groupguid");
    }

    /**
     * 左侧树加载数据
     * 
     * @return
     */
    public LazyTreeModal9 getTreeData() {
        // The model is built lazily and cached in the field, so repeated getter calls within one
        // request reuse it.
        if (treeModel == null) {
            EpointTreeHandler9 handler = new EpointTreeHandler9(3);
            treeModel = new LazyTreeModal9(handler);
            treeModel.setTreeType("checkmulti");
            treeModel.setRootName(handler.getUserTreeRootName());
            // Preselection happens only on the first render; on postbacks the tree keeps whatever
            // the client checked.
            if (!isPostback()) {
                //查询该群下所有用户,并对树被选中内容赋值
                List<FrameMyAddressBook> bookList = frameMyAddressBookService.bindGrid(groupGuid, "", 0, -1, "", "",userSession.getBaseOUGuid());
                List<SelectItem> userList = new ArrayList<SelectItem>();
                for (FrameMyAddressBook item : bookList) {
                    // Each group entry's object guid is looked up as a user guid; entries whose
                    // user no longer exists are left out, so they never appear checked.
                    FrameUser frameUser = userService.getUserByUserField("userGuid", item.getObjectGuid());
                    if(frameUser!=null){
                        SelectItem si = new SelectItem(item.getObjectGuid(), frameUser.getDisplayName());
                        userList.add(si);
                    }                    
                }
                treeModel.setSelectNode(userList);
            }
        }
        return treeModel;
    }

    /**
     * 增加,维护地址本[组中添加一个用户]
     * 
     * @param selectuserguid
     *            选中用户guid（以_gtigepoint_分隔）
     * @param selectusername
     *            选中用户姓名（以_gtigepoint_分隔）
     */
    public void save(String selectuserguid, String selectusername) {
        boolean isExist = false;
        // Both strings are split on the same separator and matched by index, so the i-th name
        // belongs to the i-th guid.
        String[] userGuids = selectuserguid.split("_gtigepoint_");
        String[] userNames = selectusername.split("_gtigepoint_");
        for (int i = 0; i < userGuids.length; i++) {
            // Blank pieces, such as one left by a trailing separator, are skipped.
            if (StringUtil.isNotBlank(userGuids[i])) {
                // 判断是否存在
                isExist = frameMyAddressBookService.isExistUser(userGuids[i], groupGuid);
                if (!isExist) {
                    // Anything from the first "(" onward is cut off, so "Li Wei(Sales)" is stored
                    // as "Li Wei".
                    if (userNames[i].contains("(")) {
                        userNames[i] = userNames[i].substring(0, userNames[i].indexOf("("));
                    }
                    FrameMyAddressBook addressBook = new FrameMyAddressBook();
                    addressBook.setRowguid(UUID.randomUUID().toString());
                    addressBook.setGroupGuid(groupGuid);
                    addressBook.setObjectName(userNames[i]);
                    addressBook.setObjectGuid(userGuids[i]);
                    // New members start at order 0; GroupAuthorizedUserListAction.saveOrderNum can
                    // change it later.
                    addressBook.setOrderNumber(0);
                    addressBook.setObjectType("User");
                    frameMyAddressBookService.addddressBook(addressBook);
                    insertSystemLog("增加", AmLogCode.getInstance().getSubSystemType(), "添加联系人:" + addressBook);
                }
            }
        }
        // The success message is sent even when every selected user already existed and nothing
        // was inserted.
        addCallbackParam("msg", l("添加成功"));
    }

}
