/*
 * Exports a report from the Smartbi server as a file download. The request names a report
 * resource, an export type and an optional file name. The action logs into Smartbi as admin with
 * configured credentials, exports into a uniquely named temporary file, then streams that file
 * back with download headers. The two private switches map the export type to a file suffix and a
 * content type. When a session ID and sender are given, a receivedfile notice is pushed over the
 * web socket service, and the outer finally deletes the temporary file.
 */
package com.quaralia.basic.smartbi;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.controller.communication.exun.service.EXunWebSocketService;
import com.quaralia.core.dto.annotation.RequestSupport;
import com.quaralia.core.dto.annotation.RequestType;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

import smartbi.sdk.ClientConnector;
import smartbi.sdk.service.spreadsheetreport.SSReport;

/**
 * smartbi报表导出
 *
 */
@RestController("smartbiexportaction")
@Scope("request")
public class SmartbiExportAction extends BaseController
{

    @Override
    public void pageLoad()
    {

    }
    
    @RequestSupport(type = RequestType.GET)
    public void getContent()
    {
        int length;
        // Declared outside the try so the outer finally block can reach it, including when no file
        // was ever created.
        String pathname = "";
        try
        {
            String resid = getRequestParameter("resid");
            String filetype = getRequestParameter("filetype");
            // The export type defaults to PDF and is upper-cased, so "excel2007" matches the
            // EXCEL2007 case in both switches below.
            if (StringUtil.isBlank(filetype))
            {
                filetype = "PDF";
            }
            else
            {
                filetype = StringUtil.toUpperCase(filetype);
            }
            String attachName = getRequestParameter("filename");
            // The supplied file name is URL-encoded for the header. When it is missing or blank,
            // the report resource ID becomes the base name.
            if (attachName != null)
            {
                attachName = URLEncoder.encode(attachName, "utf-8");
            }
            if (StringUtil.isBlank(attachName))
            {
                attachName = resid;
            }
            String filetypeDo = switchToSuffix(filetype);

            String smartBILoginUrl = configService.getFrameConfigPropertiesPrior("smartbi_loginurl");
            String adminpwd = configService.getFrameConfigPropertiesPrior("smartbi_adminpwd");
            ClientConnector conn = new ClientConnector(smartBILoginUrl);
            // The export only happens when the admin login succeeds; otherwise nothing is written
            // to the response and no exception is raised.
            boolean open = conn.open("admin", adminpwd);
            if (open)
            {
                SSReport sSReport = new SSReport(conn);
                String filepath = ClassPathUtil.getDeployWarPath() + "epointtemp" + File.separator + "watermark"
                        + File.separator;
                FileManagerUtil.isExistFileDir(filepath, true);
                // A random UUID name keeps concurrent exports from sharing one temporary file in
                // the watermark directory under the deployed WAR path.
                pathname = filepath + UUID.randomUUID().toString() + "." + StringUtil.toLowerCase(filetypeDo);
                File tempFile = FileManagerUtil.createFile(pathname);
                OutputStream fos = new FileOutputStream(tempFile);
                try
                {
                    sSReport.open(resid);
                    // The upper-cased type goes to the SDK as given. A type with no switch case,
                    // such as CSV, is still passed here, while the file gets the default pdf
                    // suffix.
                    sSReport.doExport(StringUtil.toUpperCase(filetype), fos);
                    sSReport.close();
                }
                finally
                {
                    // The output stream and the Smartbi connection are closed even if opening or
                    // exporting fails, and both are closed before the file is read back.
                    fos.close();
                    conn.close();
                }
                FileInputStream inputStream = new FileInputStream(tempFile);
                try
                {
                    length = inputStream.available();
                    response.setContentLength(length);

                    String contentType = switchToContentType(filetype);

                    // Worked example: filename report with type EXCEL2007 gives report.xls served
                    // as application/x-xls, while type HTML gives report.zip served as
                    // application/zip.
                    attachName = attachName + "." + StringUtil.toLowerCase(filetypeDo);

                    String sessionid = getRequestParameter("sessionid");
                    String senduser = getRequestParameter("senduser");

                    if (StringUtil.isNotBlank(attachName))
                    {

                        // When the attach_down_mode setting is openAuto in any letter case, the
                        // file is sent inline for the browser to show rather than as an
                        // attachment.
                        String auto = ConfigUtil.getFrameConfigPropertiesPrior("attach_down_mode");
                        String contentDisposition = "attachment;";
                        if (StringUtil.isNotBlank(auto) && "openAuto".equalsIgnoreCase(auto))
                        {
                            contentDisposition = "inline;";
                        }

                        Map<String, String> headers = new HashMap<>();
                        headers.put("Content-disposition", contentDisposition + " filename=\"" + attachName + "\"");
                        headers.put("Last-Modified",
                                EpointDateUtil.convertDate2String(new Date(), "yyyy-MM-dd HH:mm:ss"));
                        headers.put("Content-Length", length + "");

                        sendRespose(requestContext.getReq(), inputStream, attachName, contentType, false, headers);
                        // The sender is notified only when both sessionid and senduser are
                        // present. The JSON message holds the session ID, the type receivedfile
                        // and the final file name.
                        if (StringUtil.isNotBlank(sessionid) && StringUtil.isNotBlank(senduser))
                        {
                            Map<String, Object> result = new HashMap<>();
                            result.put("sessionid", sessionid);
                            result.put("type", "receivedfile");
                            result.put("name", attachName);
                            EXunWebSocketService.send(senduser, JsonUtil.objectToJson(result));
                        }
                    }
                }
                finally
                {
                    inputStream.close();
                }
            }
        }
        catch (IOException e1)
        {
            // I/O failures are rethrown unchecked, and the finally block still removes the
            // temporary file.
            throw new RuntimeException(e1);
        }
        finally
        {
            FileManagerUtil.deleteFile(pathname);
        }
        
    }
    
    /**
     * Maps the upper-cased export type to a file suffix: EXCEL and EXCEL2007 both give xls and
     * HTML gives zip. Blank or unknown types fall back to pdf.
     */
    private String switchToSuffix(String filetype)
    {
    	//默认后缀
        String filetypeDo = "pdf";
        
        if (StringUtil.isNotBlank(filetype))
        {
        	switch (filetype)
            {
                case "EXCEL2007":
                    filetypeDo = "xls";
                    break;
                case "EXCEL":
                    filetypeDo = "xls";
                    break;
                case "WORD":
                    filetypeDo = "doc";
                    break;
                case "PDF":
                    filetypeDo = "pdf";
                    break;
                case "PNG":
                    filetypeDo = "png";
                    break;
                case "HTML":
                    filetypeDo = "zip";
                    break;
            }
        }
        
        
        return filetypeDo;
    }
    
    
    /**
     * Mirrors switchToSuffix case for case, but with MIME types, defaulting to application/pdf for
     * blank or unknown types.
     */
    private String switchToContentType(String filetype) 
    {
    	 //默认类型
        String contentType = "application/pdf";
        if (StringUtil.isNotBlank(filetype))
        {
        	switch (filetype)
            {
                case "EXCEL2007":
                	contentType = "application/x-xls";
                    break;
                case "EXCEL":
                	contentType = "application/x-xls";
                    break;
                case "WORD":
                	contentType = "application/msword";
                    break;
                case "PDF":
                	contentType = "application/pdf";
                    break;
                case "PNG":
                	contentType = "application/x-png";
                    break;
                case "HTML":
                	contentType = "application/zip";
                    break;
            }
        }
        
        
        return contentType;
    }

}
