/*
 * Lets a user tick people in a multi-select user tree and adds each one to a single address-book
 * group. pageLoad reads the target group and the book owner from the request. authorize checks the
 * group again and refuses the command when the group belongs to another user. getTreeData builds
 * the tree once per request. save decodes the semicolon-joined selection, skips people already in
 * the group, inserts the rest, and writes one system log naming those added.
 */
package com.quaralia.basic.controller.communication.addressbook;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.controller.RightRelation;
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
 * 通讯录选人
 * 
 */
@RestController("addressuserselectaction")
@Scope("request")
@RightRelation(AddressBookListAction.class)
public class AddressUserSelectAction extends BaseController
{

    /**
     * Built on the first getTreeData call and reused for the rest of the request.
     */
    private LazyTreeModal9 treeModel;
    /**
     * Owner of the address book being edited, taken from the request. The value "public" marks the
     * shared book and decides which SOA switch blocks save.
     */
    private String userGuid;

    @Autowired
    private IFrameMyAddressBookServiceInternal frameMyAddressBookService;

    @Autowired
    private IFrameMyAddressGroupServiceInternal frameMyAddressGroupService;

    /**
     * Group that new entries go into. Both pageLoad and authorize set it from the request.
     */
    private String groupGuid;

    @Override
    public void pageLoad()
    {
        groupGuid = getRequestParameter("groupguid");
        userGuid = getRequestParameter("userGuid");
    }

    @Override
    public String authorize(String cmd)
    {
        // Reads the group straight from the request, so the ownership check does not rely on the
        // field set in pageLoad.
        groupGuid = getRequestParameter("groupguid");
        if (StringUtil.isNotBlank(groupGuid))
        {
            FrameMyAddressGroup group = frameMyAddressGroupService.getAddressGroupByGuid(groupGuid);
            // Groups with no owner or owner "public" pass. A group owned by a different user gets
            // the denial message instead of the base-class result.
            if (group != null && StringUtil.isNotBlank(group.getOwnerUserGuid())
                    && !"public".equals(group.getOwnerUserGuid()))
            {
                if (!userSession.getUserGuid().equals(group.getOwnerUserGuid()))
                {
                    return "抱歉，您只能操作自己的数据!";
                }
            }
        }
        return super.authorize(cmd);
    }

    public LazyTreeModal9 getTreeData()
    {
        if (treeModel == null)
        {
            EpointTreeHandler9 handler = new EpointTreeHandler9(3);
            treeModel = new LazyTreeModal9(handler);
            // Uses the checkmulti tree type, which matches save, since save accepts several guids
            // joined by semicolons.
            treeModel.setTreeType("checkmulti");
            treeModel.setRootName(handler.getUserTreeRootName());
        }
        return treeModel;
    }

    public void save(String selectuserguid, String selectusername)
    {
        // The two SOA checks split on userGuid. The shared book ("public") is blocked by the
        // address-sync switch, and any personal book by the personal-address switch. Either way
        // only a message is returned and nothing is written.
        if (SOAService.isEnableSOA() && SOAService.getIsSoaSyncAddress()
                && "public".equals(userGuid))
        {
            addCallbackParam("msg", "当前系统启用了soa模式，无法进行此操作，请到统一支撑平台中进行处理！");
            return;
        }
        if (SOAService.isEnableSOA() && SOAService.getIsSoaSyncPersonalAddress()
                && !"public".equals(userGuid))
        {
            addCallbackParam("msg", "当前系统启用了soa模式，无法进行此操作，请到统一支撑平台中进行处理！");
            return;
        }
        FrameMyAddressBook addressBook = null;
        boolean isExist = false;
        // Both arguments arrive encoded and decode to parallel semicolon lists. For example, "a;b"
        // and "Ann(HR);Bob" give guids [a, b] and names [Ann(HR), Bob]. Index i in one list must
        // match index i in the other.
        String[] userGuids = EncodeUtil.decode(selectuserguid).split(";"); // 解码
        String[] userNames = EncodeUtil.decode(selectusername).split(";");
        StringBuffer allName = new StringBuffer();
        // i walks every guid, while j counts only the entries actually added. The log therefore
        // reads "  1.Ann  2.Bob" even when skipped guids sit between them.
        for (int i = 0, j = 1; i < userGuids.length; i++)
        {
            if (StringUtil.isNotBlank(userGuids[i]))
            {
                // A person already in the group is skipped without a message, so repeating a save
                // does not create a second entry.
                isExist = frameMyAddressBookService.isExistUser(userGuids[i], groupGuid);
                if (!isExist)
                {
                    // Everything from the first "(" on is cut, so "Ann(HR)" is stored as "Ann".
                    if (userNames[i].contains("("))
                    {
                        userNames[i] = userNames[i].substring(0, userNames[i].indexOf('('));
                    }
                    // Each new entry gets a random row guid, order number 0 and object type
                    // "User".
                    addressBook = new FrameMyAddressBook();
                    addressBook.setRowguid(UUID.randomUUID().toString());
                    addressBook.setGroupGuid(groupGuid);
                    addressBook.setObjectName(userNames[i]);
                    addressBook.setObjectGuid(userGuids[i]);
                    addressBook.setOrderNumber(0);
                    addressBook.setObjectType("User");
                    allName.append("  " + j++ + "." + userNames[i]);
                    frameMyAddressBookService.addddressBook(addressBook);
                }
            }
        }

        // The log is written only when at least one entry was inserted. The success message is
        // sent even when every guid was already present.
        if (StringUtil.isNotBlank(allName.toString()))
        {
            insertSystemLog("增加",
                    OrganLogCode.getInstance().getSubSystemType(),
                    "新增地址簿:" + allName.toString(),
                    "Frame_MyAddressBook");
        }
        addCallbackParam("msg", l("添加成功"));
    }

}
