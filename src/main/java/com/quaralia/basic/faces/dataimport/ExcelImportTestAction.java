/*
 * Backs an Excel import test page. getModel builds an ExcelImportModel with an inline handler and
 * the current user's guid and display name. The handler only logs the second cell of each row at
 * error level. It rejects the row whose curRow is 0 during the check step, and saves nothing.
 */
package com.quaralia.basic.faces.dataimport;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.faces.dataimport.excel.ExcelImportHandler;
import com.quaralia.basic.faces.dataimport.excel.ExcelImportModel;
import com.quaralia.basic.faces.dataimport.excel.model.TaskSplit;
import com.quaralia.core.utils.json.JsonUtil;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * Excel导入测试页面对应的后台Controller
 *         
 */
@RestController("excelimporttestaction")
@Scope("request")
public class ExcelImportTestAction extends BaseController {

    /**
     * excel导入对象
     */
    private ExcelImportModel model;

    @Override
    public void pageLoad() {
        
    }
    
    public ExcelImportModel getModel() {
        if (this.model == null) {
            // Created once per request and then reused. The user guid and display name come from
            // userSession.
            this.model = new ExcelImportModel(
                    new ExcelImportHandler() {

                        private static final long serialVersionUID = 9111335721020398984L;

                        @Override
                        public boolean compute(String filename, int sheetCount, String sheetName, int sheetIndex,
                                int curRow, int totalRows, Object[] data, TaskSplit split) {
                            // Each callback reads data[1], so every row array must have at least
                            // two elements. Returning true reports the row as processed.
                            log.error(JsonUtil.objectToJson(data[1]));
                            return true;
                        }

                        @Override
                        public String check(String filename, int sheetCount, String sheetName, int sheetNumber,
                                int curRow, int totalRows, Object[] data, boolean first, boolean last) {
                            log.error(JsonUtil.objectToJson(data[1]));
                            // Only the row numbered 0 fails the check. Its message reads "第0行…",
                            // and null means the row passed.
                            if (curRow == 0) {
                                return "第" + curRow + "行数据有问题，请检查！";
                            }
                            return null;
                        }

                        @Override
                        public String saveRow(String filename, int sheetCount, String sheetName, int sheetNumber,
                                int curRow, int totalRows, Object[] data, boolean first, boolean last) {
                            log.error(JsonUtil.objectToJson(data[1]));
                            // A null result reports nothing for the row, and no data is stored.
                            return null;
                        }

                        // Has no cleanup, whether or not an exception happened.
                        @Override
                        public void finishImport(boolean happenException) {
                            
                        }
                    },
                    userSession.getUserGuid(), userSession.getDisplayName()
            );
        }
        
        return model;
    }
}
