/*
 * Backs an internal contacts list page: a lazily built department tree, a paged user grid filtered
 * by the selected department, a name text and a phone text, and a spreadsheet export of that grid.
 * pageLoad runs first and fixes whether the full or short department name is shown, which
 * getExportModel reads when it builds its columns; it also publishes the mail-link settings. Each
 * fetched grid row is stripped of login credentials and has its mobile and department label
 * rewritten. When the user holds a secondary post in the selected department or one found through
 * the parent lookup, that post's phone, department and title replace the primary ones.
 */
package com.quaralia.basic.controller.communication.addresslist;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.faces.export.ExportModel;
import com.quaralia.basic.faces.export.Exporter;
import com.quaralia.basic.faces.tree.EpointTreeHandler9;
import com.quaralia.basic.faces.tree.LazyTreeModal9;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.TreeModel;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.frame.service.OrganLogCode;
import com.quaralia.frame.service.organ.ou.api.IOuService;
import com.quaralia.frame.service.organ.ou.entity.FrameOu;
import com.quaralia.frame.service.organ.user.api.IUserService;
import com.quaralia.frame.service.organ.user.entity.FrameUserSecondOU;
import com.quaralia.frame.service.organ.user.entity.ViewFrameUser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("innerconlistframeaction")
@Scope("request")
public class InnerConListFrameAction extends BaseController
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
     * 部门
     */
    @Autowired
    private IOuService ouService;

    /**
     * Created once per instance; its fetchData reads ouguid, txtDisplayName and txtLink when it
     * runs, so those must be bound before rows are fetched.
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

    /**
     * Cached on the first getExportModel call, so its column set reflects showShortDept as it
     * stood at that moment.
     */
    private ExportModel exportModel;

    @Override
    public void pageLoad() {
        // 获取session中的属性
        if (userSession != null && userSession.getLoginID() != null) {
            userGuidsession = userSession.getUserGuid();
        }
        // Defaults to "1", so with no logged-in session the short department name is used. With a
        // session the configured value decides, and only the exact string "1" selects the short
        // name; null or anything else selects the full name.
        String isShowDep = "1";
        if (userSession != null && userSession.getLoginID() != null) {
            isShowDep = configService.getFrameConfigValue("NotShowInConList");
        }
        if ("1".equals(isShowDep)) {
            showDept = false;
            showShortDept = true;
        }
        else {
            showDept = true;
            showShortDept = false;
        }

        String SendMailAddress = configService.getFrameConfigValue("SendMailAddress");
        String OpenType = "div";
        // A blank setting publishes neither callback parameter.
        if (StringUtil.isNotBlank(SendMailAddress)) {
            if (SendMailAddress.indexOf(';') != -1) {
                // Limit -1 keeps the trailing empty piece, so "addr;" gives ["addr", ""] and
                // OpenType stays "div". "addr;win" gives OpenType "win", and text after a second
                // semicolon is ignored.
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

    /*
     * 内部通讯录中的导出数据
     */
    public ExportModel getExportModel() {
        if (exportModel == null) {
            // Keys and names pair up by position, seven each; the short-name variant swaps only
            // the second column, from ouname to oushortName.
            String columnKeys = "displayName,ouname,title,telephoneOffice,usermobile,shortMobile,telephoneHome";
            String columnNames = "用户姓名,所在部门,职务,办公电话,手机号码,短号码,家庭电话";
            if (showShortDept) {
                columnKeys = "displayName,oushortName,title,telephoneOffice,usermobile,shortMobile,telephoneHome";
                columnNames = "用户姓名,部门简称,职务,办公电话,手机号码,短号码,家庭电话";
            }
            exportModel = new ExportModel(columnKeys, columnNames);
        }
        return exportModel;
    }

    public void export(ExportModel exportModel) throws IOException {
        // Writes the file to the response before logging, so a write that throws IOException
        // leaves no log entry.
        Exporter.export(getRequestContext().getRes(), exportModel);
        insertSystemLog("导出", OrganLogCode.getInstance().getSubSystemType(), "内部通讯录，导出内部通讯录信息列表");

    }

    /*
     * 获取内部通讯录中的列表数据
     */
    public DataGridModel<ViewFrameUser> getDataGridData() {
        if (model == null) {
            model = new DataGridModel<ViewFrameUser>() {
                @Override
                public List<ViewFrameUser> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // One page of users for the selected department, filtered by the name and
                    // phone texts; first and pageSize come from the grid.
                    PageData<ViewFrameUser> pageData = userService.paginatorUserViewByOuGuid(ouguid, txtDisplayName,
                            null, null, txtLink, null, first, pageSize, null, null, true, false);
                    List<ViewFrameUser> list = pageData.getList();
                    List<ViewFrameUser> removeList = new ArrayList<ViewFrameUser>();
                    // 如果选择的条件得到的新集合不是空的
                    if (!list.isEmpty()) {
                        for (int i = 0; i < list.size(); i++) {
                            ViewFrameUser item = list.get(i);
                            // Computed per row from the viewer's guid and admin flag, before the
                            // credential keys are dropped.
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

                            // The default label is the bracketed primary department, e.g.
                            // "[Finance]", or "" when there is none; a matching secondary post
                            // below replaces it.
                            item.put("ouname", getOuName(item));
                            item.put("usermobile", userMobile);
                            List<FrameUserSecondOU> secondOuList = userService.listFrameUserSecondOU(item
                                    .getUserGuid());
                            // 如果兼任部门是选中的部门或其下级，则显示兼任部门的电话、名称和职务
                            for (FrameUserSecondOU secondOU : secondOuList) {
                                FrameOu frameOu = ouService.getOuByOuGuid(secondOU.getOuGuid());
                                // 如果兼任表中的部门等于选中的部门
                                if (frameOu != null && secondOU.getOuGuid().equals(ouguid)) {
                                    item.setTelephoneOffice(secondOU.getTel());
                                    item.put("ouname", new StringBuilder("[").append(frameOu.getOuname()).append("]")
                                            .toString());
                                    item.put("title", secondOU.getTitle());
                                }
                                else {
                                    // A department with a blank parent guid is not searched for
                                    // ancestors, so it can only match directly.
                                    if (frameOu != null && StringUtil.isNotBlank(frameOu.getParentOuguid())) {
                                        List<FrameOu> pOuList = ouService.listParentOu(frameOu.getOuguid(), true);
                                        // 再去判断兼任部门是否在选中部门的下级里
                                        for (FrameOu ou : pOuList) {
                                            if (ou.getOuguid().equals(ouguid)) {
                                                item.setTelephoneOffice(secondOU.getTel());
                                                item.put("ouname", new StringBuilder("[").append(frameOu.getOuname())
                                                        .append("]").toString());
                                                item.put("title", secondOU.getTitle());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // 删除不在条件中的集合
                    list.removeAll(removeList);
                    setRowCount(pageData.getRowCount() - removeList.size());
                    return list;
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
