/*
 * Bridges an upload widget's attachment callbacks to the attach service for one client record,
 * identified by clientGuid, clientTag and clientInfo, and writes operation logs from the current
 * user session. saveAttach handles two cases. With no stream it updates an existing attachment's
 * metadata. With a stream it builds a storage object and an attach record, lets the optional
 * AttachHandler9 veto before the save and observe after it, then returns a map describing the
 * file. completeAttachStorageUpload finishes a multipart upload and returns a result with a
 * download link. The attachment list and count are loaded lazily once and cached in fields; no
 * method here refreshes them after a save or delete.
 */
package com.quaralia.basic.faces.tree;

import com.quaralia.basic.authentication.UserSession;
import com.quaralia.basic.faces.fileupload.AttachHandler9;
import com.quaralia.basic.faces.fileupload.AttachStorage;
import com.quaralia.basic.faces.fileupload.FileUploadHandler9;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.attach.api.IAttachService;
import com.quaralia.frame.service.attach.entity.FrameAttachInfo;
import com.quaralia.frame.service.attach.entity.FrameAttachStorage;
import com.quaralia.frame.service.log.FrameLogUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DefaultFileUploadHandlerImpl9 implements FileUploadHandler9, Serializable
{
    private static final long serialVersionUID = -2797827455023391880L;

    /**
     * Looked up from the container by the field initializer, so every instance resolves the
     * service once when it is constructed.
     */
    private IAttachService attachService = (IAttachService) ContainerFactory.getContainInfo()
            .getComponent(IAttachService.class);

    /**
     * The empty-string defaults are always overwritten by the full constructor, so the shorter
     * constructors leave clientTag and clientInfo null rather than "".
     */
    private String clientTag = "";

    private String clientGuid = "";

    private String clientInfo = "";

    /**
     * Optional hook; when null, every upload with a stream is saved without a veto.
     */
    private AttachHandler9 attachHandler = null;

    private String uploadUserGuid;

    private String uploadUserDisplayName;

    /**
     * Cache for getAllAttach; null means not loaded yet.
     */
    private List<FrameAttachInfo> attachList;

    /**
     * Cache for getAllAttachCount; null means not loaded yet.
     */
    private Integer attachCount;

    /**
     * Each shorter constructor passes null for the next parameter and delegates down the chain to
     * the seven-argument constructor.
     */
    public DefaultFileUploadHandlerImpl9(String clientGuid, String uploadUserGuid, String uploadUserDisplayName) {
        this(clientGuid, null, uploadUserGuid, uploadUserDisplayName);
    }

    public DefaultFileUploadHandlerImpl9(String clientGuid, String clientTag, String uploadUserGuid,
            String uploadUserDisplayName) {
        this(clientGuid, clientTag, null, uploadUserGuid, uploadUserDisplayName);
    }

    public DefaultFileUploadHandlerImpl9(String clientGuid, String clientTag, String clientInfo, String uploadUserGuid,
            String uploadUserDisplayName) {
        this(clientGuid, clientTag, clientInfo, null, uploadUserGuid, uploadUserDisplayName);
    }

    public DefaultFileUploadHandlerImpl9(String clientGuid, String clientTag, String clientInfo,
            AttachHandler9 attachHandler, String uploadUserGuid, String uploadUserDisplayName) {
        this(clientGuid, clientTag, clientInfo, attachHandler, null, uploadUserGuid, uploadUserDisplayName);
    }

    /**
     * If a list is supplied, its size seeds the count, so getAllAttachCount never queries. For
     * example, a list of 3 gives a count of 3. With a null list, both the list and the count are
     * queried on first use.
     */
    public DefaultFileUploadHandlerImpl9(String clientGuid, String clientTag, String clientInfo,
            AttachHandler9 attachHandler, List<FrameAttachInfo> attachList, String uploadUserGuid,
            String uploadUserDisplayName) {
        this.clientGuid = clientGuid;
        this.clientTag = clientTag;
        this.clientInfo = clientInfo;
        this.attachHandler = attachHandler;
        this.attachList = attachList;
        this.uploadUserGuid = uploadUserGuid;
        this.uploadUserDisplayName = uploadUserDisplayName;
        if (attachList != null)
        {
            attachCount = attachList.size();
        }
    }

    @Override
    public Map<String, Object> saveAttach(AttachStorage attach)
    {
        Map<String, Object> result = new HashMap<String, Object>();
        // No input stream means the call only edits an existing attachment, found by attachGuid,
        // instead of storing content.
        if (attach.getIn() == null)
        {
            FrameAttachInfo info = attachService.getAttachInfoDetail(attach.getAttachGuid());
            // Only a secret-level change is applied and logged, using the session's ip, login,
            // unit and mac details.
            if (attach.isChangeSecretLevel()) {
                info.setFramemj(attach.getSecretLevel());
        		UserSession userSession= UserSession.getInstance();
        		FrameLogUtil.Operation.info(userSession.getIp(), userSession.getLoginID(), userSession.getUserGuid(), userSession.getDisplayName(),
                        "修改", "", "附件管理","", "", "Frame_AttachInfo", userSession.getBaseOUGuid(), userSession.getOuGuid(),
                        userSession.getMac(),"更新附件密级为"+attach.getSecretLevel()+",attachguid="+info.getAttachGuid(),new Date(),"","");  
            }
            // The update runs even when the secret level is unchanged.
            attachService.updateAttach(info, null);
        }
        else
        {
            // Defaults to saving; a handler may return false to skip the database insert, but its
            // after-save hook still runs below.
            boolean save = true;
            if (attachHandler != null)
            {
                save = attachHandler.beforeSaveAttachToDB(attach);
            }
            // The storage object mirrors the upload's fields and is what the after-save hook
            // receives.
            FrameAttachStorage frameAttachStorage = new FrameAttachStorage();
            frameAttachStorage.setContentType(attach.getContentType());
            frameAttachStorage.setAttachFileName(attach.getAttachFileName());
            frameAttachStorage.setContent(attach.getIn());
            frameAttachStorage.setServerPath(attach.getServerPath());
            frameAttachStorage.setAttachGuid(attach.getAttachGuid());
            frameAttachStorage.setSize(attach.getSize());
            frameAttachStorage.setCliengGuid(attach.getCliengGuid());
            frameAttachStorage.setCliengTag(attach.getCliengTag());
            if (attach.isBig()) {
                frameAttachStorage.setBig(true);
            }
            frameAttachStorage.setCustomerFilePath(attach.getCustomerFilePath());
            // Tag resolution: the upload's own tag wins, then this handler's clientTag, then the
            // rule file name when clientTag is blank. Example: clientTag "", rule name "contract"
            // and a blank upload tag give "contract"; an upload tag "x" gives "x".
            String tempClientTag = clientTag;
            if (StringUtil.isBlank(tempClientTag) && StringUtil.isNotBlank(attach.getRuleFileName()))
            {
                tempClientTag = attach.getRuleFileName();
            }
            String ctg = tempClientTag;
            if (StringUtil.isNotBlank(frameAttachStorage.getCliengTag()))
            {
                ctg = frameAttachStorage.getCliengTag();
            }
            // The guid is resolved the same way: the upload's guid if not blank, otherwise this
            // handler's clientGuid.
            String cguid = clientGuid;
            if (StringUtil.isNotBlank(frameAttachStorage.getCliengGuid()))
            {
                cguid = frameAttachStorage.getCliengGuid();
            }
            frameAttachStorage.setCliengTag(ctg);
            frameAttachStorage.setCliengGuid(cguid);
            // 插附件前需要把cliengtag、cliengguid回写到附件对象中
            attach.setCliengGuid(cguid);
            attach.setCliengTag(ctg);

            // True when there is no handler or the handler allowed the save.
            if (attachHandler == null || save)
            {

                FrameAttachInfo info = new FrameAttachInfo();
                info.setAttachFileName(frameAttachStorage.getAttachFileName());
                info.setContentType(frameAttachStorage.getContentType());
                // The web content type is set to the same value as the plain content type.
                info.setWebContentType(frameAttachStorage.getContentType());
                info.setAttachStorageGuid(frameAttachStorage.getAttachGuid());
                info.setCliengTag(ctg);
                // clientInfo always comes from this handler, never from the upload.
                info.setCliengInfo(clientInfo);
                info.setCliengGuid(cguid);
                info.setUploadUserGuid(uploadUserGuid);
                info.setUploadUserDisplayName(uploadUserDisplayName);
                info.setAttachGroupGuid(attach.getAttachGroupGuid());
                info.setMd5ID(attach.getMd5ID());
                info.setSliceSize(attach.getSliceSize());
                info.setFileBlockSqNo(attach.getFileBlockSqNo());
                info.setUploadGuid(attach.getUploadGuid());
                info.setFinish(attach.isFinish());
                info.setCustomerFilePath(attach.getCustomerFilePath());
                info.setClamScaned(attach.getClamScaned());
                // The secret level is only copied when present, leaving the record's own default
                // otherwise.
                if (attach.getSecretLevel() != null) {
                    info.setFramemj(attach.getSecretLevel());
                }
                frameAttachStorage.setContent(attach.getIn());
                frameAttachStorage.setSize(attach.getSize());

                // The length uses the upload's size string when it is not blank, and falls back to
                // the storage object's size otherwise.
                if (attach != null && StringUtil.isNotBlank(attach.getSize()))
                {
                    info.setAttachLength(attach.getSize());
                }
                else
                {
                    info.setAttachLength(frameAttachStorage.getSize());
                }
                // Static upload on the service interface. Its result is either a FrameAttachInfo
                // describing the stored file or a map that is returned as is.
                Object uploadResult = IAttachService.upload(info, frameAttachStorage.getContent());
                // Copies the guid that info holds after the upload back onto the caller's attach
                // object.
                attach.setAttachGuid(info.getAttachGuid());
                // The big-file flag is only written back when the storage object has one set.
                if (frameAttachStorage.getBig() != null)
                {
                    attach.setBig(frameAttachStorage.getBig());
                }
                // 上传返回附件信息时，记下文件的保存位置以及连接串名字；否则直接返回上传结果
                if (uploadResult instanceof FrameAttachInfo)
                {
                    // Keeps the storage location so the after-save hook can see where the content
                    // went.
                    frameAttachStorage
                            .setAttachConnectionStringName(((FrameAttachInfo) uploadResult).getAttachConnectionStringName());
                    frameAttachStorage.setFilePath(((FrameAttachInfo) uploadResult).getFilePath());
                    result.put("attachGuid", ((FrameAttachInfo) uploadResult).getAttachGuid());
                    result.put("attachFileName", ((FrameAttachInfo) uploadResult).getAttachFileName());
                }
                else
                {
                    // A non-FrameAttachInfo result replaces the empty map and becomes the method's
                    // return value.
                    result = (Map<String, Object>) uploadResult;
                }
                // 插入上传日志
                insertuploadLog(info);
            }
            if (attachHandler != null)
            {
                // Runs whether or not the save was vetoed. In the vetoed case the storage object
                // has no connection string name or file path.
                attachHandler.afterSaveAttachToDB(frameAttachStorage);
            }
        }
        // The metadata-only path always returns an empty map.
        return result;
    }

    @Override
    public void deleteAttach(String attachGuid)
    {
        // The record is built from the guid alone, so the file name in the log text comes from
        // that freshly built object.
        FrameAttachInfo info = new FrameAttachInfo(attachGuid);
        attachService.deleteAttach(info);
        // 删除附件日志
        UserSession userSession = UserSession.getInstance();
        String operateContent = "删除附件，附件标识：" + attachGuid + ",附件名称" + info.getAttachFileName();
        FrameLogUtil.Operation.info(userSession.getIp(), userSession.getLoginID(), userSession.getUserGuid(),
                userSession.getDisplayName(), "删除附件", "", "附件管理", operateContent, "", "Frame_AttachInfo",
                userSession.getBaseOUGuid(), userSession.getOuGuid(), userSession.getMac(), operateContent, new Date(), "",
                "");
    }

    @Override
    public List<FrameAttachInfo> getAllAttach()
    {
        // Loaded once, filtered by client guid, tag and info, and sorted by upload time ascending.
        // A null answer becomes an empty list, so callers never get null.
        if (attachList == null)
        {
            FrameAttachInfo info = new FrameAttachInfo();
            info.setCliengGuid(clientGuid);
            info.setCliengTag(clientTag);
            info.setCliengInfo(clientInfo);
            info.setSortKey("uploadDateTime");
            info.setSortDir("asc");
            attachList = attachService.getAttachInfoList(info, null, null);
            if (attachList == null)
            {
                attachList = new ArrayList<FrameAttachInfo>();
            }
        }
        return attachList;
    }

    @Override
    public int getAllAttachCount()
    {
        // Uses the same filter without sorting; a null answer is stored as 0. The count is cached
        // apart from the list, so the two can be loaded at different times.
        if (attachCount == null)
        {
            FrameAttachInfo info = new FrameAttachInfo();
            info.setCliengGuid(clientGuid);
            info.setCliengTag(clientTag);
            info.setCliengInfo(clientInfo);
            attachCount = attachService.getAttachInfoCount(info, null, null);
            if (attachCount == null)
            {
                attachCount = 0;
            }
        }
        return attachCount;
    }

    @Override
    public String getScanUrl()
    {
        // Read from configuration on every call.
        return ConfigUtil.getConfigValue("scanUrl");
    }

    @Override
    public String getDownloadUrl()
    {
        return ConfigUtil.DOWNLOADURL;
    }

    @Override
    public String getPostUrl()
    {
        // A post URL is only given in cluster mode; otherwise the empty string is returned.
        if (ConfigUtil.isEnableCluster())
        {
            return ConfigUtil.UPLOADURL;
        }
        else
        {
            return "";
        }
    }

    /**
     * Finalizes a multipart upload. A null storage yields an empty map, with no service call,
     * handler call or log.
     */
    public Map<String, Object> completeAttachStorageUpload(AttachStorage storage)
    {
        Map<String, Object> result = new HashMap<String, Object>();
        if (storage != null)
        {
            FrameAttachInfo attachInfo = new FrameAttachInfo();
            // A blank guid gets a fresh random UUID, so the completed record always has an
            // identifier.
            if (StringUtil.isBlank(storage.getAttachGuid()))
            {
                attachInfo.setAttachGuid(UUID.randomUUID().toString());
            }
            else
            {
                attachInfo.setAttachGuid(storage.getAttachGuid());
            }

            attachInfo.setAttachFileName(storage.getAttachFileName());
            attachInfo.setContentType(storage.getContentType());
            attachInfo.setCliengTag(storage.getCliengTag());
            attachInfo.setCliengGuid(storage.getCliengGuid());
            attachInfo.setStorageType(storage.getStorageType());
            attachInfo.setFilePath(storage.getFilePath());
            attachInfo.setSliceSize(storage.getSliceSize());
            attachInfo.setMd5ID(storage.getMd5ID());
            attachInfo.setUploadGuid(storage.getUploadGuid());
            attachInfo.setFileBlockSqNo(storage.getFileBlockSqNo());
            attachInfo.setAttachLength(storage.getSize());
            attachInfo.setFinish(storage.isFinish());
            // These overwrite the client guid and tag copied from storage above, so the record
            // always carries this handler's guid, tag and info.
            attachInfo.setCliengGuid(clientGuid);
            attachInfo.setCliengTag(clientTag);
            attachInfo.setCliengInfo(clientInfo);
            attachInfo.setUploadUserGuid(uploadUserGuid);
            attachInfo.setUploadUserDisplayName(uploadUserDisplayName);

            // The service's returned record supplies the guid, name, length and location reported
            // back, not attachInfo.
            FrameAttachInfo rtnValue = attachService.completeMultipartUpload(attachInfo);
            result.put("isFileFinished", true);
            result.put("attachGuid", rtnValue.getAttachGuid());
            // The query separator depends on the configured URL. Example: "/dl?x=1" gives
            // "/dl?x=1&attachGuid=abc", and "/dl" gives "/dl?attachGuid=abc".
            boolean flag = getDownloadUrl().indexOf('?') >= 0;
            result.put("downloadUrl", getDownloadUrl() + (flag ? "&" : "?") + "attachGuid=" + rtnValue.getAttachGuid());
            result.put("attachFileName", rtnValue.getAttachFileName());
            result.put("attachLength", rtnValue.getAttachLength());

            // Only the after-save hook is called here; unlike saveAttach, there is no before-save
            // veto.
            if (attachHandler != null)
            {
                FrameAttachStorage frameAttachStorage = new FrameAttachStorage();
                frameAttachStorage.setContentType(storage.getContentType());
                frameAttachStorage.setAttachFileName(storage.getAttachFileName());
                frameAttachStorage.setContent(storage.getIn());
                frameAttachStorage.setServerPath(storage.getServerPath());
                frameAttachStorage.setAttachGuid(rtnValue.getAttachGuid());
                frameAttachStorage.setSize(storage.getSize());
                if (storage.isBig()) {
                    frameAttachStorage.setBig(true);
                }
                frameAttachStorage.setCustomerFilePath(storage.getCustomerFilePath());
                // Tag and guid are resolved with the same precedence as in saveAttach, with the
                // rule file name used when clientTag is blank.
                String tempClientTag = clientTag;
                if (StringUtil.isBlank(tempClientTag) && StringUtil.isNotBlank(storage.getRuleFileName()))
                {
                    tempClientTag = storage.getRuleFileName();
                }
                String ctg = tempClientTag;
                if (StringUtil.isNotBlank(frameAttachStorage.getCliengTag()))
                {
                    ctg = frameAttachStorage.getCliengTag();
                }
                String cguid = clientGuid;
                if (StringUtil.isNotBlank(frameAttachStorage.getCliengGuid()))
                {
                    cguid = frameAttachStorage.getCliengGuid();
                }
                frameAttachStorage.setCliengTag(ctg);
                frameAttachStorage.setCliengGuid(cguid);
                // Passes the completed upload's connection string name and file path on to the
                // hook.
                frameAttachStorage.setAttachConnectionStringName(rtnValue.getAttachConnectionStringName());
                frameAttachStorage.setFilePath(rtnValue.getFilePath());
                attachHandler.afterSaveAttachToDB(frameAttachStorage);
            }
            // 插入上传日志
            insertuploadLog(attachInfo);
        }
        return result;
    }

    /**
     * Exposes the hook so callers can check whether saves are intercepted.
     */
    public AttachHandler9 getAttachHandler()
    {
        return attachHandler;
    }

    /**
     * 上传日志
     * 
     * @param attachInfo
     */
    private void insertuploadLog(FrameAttachInfo attachInfo)
    {
        // Logs each upload with the current session's identity. Only the attachment guid goes into
        // the log text, taken from the record passed in.
        UserSession userSession = UserSession.getInstance();
        FrameLogUtil.Operation.info(userSession.getIp(), userSession.getLoginID(), userSession.getUserGuid(),
                userSession.getDisplayName(), "上传", "", "附件管理", "", "", "Frame_AttachInfo", userSession.getBaseOUGuid(),
                userSession.getOuGuid(), userSession.getMac(), "上传附件:attachguid=" + attachInfo.getAttachGuid(), new Date(), "",
                "");
    }
}
