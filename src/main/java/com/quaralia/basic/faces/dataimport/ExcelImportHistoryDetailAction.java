/*
 * Backs the Excel import history detail page. Its rights come from the list action. On load it
 * reads the guid from the request, loads that history record, and returns the record's import
 * detail to the page as the "detail" callback parameter.
 */
package com.quaralia.basic.faces.dataimport;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.controller.RightRelation;
import com.quaralia.basic.faces.dataimport.domain.ExcelImportHistory;
import com.quaralia.basic.faces.dataimport.service.ExcelImportHistoryService;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * Excel导入详细页面对应的后台Action
 *         
 */
@RightRelation(ExcelImportHistoryListAction.class)
@RestController("excelimporthistorydetailaction")
@Scope("request")
public class ExcelImportHistoryDetailAction extends BaseController
{
   
    /**
     * Excel导入历史service
     */
    private ExcelImportHistoryService service = new ExcelImportHistoryService();
    /**
     * Excel导入历史实体
     */
    private ExcelImportHistory dataBean = null;

    @Override
    public void pageLoad() {
        // 获取URL中的guid
        String guid = this.getRequestParameter("guid");

        // 根据guid查找该导入历史
        this.dataBean = this.service.find(ExcelImportHistory.class, guid);

        // An unknown or missing guid gives an empty entity, so the page gets the empty entity's
        // import detail instead of a null pointer.
        if (this.dataBean == null) {
            this.dataBean = new ExcelImportHistory();
        }

        // 将导入详细数据传入到前台
        this.addCallbackParam("detail", this.dataBean.getImportdetail());
    }

    public ExcelImportHistory getDataBean() {
        return this.dataBean;
    }

}
