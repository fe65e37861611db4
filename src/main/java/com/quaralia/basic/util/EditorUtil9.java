/*
 * Helper that moves rich-text editor content and its embedded files between the editor and the
 * attachment service. initContent writes stored attachments for a client into the deployed web
 * folder and swaps the leading path segment of links for the current context path. saveContent
 * parses the editor HTML into items through the base class, may first clear the client's earlier
 * editor attachments, then uploads or relinks each item and rewrites its reference in the content.
 * The optional handler from the base class can veto each item before saving and is notified after
 * it. addEditorAttach stores a single file from an upload folder and returns the link to insert.
 */
package com.quaralia.basic.util;

import com.quaralia.basic.faces.editor.BaseEditorUtil;
import com.quaralia.basic.faces.editor.EditorAttach9;
import com.quaralia.basic.faces.fileupload.AttachHandler9;
import com.quaralia.basic.faces.fileupload.AttachStorage;
import com.quaralia.basic.faces.tree.DefaultFileUploadHandlerImpl9;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.security.crypto.MDUtils;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.attach.api.IAttachService;
import com.quaralia.frame.service.attach.entity.FrameAttachInfo;
import com.quaralia.frame.service.attach.entity.FrameAttachStorage;
import com.quaralia.frame.service.metadata.systemparameters.api.IConfigService;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * 编辑器帮助类
 * 
 */
public class EditorUtil9 extends BaseEditorUtil
{
    /**
     * 附件服务
     */
    private IAttachService attachService = (IAttachService) ContainerFactory.getContainInfo()
            .getComponent(IAttachService.class);

    /**
     * 使用默认的编辑器类型构造编辑器对象
     */
    public EditorUtil9()
    {
        // Each constructor chains to the two-argument one. The editor type passed in is ignored:
        // the base always receives the "editor_model" config value.
        this("");
    }

    /**
     * 用自定义编辑器类型构造编辑器对象
     * 
     * @param editorType
     */
    public EditorUtil9(String editorType)
    {
        this(editorType, null);
    }

    /**
     * 使用附件处理
     * 
     * @param handler
     */
    public EditorUtil9(AttachHandler9 handler)
    {
        this(null, handler);
    }

    /**
     * 编辑器工具构造函数
     * 
     * @param editorType
     *            编辑器类型,实际始终使用系统配置的编辑器类型
     * @param handler
     */
    public EditorUtil9(String editorType, AttachHandler9 handler)
    {
        super(ConfigUtil.getFrameConfigPropertiesPrior("editor_model"), handler);
    }

    /**
     * 初始化编辑器内容
     * 
     * @param fckContent
     * @param clientGuid
     * @return
     */
    public String initContent(String fckContent, String clientGuid, String requestContextPath)
    {
        // Blank content returns null rather than the input, so callers receive null for "".
        if (StringUtil.isBlank(fckContent))
        {
            return null;
        }
        // Stored attachments are matched by client guid and by this editor's identity as client
        // info.
        FrameAttachInfo info = new FrameAttachInfo();
        info.setCliengGuid(clientGuid);
        info.setCliengInfo(getEditorIdentity());
        List<FrameAttachInfo> attachLista = attachService.getAttachInfoList(info, null, null);
        return initContent(attachLista, fckContent, requestContextPath);
    }

    /**
     * 初始化编辑器内容
     * 
     * @param attachLista
     *            待复制到tomcat文件夹的内容
     * @param fckContent
     *            编辑器内容
     * @param requestContextPath
     *            tomcat文件夹的虚拟路径,一般为request.getContextPath
     * @return
     */
    public String initContent(List<FrameAttachInfo> attachLista, String fckContent, String requestContextPath)
    {
        // Each attachment whose client info is not "fckattach" (ignoring case) is written to the
        // deploy path plus the folder for its client info. The client tag is used as the file name
        // when present, otherwise the stored file name.
        if (attachLista != null)
        {
            String deployWarPath = ClassPathUtil.getDeployWarPath();
            for (FrameAttachInfo attchInfo : attachLista)
            {
                if (!"fckattach".equalsIgnoreCase(attchInfo.getCliengInfo()))
                {
                    String FileName = attchInfo.getCliengTag();

                    if (StringUtil.isBlank(FileName))
                    {
                        FileName = attchInfo.getAttachFileName();
                    }
                    String actuallypath = deployWarPath + this.getFilePath(attchInfo.getCliengInfo());
                    File fi = FileManagerUtil.createFile(actuallypath + FileName);
                    // Files already on disk are left as they are, so repeated calls do not rewrite
                    // them.
                    if (fi.exists() == false)
                    {
                        FrameAttachStorage framesto = attachService.getAttach(attchInfo.getAttachGuid());
                        if (framesto != null)
                        { // 路径不存在的话，先创建路径
                            // mkdir creates only one folder level, so the base folder is made
                            // before the storage-type folder beneath the deploy path.
                            String attPath = deployWarPath + editorHandler.getBasePath();
                            if (!FileManagerUtil.createFile(attPath).isDirectory())
                            {
                                FileManagerUtil.createFile(attPath).mkdir();
                            }
                            if (!FileManagerUtil.createFile(
                                    deployWarPath + this.getFilePath(attchInfo.getStorageType())).isDirectory())
                            {
                                FileManagerUtil.createFile(
                                        deployWarPath + this.getFilePath(attchInfo.getStorageType())).mkdir();
                            }
                            // Storage rows without content write no file.
                            if (framesto.getContent() != null)
                            {
                                FileManagerUtil.writeContentToFileByStream(actuallypath, FileName,
                                        framesto.getContent());
                            }
                        }
                    }
                }
            }
        }
        // 替换初始值
        if ((fckContent.indexOf("src=\"/") > 0 || fckContent.indexOf("href=\"/") > 0)
                && fckContent.indexOf(editorHandler.getBasePath()) > 0)
        {
            // The last src="/ is preferred, and href="/ is used only when no src="/ exists. The
            // offset is the length of src=" (5) or href=" (6), so stat + offset points at the
            // leading slash.
            int stat = fckContent.lastIndexOf("src=\"/");
            int offset = 5;
            if (stat < 0)
            {
                stat = fckContent.lastIndexOf("href=\"/");
                offset = 6;
            }
            // The search starts one past the leading slash, so the segment ends at the second
            // slash. If none exists, the position of '/' + DOWNLOADURL is used instead.
            int end = fckContent.indexOf('/', stat + offset + 1);
            if (end == -1)
            {
                end = fckContent.indexOf('/' + ConfigUtil.DOWNLOADURL, stat + offset);
            }
            // stat+offset is the "/" after src=" or href=", so for src="/app/x.png" oldName is "/app". replaceAll
            // treats oldName as a regular expression and replaces it everywhere in the content.
            String oldName = fckContent.substring(stat + offset, end);
            fckContent = fckContent.replaceAll(oldName, requestContextPath);
        }
        return fckContent;
    }

    /**
     * 保存编辑器内容
     * 
     * @param fckContent
     * @param clientGuid
     * @return
     */
    public String saveContent(String fckContent, String clientGuid, String userGuid, String displayName)
    {
        // Blank content is returned as it was passed in.
        if (StringUtil.isNotBlank(fckContent))
        {
            List<EditorAttach9> list = getEditorContent(fckContent);
            FrameAttachInfo info = new FrameAttachInfo();
            info.setCliengGuid(clientGuid);
            info.setCliengInfo(getEditorIdentity());
            // Unless "editor_upload_enable" is exactly "true", every attachment for this client
            // guid and editor identity is deleted before the items are saved again.
            if (!"true".equals(ConfigUtil.getFrameConfigPropertiesPrior("editor_upload_enable")))
            {
                attachService.deleteAttach(info);
            }
            if (list != null && !list.isEmpty())
            {
                for (EditorAttach9 item : list)
                {
                    // This storage object is only the argument for the handler's
                    // beforeSaveAttachToDB; upload builds its own storage for the actual save.
                    AttachStorage storage = new AttachStorage();
                    storage.setAttachFileName(item.getFileName());
                    storage.setDocumentType(item.getFileType());
                    storage.setIn(item.getIn());

                    try
                    {
                        // UTF-8 is always supported by the platform, so this catch does not fire
                        // in practice.
                        storage.setContent(item.getHtmlContent().getBytes("utf-8"));
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        e.printStackTrace();
                    }
                    storage.setRuleFileName(item.getRuleFileName());
                    storage.setFilePath(item.getSrc());
                    if (handler != null)
                    {
                        // A false result skips the item entirely, including the after-save hook
                        // and any rewrite of its reference.
                        if (!handler.beforeSaveAttachToDB(storage))
                        { // 不存入数据库
                            continue;
                        }
                    }
                    // 图片处理
                    if (item.getUploadType().equals("image"))
                    {

                        // 独立编辑器标题相同处理
                        if (item.getSrc().startsWith("/"))
                        {
                            // A checked image whose source starts with "/" is saved once with
                            // client info "HeadNews" and storage type "fckImg". Because it stays
                            // checked, the second block below is skipped.
                            if (item.isChecked())
                            {
                                upload(clientGuid, item, "HeadNews", "fckImg", userGuid, displayName);
                                fckContent = removePreAttachGuid(fckContent, item);
                            }
                        }
                        else
                        {
                            // Clearing the flag routes images with other sources to the plain
                            // "fckImg" save, and the cleared flag is also what afterSaveAttachToDB
                            // sees.
                            item.setChecked(false);
                        }
                        if (item.isChecked() == false)
                        {
                            upload(clientGuid, item, "fckImg", "fckImg", userGuid, displayName);
                            fckContent = removePreAttachGuid(fckContent, item);
                        }
                    }
                    // 普通附件处理
                    else if (item.getUploadType().equals("file"))
                    {
                        // Ordinary files are saved as "fckAttach", and their source is replaced by
                        // a download link instead of having the preview guid stripped.
                        String attachGuid = upload(clientGuid, item, "fckAttach", "fckAttach", userGuid, displayName);
                        // The text of the source before the "/" of the base path is taken as the
                        // request path prefix for the new download link.
                        int end = item.getSrc().indexOf(editorHandler.getBasePath());
                        // For source "ctx/attach/a.doc" with base path "attach", end is 4 and
                        // reqPath is "ctx", which then becomes "/ctx". A base path at index 0 or
                        // not found gives an empty prefix.
                        String reqPath = end > 0 ? item.getSrc().substring(0, end - 1) : "";
                        if (!reqPath.startsWith("/") && !StringUtil.isBlank(reqPath))
                        {
                            reqPath = "/" + reqPath;
                        }

                        fckContent = fckContent.replace(item.getSrc(), reqPath + "/" + attachService
                                .getAttachDownPath(attachService.getAttachInfoDetail(attachGuid)));
                    }
                    else
                    {
                        // Other upload types use "fck" plus the type for both client info and
                        // storage type, so "video" becomes "fckvideo".
                        upload(clientGuid, item, "fck" + item.getUploadType(), "fck" + item.getUploadType(), userGuid,
                                displayName);
                        fckContent = removePreAttachGuid(fckContent, item);
                    }

                    if (handler != null)
                    {
                        // Only items that passed beforeSaveAttachToDB reach this hook.
                        handler.afterSaveAttachToDB(item);
                    }
                }
                return fckContent;
            }
        }
        return fckContent;
    }

    /**
     * 根据Guid获取相应附件的AttachStorage
     * 
     * @param guid
     * @return
     */
    public AttachStorage getStorage(String guid)
    {
        // Returns null when no stored attachment exists. Only the file name and content stream are
        // copied.
        AttachStorage storage = null;
        FrameAttachStorage temp = attachService.getAttach(guid);
        if (temp != null)
        {
            storage = new AttachStorage();
            storage.setAttachFileName(temp.getAttachFileName());
            storage.setIn(temp.getContent());
        }
        return storage;
    }

    /**
     * @param reqContentPath
     *            完整的文件路径，包括文件名
     * @param uploadPath
     *            没有文件名
     * @param fileName
     *            带后缀的文件名
     * @return
     */
    public String addEditorAttach(String reqContentPath, String uploadPath, String fileName)
    {
        // An empty string is returned when the file is absent from the upload folder or when any
        // step throws.
        String rtnValue = "";
        String fileMD5 = "";
        String sPathFileName = reqContentPath;
        // The file name is appended only when the request path does not already contain it.
        if (!reqContentPath.contains(fileName))
        {
            sPathFileName += fileName;
        }
        String tempFilePath = uploadPath + fileName;

        File file = FileManagerUtil.createFile(tempFilePath);
        if (file.exists())
        {
            try
            {
                FrameAttachInfo frameAttachInfo = new FrameAttachInfo();
                frameAttachInfo.setAttachGuid(UUID.randomUUID().toString());
                frameAttachInfo.setUploadDateTime(new Date());
                frameAttachInfo.setAttachFileName(fileName);
                IConfigService configService = (IConfigService) ContainerFactory.getContainInfo()
                        .getComponent(IConfigService.class);
                // The MD5 is computed unless "attach_second_pass" is "0", reading the file through
                // its own stream, separate from the one passed to addAttach.
                if (!"0".equals(configService.getFrameConfigPropertiesPrior("attach_second_pass")))
                {
                    fileMD5 = MDUtils.md5Hex(new FileInputStream(FileManagerUtil.createFile(tempFilePath)));
                    frameAttachInfo.setMd5ID(fileMD5);
                }
                FrameAttachInfo info = attachService.addAttach(frameAttachInfo, new FileInputStream(file));
                if (info != null)
                {
                    // The extension is the text after the last dot, lowercased; a name without a
                    // dot is compared whole. Media files return the content path, and all other
                    // files return a download link.
                    String[] typeArray = fileName.split("\\.");
                    String[] mediaType = {"rm", "flv", "wmv", "asf", "mov", "mpg", "mpeg", "avi", "mp3", "mp4", "wav",
                            "mid", "midi", "ra", "wma"};

                    if (!Arrays.asList(mediaType).contains(StringUtil.toLowerCase(typeArray[typeArray.length - 1])))
                    {
                        // If the base path does not appear in the path, indexOf returns -1,
                        // substring throws, and the catch leaves the return value empty.
                        int end = sPathFileName.indexOf(editorHandler.getBasePath());
                        String reqPath = sPathFileName.substring(0, end);
                        if (!reqPath.startsWith("/") && !StringUtil.isBlank(reqPath))
                        {
                            rtnValue = "/" + reqPath + "/"
                                    + this.getAttachDownPath(info.getAttachStorageGuid());
                        }
                        else
                        {
                            rtnValue = reqPath + "/" + this.getAttachDownPath(info.getAttachStorageGuid());
                        }
                    }
                    // 如果是视频文件则参数应该包含文件夹路径和文件名
                    else
                    {
                        // Media files return the request content path ending in the file name,
                        // appending it only when it is missing.
                        if (!reqContentPath.contains(fileName))
                        {
                            rtnValue = reqContentPath + fileName;
                        }
                        else
                        {
                            rtnValue = reqContentPath;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return rtnValue;
    }

    /**
     * 文件下载的路径
     * 
     * @return
     */
    public String getAttachDownPath(FrameAttachInfo item)
    {
        // Delegates with the attachment's storage guid.
        return this.getAttachDownPath(item.getAttachStorageGuid());
    }

    /**
     * 移除预览地址Guid
     * 
     * @param fckContent
     * @param item
     */
    private String removePreAttachGuid(String fckContent, EditorAttach9 item)
    {
        // Only items without a new stream, which point at an existing attachment, are affected.
        // For example "/a/img.png?preAttachGuid=g1" becomes "/a/img.png" throughout the content.
        if (item.getIn() == null)
        {
            if (item.getSrc().indexOf("?preAttachGuid=") != -1)
            {
                fckContent = fckContent.replace(item.getSrc(), item.getSrc().split("\\?preAttachGuid=")[0]);
            }
        }
        return fckContent;
    }

    /**
     * 上传
     * 
     * @param clientGuid
     * @param item
     * @param clientInfo
     * @param storageType
     * @return
     */
    private String upload(String clientGuid, EditorAttach9 item, String clientInfo, String storageType, String userGuid,
            String displayName)
    {
        // With a stream, a new attachment is saved under a random guid, and the guid is read back
        // from the storage after saveAttach. The size comes from available() on the stream. If
        // saving throws, the random guid set before the failure is still returned.
        String attachGuid = null;
        if (item.getIn() != null)
        {
            try
            {
                AttachStorage frameAttachStorage = new AttachStorage();
                frameAttachStorage.setDocumentType(item.getFileType());
                frameAttachStorage.setStorageType(storageType);
                frameAttachStorage.setAttachFileName(item.getFileName());
                attachGuid = UUID.randomUUID().toString();
                frameAttachStorage.setAttachGuid(attachGuid);
                frameAttachStorage.setSize(item.getIn().available());
                frameAttachStorage.setBig(item.isBig());
                frameAttachStorage.setIn(item.getIn());
                frameAttachStorage.setRuleFileName(item.getRuleFileName());
                DefaultFileUploadHandlerImpl9 impl = new DefaultFileUploadHandlerImpl9(clientGuid, null, clientInfo,
                        userGuid, displayName);
                impl.saveAttach(frameAttachStorage);
                attachGuid = frameAttachStorage.getAttachGuid();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            if (item.getSrc().indexOf("?preAttachGuid=") != -1)
            {
                // Without a stream, the text after "?preAttachGuid=" is taken as an existing
                // attachment guid, which is rebound to the non-blank client guid and client info
                // and updated. A source without that marker returns null.
                attachGuid = item.getSrc().split("\\?preAttachGuid=")[1];
                FrameAttachInfo info = attachService.getAttachInfoDetail(attachGuid);
                if (StringUtil.isNotBlank(clientGuid))
                {
                    info.setCliengGuid(clientGuid);
                }
                if (StringUtil.isNotBlank(clientInfo))
                {
                    info.setCliengInfo(clientInfo);
                }
                attachService.updateAttach(info, null, null);
            }
        }
        return attachGuid;
    }
}
