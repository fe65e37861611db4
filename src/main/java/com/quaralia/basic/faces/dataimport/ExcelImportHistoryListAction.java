/*
 * Backs the paged Excel import history list. A lazily created DataGridModel pulls each page from
 * the excel_import_history table. It filters by the page's search components, sorts by the
 * requested field, and takes the total count with the same conditions. The controller is request
 * scoped, so the model and the bean last only for one request.
 */
package com.quaralia.basic.faces.dataimport;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.faces.dataimport.domain.ExcelImportHistory;
import com.quaralia.basic.faces.dataimport.service.ExcelImportHistoryService;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.frame.service.metadata.mis.util.ListGenerator;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * Excel导入历史列表页面对应的后台Controller
 *         
 */
@RestController("excelimporthistorylistaction")
@Scope("request")
public class ExcelImportHistoryListAction extends BaseController
{
   
    /**
     * Excel导入历史service
     */
    private ExcelImportHistoryService service = new ExcelImportHistoryService();
    /**
     * Excel导入历史实体
     */
    private ExcelImportHistory dataBean;
    /**
     * Excel导入历史分页模型
     */
    private DataGridModel<ExcelImportHistory> model;

    @Override
    public void pageLoad() {
    }

    /**
     * Built on first use and reused for the rest of the request, so any calls in the same request
     * share one model.
     */
    public DataGridModel<ExcelImportHistory> getDataGridData() {
        if (this.model == null) {
            this.model = new DataGridModel<ExcelImportHistory>() {
 

                @Override
                public List<ExcelImportHistory> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // 组装查询sql
                    List<Object> conditionList = new ArrayList<>();
                    // getSearchSql fills conditionList with the bind values for the placeholders
                    // in the returned SQL fragment. The same list is then used for both queries
                    // below, so the page and the count stay in step.
                    String conditionSql = ListGenerator.getSearchSql(getRequestContext().getComponents(),
                            conditionList);
                    // The query with sortField and sortOrder returns the rows from offset first,
                    // at most pageSize of them.
                    List<ExcelImportHistory> list = ExcelImportHistoryListAction.this.service.findList(
                            ListGenerator.generateSql("excel_import_history", conditionSql, sortField, sortOrder),
                            first, pageSize, ExcelImportHistory.class, conditionList.toArray());
                    // 获取所有的数量
                    int count = ExcelImportHistoryListAction.this.service.find(
                            ListGenerator.generateSql("excel_import_history", conditionSql), Integer.class,
                            conditionList.toArray());
                    // The grid uses the row count to work out the number of pages. Without it,
                    // paging would not reflect the full result.
                    this.setRowCount(count);
                    return list;
                }

            };
        }
        return this.model;
    }

    public ExcelImportHistory getDataBean() {
        // Creates an empty entity on demand, so page bindings never read null.
        if (this.dataBean == null) {
            this.dataBean = new ExcelImportHistory();
        }
        return this.dataBean;
    }

    public void setDataBean(ExcelImportHistory dataBean) {
        this.dataBean = dataBean;
    }

}
