/*
 * Serves the "my commissions" list page. A lazily built grid model fetches commission records,
 * pages them and adds display strings to each row, and deleteCommission removes the selected
 * records. Both paths get the administrator role name from commissionAdminGroup and ask the role
 * service whether the session user holds it. Holders see and delete any record; others act only on
 * records whose lead user is themselves. The grid passes fetchData a first row and a page size,
 * and the sort arguments are ignored.
 */
package com.quaralia.basic.controller.sysconf.commission;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.message.commission.api.ICommisssionSetServiceInternal;
import com.quaralia.frame.service.message.commission.entity.FrameCommissionSet;
import com.quaralia.frame.service.organ.role.api.IRoleService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 
 * 功能描述：我的委托列表
 */
@RestController("mycommissionlistaction")
@Scope("request")
public class MyCommissionListAction extends BaseController
{

    /**
     * Built on the first call to getDataGridData. The controller is request-scoped, so this cached
     * model lives for one request only.
     */
    private DataGridModel<FrameCommissionSet> model = null;

    /**
     * 委托服务接口
     */
    @Autowired
    private ICommisssionSetServiceInternal commisssionSetService;

    @Autowired
    private IRoleService roleService;

    public MyCommissionListAction() {

    }

    /**
     * Nothing is prepared here; grid rows are produced on demand by the model's fetchData.
     */
    @Override
    public void pageLoad() {

    }

    /**
     * 查询列表
     * 
     * @return
     */

    public DataGridModel<FrameCommissionSet> getDataGridData() {
        if (model == null) {
            model = new DataGridModel<FrameCommissionSet>() {
                @Override
                public List<FrameCommissionSet> fetchData(int first, int pageSize, String sortField,
                        String sortOrder) {
                    String group = commissionAdminGroup();
                    List<FrameCommissionSet> dv = new ArrayList<FrameCommissionSet>();
                    // commissionAdminGroup never returns a blank name, so this branch is taken
                    // unless the request parameter type is "own". That value forces the personal
                    // view even for administrators.
                    if (StringUtil.isNotBlank(group)
                            && !"own".equals(MyCommissionListAction.this.getRequestParameter("type"))) {
                        // Administrators get paging and the total count from the service. Everyone
                        // else falls back to the same in-memory paging as the personal view.
                        if (roleService.isExistUserRoleName(userSession.getUserGuid(), group)) {
                            dv = commisssionSetService.selectCommisson(first, pageSize);
                            setRowCount(commisssionSetService.selectCommissonCount());
                        }
                        else {
                            dv = commisssionSetService.selectCommissionByLeadUserGuid(userSession.getUserGuid());
                            setRowCount(dv.size());
                            // The user's full list is paged here and the bounds are clamped to its
                            // size. With 25 records, first 20 and page size 10 give rows 20 to 24,
                            // and first 30 gives an empty page rather than an exception. Copying
                            // the sublist detaches the page from the full list.
                            dv = new ArrayList<FrameCommissionSet>(
                                    dv.subList(Math.min(first, dv.size()), Math.min(first + pageSize, dv.size())));
                        }
                    }
                    else {
                        dv = commisssionSetService.selectCommissionByLeadUserGuid(userSession.getUserGuid());
                        setRowCount(dv.size());
                        dv = new ArrayList<FrameCommissionSet>(
                                dv.subList(Math.min(first, dv.size()), Math.min(first + pageSize, dv.size())));
                    }

                    for (FrameCommissionSet commissionSet : dv) {
                        // Extra keys go onto the entity itself for the grid columns: a type label,
                        // and both dates formatted to the second or 无 when missing.
                        commissionSet.put("authorization", getType(commissionSet));
                        commissionSet.put("fromdate",
                                commissionSet.getCommissionFromDate() == null ? "无"
                                        : EpointDateUtil
                                                .convertDate2String(commissionSet.getCommissionFromDate(),
                                                        "yyyy-MM-dd HH:mm:ss"));
                        commissionSet.put("todate",
                                commissionSet.getCommissionToDate() == null ? "无"
                                        : EpointDateUtil
                                                .convertDate2String(commissionSet.getCommissionToDate(),
                                                        "yyyy-MM-dd HH:mm:ss"));
                        // Each of the three flags renders as a red 是 when it equals 1 and as 否 for
                        // any other value.
                        commissionSet.put("show", commissionSet.getCanShowInWaitHandle() == 1 ? "<font color='red'>是</font>"
                                : "否");
                        commissionSet.put("showindone", commissionSet.getCanShowInWaitHandleDone() == 1 ? "<font color='red'>是</font>"
                                        : "否");
                        commissionSet.put("showperson",
                                commissionSet.getCanUpdateWorkItemUser() == 1 ? "<font color='red'>是</font>" : "否");
                    }

                    return dv;
                }

            };
        }
        return model;
    }

    /**
     * 委托管理员角色名：系统参数 CommissionAdmin，未配置时为 adminGroup
     */
    static String commissionAdminGroup() {
        String group = ConfigUtil.getConfigValue("CommissionAdmin");
        return StringUtil.isBlank(group) ? "adminGroup" : group;
    }

    /**
     * Maps commission type 20 to 时间 and 30 to 事项. Any other type, or a null record, yields an
     * empty label.
     */
    public String getType(FrameCommissionSet commissionSet) {
        if (commissionSet != null) {
            if (commissionSet.getCommissionType() == 20) {
                return "时间";
            }
            else if (commissionSet.getCommissionType() == 30) {
                return "事项";
            }
            else {
                return "";
            }
        }
        else {
            return "";
        }
    }

    /**
     * 删除委托
     * 
     * @param ids
     */
    public void deleteCommission(String ids) {
        // The role check runs once, before the loop, not once per id.
        boolean isAdmin = roleService.isExistUserRoleName(userSession.getUserGuid(), commissionAdminGroup());
        // ids is a comma-separated list of commission GUIDs from the grid selection.
        String[] commissionGuids = ids.split(",");
        for (String commissionGuid : commissionGuids) {
            // 委托管理员以外只能删除自己的委托
            FrameCommissionSet commission = commisssionSetService.getDetail(commissionGuid);
            // Non-administrators skip ids that load no record or whose lead user is someone else.
            // Administrators delete every id whatever the fetched record holds.
            if (!isAdmin && (commission == null || !userSession.getUserGuid().equals(commission.getLeadUserGuid()))) {
                continue;
            }
            commisssionSetService.delete(commissionGuid);
        }
        // The success message is sent even when some ids were skipped.
        addCallbackParam("msg", l("删除成功"));
    }
}
