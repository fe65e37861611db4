/*
 * Serves the web Office control's document operations. The load method streams either the stored
 * attachment or a bundled blank.doc template. The save method writes uploaded content back to the
 * attachment or, if none is found, over that template. The export method converts an uploaded Word
 * file into a dated, guid-named temp directory, and exportFile later streams that converted file
 * and deletes it. The two export steps rebuild the same path from the current date, guid and base
 * name, and isWithin rejects any path that resolves outside the temp directory.
 */
package com.quaralia.basic.faces.ntko;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.faces.fileupload.AttachStorage;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.log.LogUtil;
import com.quaralia.core.utils.office.OfficeConvertUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.attach.api.IAttachService;
import com.quaralia.frame.service.attach.entity.FrameAttachInfo;
import com.quaralia.frame.service.attach.entity.FrameAttachStorage;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URLConnection;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * WebOffice控件操作方法
 * 
 */
@RestController("officeaction")
@Scope("request")
public class OfficeAction extends BaseController implements Serializable
{

    @Override
    public void pageLoad()
    {
    }

    private static final long serialVersionUID = -1834736905065106137L;
    protected static final transient Logger log = LogUtil.getSLF4JLog(OfficeAction.class);

    @Autowired
    private IAttachService attachService;

    /**
     * 在线编辑时文件加载
     * 
     * @throws IOException
     */
    public void load() throws IOException
    {
        if (log.isDebugEnabled())
        {
            log.debug("进入officeaction的load方法了===================>");
        }
        String guid = getRequestParameter("guid");
        byte[] content = null;
        // Only a blank guid or this literal value selects the template; any other guid is looked
        // up as an attachment.
        if (StringUtil.isBlank(guid) || "1234".equalsIgnoreCase(guid))
        {
            if (log.isDebugEnabled())
            {
                log.debug("这次获取的是我们的demo模板，模板路径为===================>" + ClassPathUtil.getDeployWarPath()
                        + "pages/frame/ntko/blank.doc");
            }
            content = FileManagerUtil
                    .getContentFromSystem(ClassPathUtil.getDeployWarPath() + "pages/frame/ntko/blank.doc");
        }
        else
        {
            if (log.isDebugEnabled())
            {
                log.debug("这次获取的是附件，附件guid为===================>" + guid);
            }
            FrameAttachStorage attachStorage = attachService.getAttach(guid);
            if (attachStorage != null)
            {
                if (log.isDebugEnabled())
                {
                    // available() only estimates the stream's remaining bytes, so this logged
                    // length can differ from what is read.
                    log.debug("查询到了附件内容对象，该对象内容长度为===================>" + attachStorage.getContent().available());
                }
                content = FileManagerUtil.getContentFromInputStream(attachStorage.getContent());
            }
        }
        // If no attachment matches the guid, content stays null and is sent as is.
        sendRespose(content);
    }

    /**
     * 保存修改正文内容
     * 
     * @throws IOException
     */
    public void save() throws IOException
    {
        if (log.isDebugEnabled())
        {
            log.debug("进入officeaction的save方法了===================>");
        }
        AttachStorage item = getWebOfficeFile();
        FrameAttachInfo frameAttachInfo = attachService.getAttachInfoDetail(item.getAttachGuid());
        if (frameAttachInfo != null)
        {
            if (log.isDebugEnabled())
            {
                log.debug("查询到了对应的附件，该附件guid为===================>" + frameAttachInfo.getAttachGuid());
            }
            if (StringUtil.isNotBlank(item.getAttachFileName()))
            {
                if (item.getAttachFileName().indexOf('.') == -1)
                {
                    item.setAttachFileName(item.getAttachFileName() + frameAttachInfo.getContentType());
                }
                frameAttachInfo.setAttachFileName(item.getAttachFileName());
            }
            // The stored attachment's content is replaced with the uploaded stream under the same
            // guid.
            attachService.updateAttach(frameAttachInfo, item.getIn());
        }
        else
        {
            if (log.isDebugEnabled())
            {
                log.debug("没有查询到对应的附件，直接更新默认的demo模板blank.doc===================>");
            }
            // The existing template is deleted first, then rewritten, so every later blank-guid
            // load returns the uploaded content.
            FileManagerUtil.deleteFile(ClassPathUtil.getDeployWarPath() + "pages/frame/ntko/blank.doc");
            FileManagerUtil.writeContentToFileByStream(ClassPathUtil.getDeployWarPath() + "pages/frame/ntko/",
                    "blank.doc",
                    item.getIn());
        }
    }

    /**
     * 输出临时目录中已转换的文件，输出后删除该文件
     * 
     * @param guid
     *            附件guid
     * @param fileName
     *            原文件名
     * @param toType
     *            目标文件类型
     */
    public void exportFile(String guid, String fileName, String toType)
    {
        if (StringUtil.isBlank(fileName))
        {
            fileName = "temp.doc";
        }
        int dot = fileName.indexOf('.');
        // The name is cut at the first dot, so fileName "a.b.doc" with toType "pdf" becomes
        // "a.pdf", and "notes" becomes "notes.pdf".
        String name = (dot == -1 ? fileName : fileName.substring(0, dot)) + "." + toType;
        String dir = ClassPathUtil.getDeployWarPath() + "epointtemp" + File.separatorChar
                + EpointDateUtil.getCurrentDate();
        String template = dir + File.separatorChar + guid + File.separatorChar + name;
        // Guid and name come from the caller, so a value such as "../x" could resolve outside the
        // dated directory; this check stops before reading or deleting anything.
        if (!isWithin(dir, template))
        {
            log.warn("文件路径不在临时目录内===================>" + template);
            return;
        }
        String contentType = URLConnection.guessContentTypeFromName(name);
        sendRespose(FileManagerUtil.getContentFromSystem(template), name,
                contentType == null ? "application/octet-stream" : contentType);
        // Deleting after sending means each converted file can be fetched once.
        FileManagerUtil.deleteFile(template);
    }

    public void export() throws IOException
    {
        AttachStorage item = getWebOfficeFile();
        if (StringUtil.isBlank(item.getAttachFileName()))
        {
            item.setAttachFileName("temp.doc");
        }
        // Files other than .doc or .docx are ignored and produce no output.
        if (item.getAttachFileName().endsWith(".doc") || item.getAttachFileName().endsWith(".docx"))
        {
            String base = ClassPathUtil.getDeployWarPath() + "epointtemp" + File.separatorChar
                    + EpointDateUtil.getCurrentDate() + "/";
            String path = base + item.getAttachGuid() + "/";
            String name = item.getAttachFileName().substring(0, item.getAttachFileName().indexOf('.'));
            String template = path + name + "." + item.getToType();
            // Both the uploaded source and the conversion target must resolve inside the dated
            // base, because guid, file name and target type all come from the upload.
            if (!isWithin(base, path + item.getAttachFileName()) || !isWithin(base, template))
            {
                log.warn("文件路径不在导出目录内===================>" + path + item.getAttachFileName());
                return;
            }
            FileManagerUtil.writeContentToFileByStream(path, item.getAttachFileName(), item.getIn());
            OfficeConvertUtil.wordConvert(path + item.getAttachFileName(), template);
            // Only the uploaded source is removed; the converted file stays for exportFile to
            // stream and delete.
            FileManagerUtil.deleteFile(path + item.getAttachFileName());
        }
    }

    private static boolean isWithin(String base, String path) {
        try {
            String basePath = new File(base).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // The trailing separator stops a sibling such as "/tmp/ab" from matching base "/tmp/a"
            // by plain prefix.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return target.startsWith(prefix);
        }
        catch (IOException e) {
            // A path that cannot be resolved is treated as outside, so callers refuse it.
            return false;
        }
    }
}
