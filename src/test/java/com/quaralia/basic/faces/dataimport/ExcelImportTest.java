/*
 * Exercises Excel import in three ways, on files built in memory with POI. Through the demo page's
 * web uploader: MD5 status lookup, multipart upload, the asynchronous check with its progress
 * report, the history record and recognising a repeated file. Through the history list and detail
 * actions, with a record inserted directly. And straight through ExcelImportModel with a handler
 * that passes every row and splits the work into tasks of two rows. Imports finish in the
 * background, so awaitHistory polls the history table by MD5 before results are read.
 */
package com.quaralia.basic.faces.dataimport;

import static com.quaralia.core.dto.DtoTestSupport.comp;
import static com.quaralia.core.dto.DtoTestSupport.control;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.controller.orga.OrgaWebTest;
import com.quaralia.basic.faces.dataimport.domain.ExcelImportHistory;
import com.quaralia.basic.faces.dataimport.excel.ExcelImportHandler;
import com.quaralia.basic.faces.dataimport.excel.ExcelImportModel;
import com.quaralia.basic.faces.dataimport.excel.StatusService;
import com.quaralia.basic.faces.fileupload.AttachStorage;
import com.quaralia.basic.faces.dataimport.excel.model.TaskSplit;
import com.quaralia.basic.faces.dataimport.service.ExcelImportHistoryService;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dto.DtoTestSupport;
import com.quaralia.core.utils.security.crypto.MDUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * 表格导入：演示页面上传、检查、进度、历史与 MD5 识别重复文件；历史列表与详情；检查通过后分任务保存
 */
class ExcelImportTest extends OrgaWebTest
{
    /** 上传控件的第二次请求：cmd 为控件的 action，子动作在 uploader_action；file 不为 null 时以 multipart 提交 */
    private JSONObject uploader(String subAction, byte[] file, String... params) throws Exception
    {
        // Every call targets the uploader component whose action is getModel, and the sub-action
        // goes in uploader_action.
        MockHttpServletRequestBuilder request = DtoTestSupport.request("excelimporttestaction", "getModel", null,
                comp("uploader", "webuploader", null, null).fluentPut("action", "getModel"))
                .param("uploader_action", subAction).session(session("admin"));
        // Extra parameters come in name/value pairs; a trailing name without a value is skipped by
        // the loop condition.
        for (int i = 0; i + 1 < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        if (file != null) {
            // Builds a multipart body by hand with boundary b0 and one part named file; the CRLFs
            // and the closing "--b0--" delimiter are what the multipart format requires.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(("--b0\r\nContent-Disposition: form-data; name=\"file\"; filename=\"demo.xlsx\"\r\n"
                    + "Content-Type: application/vnd.openxmlformats-officedocument.spreadsheetml.sheet\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(file);
            body.write("\r\n--b0--\r\n".getBytes(StandardCharsets.UTF_8));
            request.contentType("multipart/form-data; boundary=b0").content(body.toByteArray());
        }
        // Decoded as UTF-8 explicitly because the messages are Chinese; the uploader control's
        // data object is returned.
        String answer = mvc().perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        return control(JSON.parseObject(answer), "uploader").getJSONObject("data");
    }

    private static byte[] xlsx(int rows) throws Exception
    {
        // Row 0 holds a random UUID and an age header, and later rows hold nameN and 20+N, so
        // xlsx(3) gives rows name1/21 and name2/22. The UUID makes each file's MD5 distinct, so
        // history rows left from earlier runs do not match.
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            XSSFSheet sheet = book.createSheet("人员");
            for (int i = 0; i < rows; i++) {
                sheet.createRow(i).createCell(0).setCellValue(i == 0 ? UUID.randomUUID().toString() : "name" + i);
                sheet.getRow(i).createCell(1).setCellValue(i == 0 ? "年龄" : String.valueOf(20 + i));
            }
            book.write(out);
            return out.toByteArray();
        }
    }

    private static String awaitHistory(String md5) throws InterruptedException
    {
        // Polls up to 200 times at 100 ms intervals, about 20 seconds, before failing.
        for (int i = 0; i < 200; i++) {
            String guid = CommonDao.getInstance()
                    .queryString("select rowguid from excel_import_history where attachmd5 = ?", md5);
            if (guid != null) {
                return guid;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no history for " + md5);
    }

    @Test
    void demoScreenUploadsChecksReportsProgressAndKnowsTheFileAgain() throws Exception
    {
        byte[] file = xlsx(3);
        String md5 = MDUtils.md5Hex(new ByteArrayInputStream(file));
        // An MD5 with no history tells the client to upload the file.
        assertEquals("upload", uploader("fileStatus", null, "md5ID", md5, "fileName", "demo.xlsx").getString("action"));

        // The upload starts the import and tells the client to poll importStatus; the attachment
        // is stored under admin.
        JSONObject started = uploader("handleExcelUpload", file, "md5ID", md5);
        assertEquals("importStatus", started.getString("action"));
        String attachGuid = started.getString("attachGuid");
        assertEquals("user-admin", CommonDao.getInstance()
                .queryString("select uploaduserguid from frame_attachinfo where attachguid = ?", attachGuid));

        String historyGuid = awaitHistory(md5);
        JSONObject progress = uploader("importStatus", null, "fileMD5", md5, "attachGuid", attachGuid);
        // The import has ended without success, with one error reported for row 0 of the first
        // sheet.
        assertTrue(progress.getBooleanValue("end"));
        assertFalse(progress.getBooleanValue("success"));
        assertEquals("校验未通过，共1处错误，请修改后再次上传校验！", progress.getString("msg"));
        JSONObject sheet = progress.getJSONArray("detail").getJSONObject(0);
        assertEquals("[0]", sheet.getString("errowRowIndex"));
        assertEquals("第0行数据有问题，请检查！", sheet.getJSONArray("taskMsg").getString(0));

        // The history record keeps the stopped result and the attachment guid.
        ExcelImportHistory history = CommonDao.getInstance().find(ExcelImportHistory.class, historyGuid);
        assertEquals("导入已终止，出现检查异常！", history.getImportresult());
        assertEquals(attachGuid, history.getAttachguid());

        // Uploading the same MD5 again ends at once with a message about the earlier check
        // failure.
        JSONObject again = uploader("fileStatus", null, "md5ID", md5, "fileName", "demo.xlsx");
        assertTrue(again.getBooleanValue("end"));
        assertTrue(again.getString("msg").startsWith("此文件您之前导入过了，且导入过程发生了检查错误"), again.toJSONString());
    }

    @Test
    void historyListSearchesByPageComponentsAndDetailShowsTheSheets() throws Exception
    {
        ExcelImportHistory eih = new ExcelImportHistory();
        eih.setRowguid(UUID.randomUUID().toString());
        eih.setAttachmd5("md5-list");
        eih.setImportresult("导入成功！");
        eih.setImportdetail("[{\"sheetName\":\"人员\",\"saveCount\":2}]");
        eih.setOperateusername("列表测试人");
        new ExcelImportHistoryService().insert(eih);
        // The service finds the inserted record by its MD5.
        assertEquals(eih.getRowguid(), new ExcelImportHistoryService().getHistoryByMD5("md5-list").getRowguid());

        // Part of the operator name is enough for the list filter to find the record.
        JSONObject list = post("excelimporthistorylistaction", "getDataGridData", null,
                comp("name", "textbox", "dataBean.operateusername", "列表测试"), grid("getDataGridData"));
        assertEquals(1, control(list, "grid").getIntValue("total"), list.toJSONString());
        assertEquals("md5-list", control(list, "grid").getJSONArray("data").getJSONObject(0).getString("attachmd5"));

        // The detail page returns the stored import detail JSON unchanged in custom.detail.
        JSONObject detail = post("excelimporthistorydetailaction", "page_Load?guid=" + eih.getRowguid(),
                "{\"pageUrl\":\"\"}");
        assertEquals(eih.getImportdetail(), detail.getJSONObject("custom").getString("detail"));
    }

    /** 每行都通过检查的处理器：每 2 行一个任务，保存的行记下来 */
    static class SavingHandler implements ExcelImportHandler
    {
        private static final long serialVersionUID = 1L;

        /**
         * Static and synchronized because save tasks call saveRow from several threads at once;
         * each entry is the thread name, a colon and the row's first cell.
         */
        static final Set<String> SAVED = Collections.synchronizedSet(new HashSet<>());

        @Override
        public boolean compute(String filename, int sheetCount, String sheetName, int sheetIndex, int curRow,
                int totalRows, Object[] data, TaskSplit split)
        {
            // Two rows for each check task and each save task.
            split.setCheckTaskSplitCount(2);
            split.setSaveTaskSplitCount(2);
            return false;
        }

        @Override
        public String check(String filename, int sheetCount, String sheetName, int sheetIndex, int curRow,
                int totalRows, Object[] data, boolean first, boolean last)
        {
            // Returning null passes every row.
            return null;
        }

        @Override
        public String saveRow(String filename, int sheetCount, String sheetName, int sheetIndex, int curRow,
                int totalRows, Object[] data, boolean first, boolean last)
        {
            SAVED.add(Thread.currentThread().getName() + ":" + data[0]);
            return null;
        }

        @Override
        public void finishImport(boolean happenException)
        {
        }
    }

    @Test
    void checkedRowsAreSavedInParallelTasksThroughTheQueue() throws Exception
    {
        byte[] file;
        // 首个工作表是空的说明页
        try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(xlsx(5)));
                ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            book.createSheet("说明");
            book.setSheetOrder("说明", 0);
            book.write(out);
            file = out.toByteArray();
        }
        String md5 = MDUtils.md5Hex(new ByteArrayInputStream(file));
        AttachStorage attach = new AttachStorage();
        attach.setAttachFileName("saving.xlsx");
        attach.setIn(new ByteArrayInputStream(file));
        attach.setSize(file.length);
        attach.setMd5ID(md5);
        // Calls handleExcelUpload directly with the attachment, without the web layer.
        new ExcelImportModel(new SavingHandler(), "user-admin", "管理员").handleExcelUpload(attach);
        awaitHistory(md5);
        // All five rows of the data sheet, header included, reach saveRow; five rows in groups of
        // two give 3 tasks: rows 0–1, 2–3 and 4.
        assertEquals("导入成功！", StatusService.getImportStatus(md5).getStatus());
        assertEquals(3, StatusService.listTaskStatus(md5).size());
        assertEquals(5, SavingHandler.SAVED.size());
        // The part before the first colon is the thread name; three distinct names show the three
        // tasks ran on different threads.
        assertEquals(3, SavingHandler.SAVED.stream().map(s -> s.substring(0, s.indexOf(':'))).distinct().count());
    }
}
