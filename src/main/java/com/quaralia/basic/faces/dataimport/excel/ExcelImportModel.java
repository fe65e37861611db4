/*
 * Runs an Excel data import on top of the chunked file upload model, keyed by the file's MD5.
 * queryFileStatus decides, before or after upload, whether a file can skip uploading, be offered a
 * resume, or must wait for an import already running. handleExcelUpload writes the file to a
 * temporary folder and passes it to ExcelImportImpl. queryImportStatus then reports progress from
 * StatusService. Every returned map tells the client what to do next through "action" (upload,
 * importStatus or showButton), "msg", "end" and "attachGuid", with a pollingFrequency of 1000 when
 * status should be polled.
 */
package com.quaralia.basic.faces.dataimport.excel;

import com.quaralia.basic.cache.ExceptionResolver;
import com.quaralia.basic.faces.dataimport.domain.ExcelImportHistory;
import com.quaralia.basic.faces.dataimport.excel.model.ImportStatus;
import com.quaralia.basic.faces.dataimport.excel.model.SheetStatus;
import com.quaralia.basic.faces.dataimport.service.ExcelImportHistoryService;
import com.quaralia.basic.faces.fileupload.AttachStorage;
import com.quaralia.basic.faces.fileupload.FileUploadModel9;
import com.quaralia.basic.faces.tree.DefaultFileUploadHandlerImpl9;
import com.quaralia.core.EpointFrameDsManager;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.log.LogUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.attach.api.IAttachService;
import com.quaralia.frame.service.attach.entity.FrameAttachInfo;
import com.quaralia.frame.service.attach.entity.FrameAttachStorage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;

/**
 * Excel 文件导入，记录导入日志，避免重复导入相同文件
 */

public class ExcelImportModel extends FileUploadModel9 {
    private static final long serialVersionUID = -4246804213378034308L;

    /**
     * Tag given to the upload handler; the resume lookup in queryFileStatus searches attachments
     * with the same literal "dataimport", so the two values must match.
     */
    private static final String EXCEL_TAG = "dataimport";

    private static final Logger log = LogUtil.getSLF4JLog(ExcelImportModel.class);

    /**
     * Passed unchanged to ExcelImportImpl.importExcel on every import started by this model.
     */
    private ExcelImportHandler excelHandler;

    // 是否可以读取历史
    private boolean enableContinue = true;
    /**
     * When false, a fully uploaded file is checked against the import history by MD5. When true,
     * that check is skipped and control falls through to the resume or queue branches.
     */
    private boolean enableRepeat = false;

    private String userGuid;

    private String userName;

    /**
     * Each model gets its own upload handler with a fresh random UUID; enableContinue defaults to
     * true and enableRepeat to false.
     */
    public ExcelImportModel(ExcelImportHandler excelHandler, String userGuid, String userName) {

        super(new DefaultFileUploadHandlerImpl9(UUID.randomUUID().toString(), EXCEL_TAG, null, null, userGuid,
                userName));

        this.excelHandler = excelHandler;
        this.userGuid = userGuid;
        this.userName = userName;
    }

    /**
     * The last argument is stored in enableRepeat as given, so passing true lets a file with
     * existing history be imported again.
     */
    public ExcelImportModel(ExcelImportHandler excelHandler, String userGuid, String userName, boolean enableContinue,
            boolean disableRepeat) {

        super(new DefaultFileUploadHandlerImpl9(UUID.randomUUID().toString(), EXCEL_TAG, null, null, userGuid,
                userName));

        this.excelHandler = excelHandler;
        this.userGuid = userGuid;
        this.userName = userName;
        this.enableContinue = enableContinue;
        this.enableRepeat = disableRepeat;
    }

    /**
     * Starts from the attachment service's status, defaulting to end=false, action=upload and an
     * empty attachGuid; those defaults reach the client whenever no branch below overrides them.
     */
    @Override
    public Map<String, Object> queryFileStatus(AttachStorage storage) {
        String fileName = storage.getAttachFileName();
        String fileMD5 = storage.getMd5ID();
        Map<String, Object> args = IAttachService.queryFileStatus(storage);
        args.put("end", false);

        args.put("action", "upload");
        args.put("attachGuid", "");

        // Without a "result" sub-map none of the branches run and the client simply continues
        // uploading.
        Map<String, Object> result = (Map<String, Object>) args.get("result");

        if (result != null) {
            IAttachService attachService = ContainerFactory.getContainInfo().getComponent(IAttachService.class);
            Object isFileFinished = result.get("isFileFinished");

            // isFileFinished is compared as text, so either a Boolean or the string "true"
            // matches.
            if (isFileFinished != null && "true".equalsIgnoreCase(isFileFinished.toString()) && !enableRepeat) {
                // 文件全部上传成功

                // 查询通过 MD5 是否已经有文件在 附件表中存在，如果存在，则直接读取成功标识
                FrameAttachInfo info = attachService.getMd5File(fileMD5);
                // An import history entry for the same MD5 means this exact content was imported
                // before.
                ExcelImportHistoryService eihs = new ExcelImportHistoryService();
                ExcelImportHistory eih = eihs.getHistoryByMD5(fileMD5);
                // Copies the stored result into "status" and sets end=true. Three known result
                // texts get specific messages; any other text gets the generic prefix followed by
                // the status.
                if (eih != null) {
                    Map<String, Object> statusInfo = new HashMap<String, Object>();
                    statusInfo.put("status", eih.getImportresult());
                    statusInfo.put("end", true);
                    args.putAll(statusInfo);
                    args.put("msg", "此文件您已经成功导入过了，" + statusInfo.get("status").toString());
                    if (statusInfo.get("status").toString().equals("导入成功！")) {
                        args.put("msg", "此文件您已经成功导入过了，且文件内容没有任何变化，无需再次上传！");
                    } else if (statusInfo.get("status").toString().equals("导入已终止，出现检查异常！")) {
                        args.put("msg", "此文件您之前导入过了，且导入过程发生了检查错误，但是并没有进行任何修改，" + "请点击详情，将所有问题修复后再次上传！");
                    } else if (statusInfo.get("status").toString().equals("导入已终止，出现保存异常！")) {
                        args.put("msg", "此文件您之前导入过了，且导入过程发生了保存错误，但是并没有进行任何修改，" + "请点击详情，将所有问题修复后再次上传！");
                    }

                }

                // end is only true here when a history entry was found; otherwise the content
                // already sits in attachment storage, so the upload is skipped and the import
                // starts directly.
                if (args.get("end") == null || !"true".equalsIgnoreCase(args.get("end").toString())) {
                    if (log.isDebugEnabled()) {
                        log.debug("此文件已经上传过，可以跳过上传过程，直接进入导入逻辑。" + "fileName:" + fileName + " " + "fileMD5:" + fileMD5);
                    }
                    args.put("msg",
                            "此文件已经"
                            + "上传过，可以跳过上传过程，直接进入导入逻辑！");
                    args.put("pollingFrequency", 1000);
                    args.put("action", "importStatus");
                    args.put("attachGuid", info.getAttachGuid());

                    // The stored attachment is read by the guid from the upload result, while the
                    // guid returned to the client comes from the MD5 lookup above.
                    FrameAttachStorage sto = attachService
                            .getAttach(result.get("attachGuid").toString());

                    AttachStorage attach = new AttachStorage();

                    attach.setAttachFileName(sto.getAttachFileName());
                    attach.setIn(sto.getContent());

                    try {
                        // Falls back to the stream's available() count when the stored size is
                        // null.
                        attach.setSize(
                                sto.getSize() == null ? sto.getContent().available() : sto.getSize());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    attach.setMd5ID(fileMD5);
                    attach.setAttachGuid(sto.getAttachGuid());
                    // save=false reuses the stored attachment instead of uploading it again.
                    Map<String, Object> importResult = handleExcelUpload(attach, false);
                    // handleExcelUpload only returns a non-null msg on an empty file or a failure.
                    // On success its polling fields are not merged, and args keeps
                    // action=importStatus from above.
                    if (importResult.get("msg") != null) {
                        args.putAll(importResult);
                    }
                }

            }
            // 如果设置了允许续导
            // 文件上传没有成功，读取上次的文件上传状态，判断上次是否已经导入过一次。
            else if (enableContinue) {
                // Looks up an earlier attachment with the same file name, tag and user; a ".json"
                // content type marks a saved import status record rather than the Excel file
                // itself.
                FrameAttachInfo info = attachService.getAttachInfoDetail(fileName, "dataimport", userGuid);

                // 判断文件内是否是json格式,是json格式的，说明上次导入过
                if (info != null && ".json".equals(info.getContentType())) {

                    // 获取导入状态
                    FrameAttachStorage sto = attachService.getAttach(info.getAttachGuid());

                    // The status record is read byte by byte into memory, and the stream is closed
                    // in finally even if reading fails.
                    InputStream is = sto.getContent();
                    // 将文件转换成json字符串
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    try {
                        int i = -1;
                        while ((i = is.read()) != -1) {
                            baos.write(i);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Decoded with the platform default charset before being parsed as JSON.
                    String jsonInfo = baos.toString();
                    Map<String, Object> statusInfo = JsonUtil.jsonToMap(jsonInfo);
                    // A missing record or a previous success adds nothing, so the upload proceeds
                    // as a new import.
                    if (statusInfo == null || "导入成功！".equalsIgnoreCase(statusInfo.get("status").toString())) {
                        // 判断上次是否导入成功
                        // 如果上次没有导入记录，或上次导入成了功，本次按新导入处理。
                    } else {
                        // 若上次导入失败
                        args.putAll(statusInfo);
                        // end stays false and action=showButton so the client can offer the resume
                        // and new-import choices described in msg.
                        args.put("end", false);
                        args.put("msg",
                                "系统检测到您在"
                                        + EpointDateUtil.convertDate2String(info.getUploadDateTime(), "yyyy-MM-dd HH:mm:ss")
                                        + "已经导入过相同名称的文件，"
                                        + "请点击详情查看导入信息。如果确认为同一文件2次上传，请点击续导按钮;如果是新的文件，请点击新导按钮！"
                                        + "注意，删行，增行，行顺序变了，请不要使用续导！");
                        args.put("action", "showButton");
                        args.put("attachGuid", info.getAttachGuid());

                    }
                }
            } else {

                // Reached when the file is unfinished, or repeats are allowed, and resuming is
                // disabled. A status for this MD5 means an import is already queued or running, so
                // the client is switched to polling.
                ImportStatus status = StatusService.getImportStatus(fileMD5);

                if (status != null) {
                    args.put("msg", "当前的文件已经在处理/排队队列中，请耐心等待。。。。。");
                    args.put("pollingFrequency", 1000);
                    args.put("action", "importStatus");
                    FrameAttachInfo info = attachService.getMd5File(fileMD5);
                    args.put("attachGuid", info.getAttachGuid());
                }
            }
        }
        return args;
    }

    /**
     * The public entry always stores the uploaded file as a new attachment before importing.
     */
    public Map<String, Object> handleExcelUpload(AttachStorage attach) {

        return handleExcelUpload(attach, true);

    }

    /**
     * Returns polling fields on success with msg null. On an empty file or any exception it
     * returns end=true with an error msg.
     */
    private Map<String, Object> handleExcelUpload(AttachStorage attach, boolean save) {

        Map<String, Object> result = new HashMap<String, Object>();
        String message = null;

        if (attach.getSize() == 0) {// 如果文件大小是0，则提示用户文件内容是空
            message = "您上传的文件内容是空的,请重新选择！";
        } else {
            // 将文件写入到服务器
            try {
                // A fresh UUID directory per call keeps files with the same name from overwriting
                // each other.
                String path = ClassPathUtil.getDeployWarPath() + "epointtemp" + File.separator + "ExcelUpload"
                        + File.separator + UUID.randomUUID().toString() + File.separator;

                // getName keeps only the last path segment of the client-supplied name.
                String localFileName = new File(attach.getAttachFileName()).getName();

                // Writing consumes attach's stream, which is why the save branch reopens the
                // written file as the new input.
                FileManagerUtil.writeContentToFileByStream(path, localFileName, attach.getIn());

                String attachGuid = null;
                String attachGuidOld = null;
                if (save) {
                    // The previous guid is kept for the history lookup, and attach's guid is
                    // cleared before handleUpload; the new guid is taken from its result.
                    attachGuidOld = attach.getAttachGuid();
                    // 上传文件，保存导入文件到附件表
                    attach.setAttachGuid(null);
                    attach.setIn(new FileInputStream(FileManagerUtil.createFile(path + localFileName)));
                    Map<String, Object> saveResult = super.handleUpload(attach);

                    attachGuid = (String) saveResult.get("attachGuid");
                } else {
                    // 直接进入导入过程
                    attachGuid = attach.getAttachGuid();
                    // In this branch attachGuidOld stays null, so no earlier history is loaded and
                    // importExcel receives old=null.
                    attach.setAttachGuid(null);
                }

                // 如果有旧附件，则读取其对应的导入历史
                ImportStatus old = null;
                // Rebuilds the earlier ImportStatus, with its result text and per-sheet detail
                // from the stored JSON, so importExcel can continue from it.
                if (StringUtil.isNotBlank(attachGuidOld)) {
                    ExcelImportHistoryService eihs = new ExcelImportHistoryService();
                    ExcelImportHistory eih = eihs.getHistoryByAttachGuid(attachGuidOld);

                    if (eih != null) {
                        old = new ImportStatus(attach.getMd5ID(), attach.getAttachFileName());
                        old.setStatus(eih.getImportresult());
                        List<SheetStatus> detail = JsonUtil.jsonToList(eih.getImportdetail(), SheetStatus.class);
                        old.setDetail(detail);
                    }
                }

                // 导入逻辑

                new ExcelImportImpl().importExcel(old, attach.getMd5ID(), path + localFileName,
                        this.excelHandler, this.userGuid, this.userName);

                // Reached after importExcel returns. The client is told to poll queryImportStatus
                // with this MD5, and both the old and new guids are returned.
                result.put("pollingFrequency", 1000);
                result.put("action", "importStatus");
                result.put("attachGuidOld", attachGuidOld);
                result.put("attachGuid", attachGuid);
            } catch (Exception e) {
                // Any failure rolls back the current transaction and hands the exception to
                // ExceptionResolver after logging it.
                message = "导入发生异常，请联系管理员!";
                log.error(message, e);
                // 事务回滚
                EpointFrameDsManager.rollback();
                // json返回错误信息
                new ExceptionResolver().resolve(e);
            }
        }
        // A message exists only for an empty file or a failure, so only those cases end the flow.
        if (StringUtil.isNotBlank(message)) {
            result.put("end", true);
        }
        result.put("msg", message);
        return result;
    }

    /**
     * This model keeps no attachment list and always returns null.
     */
    @Override
    public List<?> getAttachList() {
        return null;
    }

    /**
     * A missing status for the MD5 yields just end=true; this is also what polls get after the
     * status has been cleared below.
     */
    public Map<String, Object> queryImportStatus(String fileMD5, String attachGuid, String attachGuidOld) {

        Map<String, Object> result = new HashMap<String, Object>();

        ImportStatus status = StatusService.getImportStatus(fileMD5);

        if (status != null) {

            result.put("status", status.getStatus());
            result.put("success", false);
            result.put("msg", status.getMsg());

            List<SheetStatus> detail = null;

            int totalRows = 0;
            int currentHandleRows = 0;

            int handlePercent = 0;
            // Progress sums each sheet's current row against its save count while saving, or its
            // check count while checking. For example, rows 30 and 20 against counts of 100 and
            // 100 give 50*100/200 = 25 percent.
            if ("正在保存中".equals(status.getStatus())) {
                detail = StatusService.listSheetStatus(fileMD5, status.getStatus());

                for (SheetStatus sheetStatus : detail) {
                    currentHandleRows += sheetStatus.getCurrentHandleRow();
                    totalRows += sheetStatus.getSaveCount();
                }
            } else if ("正在检查中".equals(status.getStatus())) {
                detail = StatusService.listSheetStatus(fileMD5, status.getStatus());
                for (SheetStatus sheetStatus : detail) {
                    currentHandleRows += sheetStatus.getCurrentHandleRow();
                    totalRows += sheetStatus.getCheckCount();
                }
            }

            // A zero total, as in any other phase, keeps the percent at 0 and avoids dividing by
            // zero.
            if (totalRows != 0) {
                handlePercent = currentHandleRows * 100 / totalRows;
            } else {
                handlePercent = 0;
            }
            // No percent is reported while the file is still being parsed.
            if (!"正在解析中".equals(status.getStatus())) {
                result.put("handlepercent", handlePercent);
            }

            // success is true only for the import-success status text; every other finished state
            // reports false.
            if (status.end()) {// 如果流程已经结束
                result.put("success", "导入成功！".equals(status.getStatus()));// 如果是导入成功的情况

                detail = StatusService.listSheetStatus(fileMD5, status.getStatus());

                // After a check failure nothing was saved, so each sheet's save count is reset to
                // 0. The sheets' check errors are summed for the message, e.g. 3 + 4 gives 7
                // errors.
                if ("导入已终止，出现检查异常！".equals(status.getStatus())) {
                    int totalErrorCount = 0;
                    for (SheetStatus sheetStatus : detail) {
                        sheetStatus.setSaveCount(0);
                        totalErrorCount = totalErrorCount + sheetStatus.getCheckErrorCount();
                    }
                    result.put("msg", "校验未通过，共" + totalErrorCount + "处错误，请修改后再次上传校验！");
                }

                // After this final report the status is cleared, so a later poll for the same MD5
                // returns only end=true.
                result.put("end", true);
                result.put("detail", detail);

                // 删除导入状态
                StatusService.clear(fileMD5);

            } else {
                // The import is still running, so the client keeps polling.
                result.put("end", false);
                result.put("success", false);
            }
        } else {
            result.put("end", true);
        }
        return result;
    }
}
