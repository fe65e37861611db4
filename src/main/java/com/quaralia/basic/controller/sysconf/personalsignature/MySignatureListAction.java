/*
 * Backs the list page of the current user's signatures. A grid model, created lazily, loads the
 * user's signatures. saveSignature and deleteSignature each take a comma-separated string of
 * guids. Both re-query the user's signatures and act only on guids found there, so ids the user
 * does not own are ignored. Updated values come from the rows held by the grid model, while
 * deletions use the freshly queried records.
 */
package com.quaralia.basic.controller.sysconf.personalsignature;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.frame.service.metadata.MetaDataLogCode;
import com.quaralia.frame.service.metadata.personalsignature.api.ISignatureService;
import com.quaralia.frame.service.metadata.personalsignature.entity.FrameSignature;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 个性化签名list页面对应的后台
 */
@RestController("mysignaturelistaction")
@Scope("request")
public class MySignatureListAction extends BaseController
{

    /**
     * Created on the first getDataGridData call and reused for the rest of this request-scoped
     * instance.
     */
    private DataGridModel<FrameSignature> model;

    @Autowired
    private ISignatureService signatureService;

    @Override
    public void pageLoad() {

    }

    public DataGridModel<FrameSignature> getDataGridData() {
        if (model == null) {
            model = new DataGridModel<FrameSignature>() {
                @Override
                public List<FrameSignature> fetchData(int first, int pageSize, String sortField,
                        String sortOrder) {
                    // The paging and sort arguments are ignored, so the whole list is returned and
                    // the row count equals its size.
                    List<FrameSignature> templist = signatureService
                            .select(userSession.getUserGuid());
                    setRowCount(templist.size());
                    return templist;
                }
            };
        }
        return model;
    }

    /**
     * Example: with ids "a,x" where only "a" is the user's, "a" is updated and logged and "x" is
     * skipped. A repeated id such as "a,a" is updated and logged twice.
     */
    public void saveSignature(String ids) {
        String[] idArray = ids.split(",");
        // Saved values come from the grid model's wrapped rows, not from the database query below.
        List<FrameSignature> resultList = getDataGridData().getWrappedData();
        
        List<FrameSignature> allOpinion = signatureService.select(userSession.getUserGuid());// 查询当前用户的所有签名
        List<FrameSignature> selectedEditList = new ArrayList<FrameSignature>();
        List<FrameSignature> selectedList = new ArrayList<FrameSignature>();
        
        for (int i = 0; i < idArray.length; i++) {
            for (int m = 0; m < resultList.size(); m++) {
                if (resultList.get(m).getSysGuid().equals(idArray[i])) {
                    selectedEditList.add(resultList.get(m));
                }
            }
            
            for (int n = 0; n < allOpinion.size(); n++) {
                if (allOpinion.get(n).getSysGuid().equals(idArray[i])) {
                    selectedList.add(allOpinion.get(n));
                }
            }
        }
        // Each row is saved only if its guid also belongs to the current user; the whole row
        // object is passed to the log.
        for (int i = 0; i < selectedEditList.size(); i++) {
            FrameSignature fo = selectedEditList.get(i);
            if (!containsSignature(selectedList, fo.getSysGuid())) {
                continue;
            }
            insertSystemLog("修改", MetaDataLogCode.getInstance().getSubSystemType(), fo);
            // This update call carries subject and order number but no signature content.
            signatureService.update(fo.getSysGuid(), fo.getSubject(), fo.getOrderNumber());
        }
        addCallbackParam("msg", l("保存成功"));
    }
    
    /**
     * Matches each id against the user's own signatures, then deletes and logs every match; a
     * repeated id is processed once per occurrence.
     */
    public void deleteSignature(String ids) {
        String[] idArray = ids.split(",");
        List<FrameSignature> allOpinion = signatureService.select(userSession.getUserGuid());
        List<FrameSignature> selectedList = new ArrayList<FrameSignature>();
        for (int i = 0; i < idArray.length; i++) {
            for (int n = 0; n < allOpinion.size(); n++) {
                if (allOpinion.get(n).getSysGuid().equals(idArray[i])) {
                    selectedList.add(allOpinion.get(n));
                }
            }
        }
        for (int i = 0; i < selectedList.size(); i++) {
            FrameSignature signature = selectedList.get(i);
            // The delete runs before its log entry, so a delete that throws leaves no log entry
            // for that signature.
            signatureService.delete(signature.getSysGuid());
            // 记录日志：删除个性化签名
            insertSystemLog("删除", MetaDataLogCode.getInstance().getSubSystemType(),
                    new StringBuilder("删除个性化签名。签名唯一Guid：").append(signature.getSysGuid()).append("；标题：")
                            .append(signature.getSubject()).toString());
        }
        addCallbackParam("msg", l("删除成功"));
    }

    /**
     * Returns true at the first element whose sysGuid equals the given guid; an empty list gives
     * false.
     */
    private static boolean containsSignature(List<FrameSignature> list, String guid) {
        for (FrameSignature signature : list) {
            if (signature.getSysGuid().equals(guid)) {
                return true;
            }
        }
        return false;
    }
}
