/*
 * Backs the private common-phrase list page. The grid model pages the session user's own opinions
 * through the opinion service, save persists the rows the grid reports as changed, and delete
 * removes the selected ones. isOwnOpinion guards updates and deletes: it loads the opinion by GUID
 * and compares its user GUID with the session user's, so entries of other users are left
 * untouched.
 */
package com.quaralia.basic.controller.sysconf.opinion;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.frame.service.metadata.opinion.api.IOpinionServiceInternal;
import com.quaralia.frame.service.metadata.opinion.entity.FrameOpinion;

import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 私人常用语列表页面对应的后台
 * 
 *
 */
@RestController("myopinionlistaction")
@Scope("request")
public class MyOpinionListAction extends BaseController
{

    /**
     * Created lazily by getDataGridData. save calls the same getter, so within one request the
     * changed rows come from this same model instance.
     */
    private DataGridModel<FrameOpinion> model;

    @Autowired
    private IOpinionServiceInternal opinionService;

    /**
     * 常用语内容
     */
    private String txtOpinionText;
    /**
     * 排序编号
     */
    private int txtOrderNumber;

    @Override
    public void pageLoad() {

    }

    public DataGridModel<FrameOpinion> getDataGridData() {
        if (model == null) {
            model = new DataGridModel<FrameOpinion>() {
                @Override
                public List<FrameOpinion> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // The null argument and the unused sort fields leave filtering and ordering to
                    // the service. The returned row count drives the grid's pager.
                    PageData<FrameOpinion> page = opinionService.paginatorPrivateOpinion(userSession.getUserGuid(),
                            null, first, pageSize);
                    setRowCount(page.getRowCount());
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
        if (StringUtil.isBlank(message)) {
            List<FrameOpinion> opinionlist = getDataGridData().getChangedData();
            for (FrameOpinion opinion : opinionlist) {
                // A blank GUID marks a row added in the grid. It gets a random UUID, order number
                // 0 when none was entered, an empty base OU GUID and the session user as owner.
                if (StringUtil.isBlank(opinion.getOpinionGuid())) {
                    opinion.setOpinionGuid(UUID.randomUUID().toString());
                    opinion.setOrderNumber(opinion.getOrderNumber() == null ? 0
                            : opinion.getOrderNumber().intValue());
                    opinion.setBaseOuGuid("");
                    opinion.setUserGuid(userSession.getUserGuid());
                    // The service returns a message, and a blank result is turned into the success
                    // text. Because message is reassigned on every row, the reply reports the last
                    // row handled.
                    message = opinionService.insertOpinion(opinion);
                    if (StringUtil.isBlank(message)) {
                        message = "添加成功";
                    }
                }
                else if (isOwnOpinion(opinion.getOpinionGuid())) {
                    opinion.setUserGuid(userSession.getUserGuid());
                    message = opinionService.updateOpinion(opinion);
                    if (StringUtil.isBlank(message)) {
                        message = "添加成功";
                    }
                }
            }
        }
        // If no row changed, or every row was skipped, message is still null when it is sent back.
        addCallbackParam("msg", message);
    }

    /**
     * 删除常用语
     * 
     * @param ids
     */
    public void delete(String ids) {
        // Each id in the comma-separated list is checked for ownership first, and ids owned by
        // others are skipped. The reply says 删除成功 either way.
        String[] id = ids.split(",");
        for (int i = 0; i < id.length; i++) {
            if (!isOwnOpinion(id[i])) {
                continue;
            }
            opinionService.deleteOpinion(id[i]);
        }
        addCallbackParam("msg", l("删除成功"));
    }

    private boolean isOwnOpinion(String opinionGuid) {
        FrameOpinion opinion = opinionService.selectOpinionByGuid(opinionGuid);
        return opinion != null && userSession.getUserGuid().equals(opinion.getUserGuid());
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
     * 排序编号
     * 
     * @return
     */
    public int getTxtOrderNumber() {
        return txtOrderNumber;
    }

    public void setTxtOrderNumber(int txtOrderNumber) {
        this.txtOrderNumber = txtOrderNumber;
    }

}
