/*
 * Backs the department public common-phrase page. It follows the same flow as the public list, but
 * every listing, insert and ownership check is scoped to the session user's base OU GUID. The grid
 * counts and pages the department's opinions, filtered by txtOpinionText. save merges and
 * validates the grid's changed rows first, then persists and logs them only when validation left
 * no message. Updates and deletes act only on GUIDs that isOwnOpinion finds in the department's
 * public list. msg is always sent back; success is sent only when nothing failed.
 */
package com.quaralia.basic.controller.sysconf.opinion;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.frame.service.metadata.MetaDataLogCode;
import com.quaralia.frame.service.metadata.opinion.api.IOpinionServiceInternal;
import com.quaralia.frame.service.metadata.opinion.entity.FrameOpinion;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 部门公共常用语列表页面对应的后台
 * 
 *
 */
@RestController("subpublicopinionlistaction")
@Scope("request")
public class SubPublicOpinionListAction extends BaseController
{

    /**
     * Lazily built once per request-scoped controller; fetchData and save both reach it through
     * getDataGridData.
     */
    private DataGridModel<FrameOpinion> model;

    @Autowired
    private IOpinionServiceInternal opinionService;

    /**
     * 常用语实体对象
     */
    private FrameOpinion pubOpinion;
    /**
     * 常用语内容
     */
    private String txtOpinionText;
    /**
     * 排序号
     */
    private double txtOrderNumber;

    @Override
    public void pageLoad() {

    }

    public DataGridModel<FrameOpinion> getDataGridData() {
        if (model == null) {
            model = new DataGridModel<FrameOpinion>() {
                @Override
                public List<FrameOpinion> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // Count and page both filter by the session's base OU GUID and the search
                    // text; the sort arguments are ignored.
                    int count = opinionService.countPubOpiCount(userSession.getBaseOUGuid(), txtOpinionText);
                    setRowCount(count);
                    PageData<FrameOpinion> page = opinionService.paginatorPublicOpinion(
                            userSession.getBaseOUGuid(), txtOpinionText, first, pageSize);
                    return page.getList();
                }
            };
        }
        return model;
    }

    /**
     * 保存修改或新增的常用语
     */
    public void save() {
        String message = null;
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < getDataGridData().getChangedData().size(); i++) {
            FrameOpinion opinion = getDataGridData().getChangedData().get(i);
            if (StringUtil.isNotBlank(opinion.getOpinionGuid())) {
                // An existing row is overlaid onto the stored department opinion with the same
                // GUID, so fields the grid did not send survive, and the merged object takes the
                // grid row's index. A GUID from another department finds no match, and the row is
                // validated exactly as sent.
                List<FrameOpinion> content = opinionService.listPublicOpinion(userSession.getBaseOUGuid());
                for (FrameOpinion item : content) {
                    if (item.getOpinionGuid().equals(opinion.getOpinionGuid())) {
                        for (Map.Entry<String, Object> entry : opinion.entrySet()) {
                            item.set(entry.getKey(), entry.getValue());
                        }
                        getDataGridData().getChangedData().remove(opinion);
                        getDataGridData().getChangedData().add(i, item);
                        opinion = item;
                    }
                }
            }
            // The first hard failure ends validation: blank text, text longer than 50 characters,
            // or a present order number beyond Integer.MAX_VALUE.
            if (StringUtil.isBlank(opinion.getOpinionText())) {
                message = l("意见名称不能为空") + "！";
                break;
            }
            if (opinion.getOpinionText().length() > 50) {
                message = l("意见名称太长，请重新填写") + "！";
                break;
            }
            if (StringUtil.isNotBlank(opinion.getOrderNumber()) && opinion.getOrderNumber() > Integer.MAX_VALUE) {
                message = l("排序号输入过大") + "！";
                break;
            }
            // Quote characters set a message but do not break. The remaining checks still run, and
            // any message left set blocks the persist phase.
            if (opinion.getOpinionText().indexOf('\'') >= 0 || opinion.getOpinionText().indexOf('"') >= 0) {
                message = l("意见名称有非法字符，请重新填写") + "！";
            }
            // Duplicate text within the department counts only when the match has a different
            // GUID, so re-saving an unchanged row passes. The break exits only the inner loop.
            List<FrameOpinion> opinionList = opinionService.listPublicOpinion(userSession.getBaseOUGuid());
            if (opinionList != null && opinionList.isEmpty() == false) {
                for (FrameOpinion frameOpinion : opinionList) {
                    if (frameOpinion.getOpinionText().equals(opinion.getOpinionText().trim())) {
                        if (!frameOpinion.getOpinionGuid().equals(opinion.getOpinionGuid())) {
                            message = l("意见名称有重复") + "！";
                            break;
                        }
                    }
                }
            }
            // names holds the texts already checked in this save, so two rows in one batch with
            // the same text are rejected.
            if (names.contains(opinion.getOpinionText())) {
                message = l("意见名称有重复") + "！";
                break;
            }
            names.add(opinion.getOpinionText());

        }

        if (StringUtil.isBlank(message)) {
            List<FrameOpinion> opinionlist = getDataGridData().getChangedData();
            for (FrameOpinion opinion : opinionlist) {
                // New rows get a random UUID, order number 0 when empty, an empty user GUID and
                // the session's base OU GUID, which ties them to the department.
                if (StringUtil.isBlank(opinion.getOpinionGuid())) {
                    opinion.setOpinionGuid(UUID.randomUUID().toString());
                    opinion.setOrderNumber(opinion.getOrderNumber() == null ? 0
                            : opinion.getOrderNumber().intValue());
                    opinion.setUserGuid("");
                    opinion.setBaseOuGuid(userSession.getBaseOUGuid());
                    opinionService.insertOpinion(opinion);
                    this.insertSystemLog("增加", MetaDataLogCode.getInstance().getSubSystemType(), "部门管理，部门公共意见，新增部门公共意见："
                            + opinion);
                }
                else if (isOwnOpinion(opinion.getOpinionGuid())) {
                    opinionService.updateOpinion(opinion);
                    this.insertSystemLog("修改", MetaDataLogCode.getInstance().getSubSystemType(), "部门管理，部门公共意见，修改部门公共意见操作："
                    + opinion);
                }
            }
        }
        if (StringUtil.isBlank(message)) {
            message = l("保存修改成功");
            addCallbackParam("success", "success");
        }
        addCallbackParam("msg", message);
    }

    /**
     * 删除常用语
     * 
     * @param ids
     */
    public void delete(String ids) {
        String[] id = ids.split(",");
        for (int i = 0; i < id.length; i++) {
            // Ids not found in the department's list are skipped, yet the reply still reports
            // 删除成功.
            if (!isOwnOpinion(id[i])) {
                continue;
            }
            opinionService.deleteOpinion(id[i]);
            this.insertSystemLog("删除", MetaDataLogCode.getInstance().getSubSystemType(), "部门管理，部门公共意见，删除部门公共意见操作："
            + id[i]);
        }
        addCallbackParam("msg", l("删除成功"));
        addCallbackParam("success", "success");
    }

    /**
     * An opinion counts as the department's when its GUID appears in the department's public list,
     * found by a linear scan; a null list or no match gives false. Each call reloads the list, so
     * deleting n ids loads it n times.
     */
    private boolean isOwnOpinion(String opinionGuid) {
        List<FrameOpinion> list = opinionService.listPublicOpinion(userSession.getBaseOUGuid());
        if (list != null) {
            for (FrameOpinion item : list) {
                if (item.getOpinionGuid().equals(opinionGuid)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 常用语内容
     * 
     * @return
     */
    public String getTxtOpinionText() {
        return txtOpinionText;
    }

    public void setTxtOpinionText(String txtOpinionText) {
        this.txtOpinionText = txtOpinionText;
    }

    /**
     * 排序号
     * 
     * @return
     */
    public double getTxtOrderNumber() {
        return txtOrderNumber;
    }

    public void setTxtOrderNumber(double txtOrderNumber) {
        this.txtOrderNumber = txtOrderNumber;
    }

    /**
     * 常用语实体对象
     * 
     * @return
     */
    public FrameOpinion getPubOpinion() {
        return pubOpinion;
    }

    public void setPubOpinion(FrameOpinion pubOpinion) {
        this.pubOpinion = pubOpinion;
    }

}
