/*
 * Backs a contacts list page with a lazily built department tree and a paged user grid filtered by
 * the selected department, a name text and a phone text. pageLoad only publishes the mail-link
 * settings to the page. Each fetched row has its login credentials stripped, a viewer-dependent
 * mobile added and its department name bracketed. A secondary post in exactly the selected
 * department replaces the office phone, while the department name and title stay those of the
 * primary post.
 */
package com.quaralia.basic.controller.communication.addresslist;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.faces.tree.EpointTreeHandler9;
import com.quaralia.basic.faces.tree.LazyTreeModal9;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.TreeModel;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.frame.service.organ.user.api.IUserService;
import com.quaralia.frame.service.organ.user.entity.FrameUserSecondOU;
import com.quaralia.frame.service.organ.user.entity.ViewFrameUser;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("innerdependenceframeaction")
@Scope("request")
public class InnerDepenDenceFrameAction extends BaseController
{
    /**
     * Built on the first getTreeData call and reused for the rest of this request-scoped instance.
     */
    private LazyTreeModal9 treeModel;
    /**
     * 用户
     */
    @Autowired
    private IUserService userService;

    /**
     * Created once; its fetchData reads ouguid, txtDisplayName and txtLink when it runs, so they
     * must be bound before the grid loads.
     */
    private DataGridModel<ViewFrameUser> model;
    // 登录session
    private String userGuidsession;
    // 使用姓名搜索
    private String txtDisplayName;
    // 使用手机查询按钮
    private String txtLink;
    // ou标识
    private String ouguid;
    // 是否使用用户所在的部门全称
    private boolean showDept = true;
    // 是否使用用户所在部门的部门简称
    private boolean showShortDept = false;

    @Override
    public void pageLoad() {
        // The setting holds a mail address, optionally followed by ";" and an open type, e.g.
        // "addr;win" publishes SendMailAddress "addr" and OpenType "win".
        String SendMailAddress = configService.getFrameConfigValue("SendMailAddress");
        String OpenType = "div";
        // A blank setting publishes neither parameter, and a value without ";" is sent whole with
        // OpenType "div".
        if (StringUtil.isNotBlank(SendMailAddress)) {
            if (SendMailAddress.indexOf(';') != -1) {
                // Limit -1 keeps a trailing empty piece, so "addr;" yields ["addr", ""];
                // setting[1] exists and OpenType stays "div". Text after a second semicolon is
                // ignored.
                String[] setting = SendMailAddress.split(";", -1);
                SendMailAddress = setting[0];
                if (!setting[1].isEmpty()) {
                    OpenType = setting[1];
                }
            }
            addCallbackParam("SendMailAddress", SendMailAddress);
            addCallbackParam("OpenType", OpenType);
        }
    }

    /*
     * 部门树
     */
    public TreeModel getTreeData() {
        if (treeModel == null) {
            EpointTreeHandler9 handler = new EpointTreeHandler9(3);
            treeModel = new LazyTreeModal9(handler);
            // 从配置中获取树的跟节点名称
            treeModel.setRootName(handler.getOuTreeRootName());
        }
        return treeModel;
    }

    public DataGridModel<ViewFrameUser> getDataGridData() {
        if (model == null) {
            model = new DataGridModel<ViewFrameUser>() {
                @Override
                public List<ViewFrameUser> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // Asks the user service for one page of users in the selected department,
                    // filtered by the name and phone texts; first and pageSize come from the grid.
                    PageData<ViewFrameUser> pageData = userService.paginatorUserViewByOuGuid(ouguid, txtDisplayName,
                            null, null, txtLink, null, first, pageSize, null, null, true, false);
                    List<ViewFrameUser> list = pageData.getList();
                    List<ViewFrameUser> removeList = new ArrayList<ViewFrameUser>();
                    // 如果选择的条件得到的新集合不是空的
                    if (!list.isEmpty()) {
                        for (int i = 0; i < list.size(); i++) {
                            ViewFrameUser item = list.get(i);
                            // Derived from the viewer's guid and admin flag before the credential
                            // keys are removed, so the returned number depends on who is viewing.
                            String userMobile = userService.getUserMobile(item.getUserGuid(), item.getMobile(),
                                    userSession.getUserGuid(), userSession.isAdmin());
                            // 清空用户的登录凭证及密码等信息
                            item.remove("epassguid");
                            item.remove("epasspwd");
                            item.remove("epassrnd");
                            item.remove("epassserial");
                            item.remove("loginid");
                            item.remove("password");
                            item.remove("usbkey");
                            // For example, a primary department "Finance" is shown as "[Finance]",
                            // and a user with no department gets "".
                            item.put("ouname", getOuName(item));
                            item.put("usermobile", userMobile);

                            List<FrameUserSecondOU> secondOuList = userService.listFrameUserSecondOU(item
                                    .getUserGuid());
                            // 如果兼任部门中有选择的部门 则使用兼任部门的办公电话
                            for (FrameUserSecondOU secondOU : secondOuList) {
                                // Only a post whose department equals ouguid exactly counts; posts
                                // in departments below the selected one are not considered. When
                                // several match, the last in the list sets the phone, and with no
                                // match the primary office phone stays.
                                if (secondOU.getOuGuid().equals(ouguid)) {
                                    item.setTelephoneOffice(secondOU.getTel());
                                }
                            }
                        }
                    }
                    // 删除不在条件中的集合
                    list.removeAll(removeList);
                    setRowCount(pageData.getRowCount() - removeList.size());
                    return pageData.getList();
                }
            };
        }
        return model;
    }

    /**
     * 获取用户所在部门名称，用方括号括起，无部门时返回空串
     */
    public String getOuName(ViewFrameUser user) {
        String OuName = user.getOuname();
        if (StringUtil.isNotBlank(OuName)) {
            OuName = new StringBuilder("[").append(OuName).append("]").toString();
        }
        else {
            OuName = "";
        }
        return OuName;
    }

    public String getTxtDisplayName() {
        return txtDisplayName;
    }

    public void setTxtDisplayName(String txtDisplayName) {
        this.txtDisplayName = txtDisplayName;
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
