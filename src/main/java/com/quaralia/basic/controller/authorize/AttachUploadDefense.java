/*
 * Enforces per-action upload limits on multipart requests during the RESTOREVIEW_AFTER phase, and
 * only when the global file-number check is enabled. defense first calls getValidateUploaderMap,
 * which copies the action's count, type and size limits into this object's fields. It then rejects
 * the request if the total number of files exceeds fileNumLimit, and checkLimitTypeAndSize checks
 * each file's extension and size. Because the limits live in instance fields,
 * getValidateUploaderMap must run before the checks read them. Any violation throws
 * SecurityInterceptException with code ESD100002.
 */
package com.quaralia.basic.controller.authorize;

import com.quaralia.basic.authentication.UserSession;
import com.quaralia.basic.controller.SecurityDefenseLogCode;
import com.quaralia.basic.faces.fileupload.MultipartRequest;
import com.quaralia.core.annotation.scan.Authorize;
import com.quaralia.core.dto.Phase;
import com.quaralia.core.dto.RequestContext;
import com.quaralia.core.exception.enums.SecurityDefenseCodeEnum;
import com.quaralia.core.exception.security.SecurityInterceptException;
import com.quaralia.core.utils.collection.EpointCollectionUtils;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.regex.ValidatePageUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.core.utils.web.WebUtil;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * 附件上传安全验证防御
 * 
 */
@Authorize
public class AttachUploadDefense implements IAuthorize
{

    /**
     * 上传附件类型限制
     */
    private String limitType;

    /**
     * 上传附件数量限制
     */
    private Integer fileNumLimit;

    /**
     * 上传附件单个大小限制
     */
    private Integer fileSingleSizeLimit;

    /**
     * Always returns null; rejection happens only through the exceptions thrown here or in
     * checkLimitTypeAndSize.
     */
    @Override
    public String defense(RequestContext requestContext, UserSession userSession, Object action, String pageUrl)
    {

        if (ConfigUtil.isEnableFileNumLimitCheck())
        {
            HttpServletRequest request = requestContext.getReq();
            // 处理附件上传
            boolean isMultipart = ServletFileUpload.isMultipartContent(request);
            if (isMultipart)
            {
                // 获取文件上传请求
                HttpServletRequest req = (HttpServletRequest) WebUtil.getMultipartRequest(request);
                if (req instanceof MultipartRequest)
                {
                    MultipartRequest multipartRequest = (MultipartRequest) req;
                    Map<String, List<FileItem>> fileMaps = multipartRequest.getFileParams();
                    if (fileMaps != null && fileMaps.size() > 0)
                    {
                        // 读取上传限制配置
                        getValidateUploaderMap(requestContext);
                        // Counts files across all fields, including empty file inputs. Example:
                        // field "a" with 2 files and field "b" with 1 give 3, and with
                        // fileNumLimit 2 the request fails with message E100003(3, 2).
                        int filenum = 0;
                        for (List<FileItem> items : fileMaps.values()) {
                            filenum += items.size();
                        }
                        if (fileNumLimit != null && filenum > fileNumLimit)
                        {
                            throw new SecurityInterceptException(SecurityDefenseCodeEnum.ESD100002,
                                    SecurityDefenseLogCode.getInstance().getMsg("E100003",
                                            new Object[] {filenum, fileNumLimit }));
                        }
                        // The return value is ignored because a failed check throws.
                        checkLimitTypeAndSize(fileMaps);
                    }
                }
            }
        }
        return null;
    }

    @Override
    public Phase getPhase()
    {
        return Phase.RESTOREVIEW_AFTER;
    }

    public String getLimitType()
    {
        return limitType;
    }

    public void setLimitType(String limitType)
    {
        this.limitType = limitType;
    }

    public Integer getFileNumLimit()
    {
        return fileNumLimit;
    }

    public void setFileNumLimit(Integer fileNumLimit)
    {
        this.fileNumLimit = fileNumLimit;
    }

    public Integer getFileSingleSizeLimit()
    {
        return fileSingleSizeLimit;
    }

    public void setFileSingleSizeLimit(Integer fileSingleSizeLimit)
    {
        this.fileSingleSizeLimit = fileSingleSizeLimit;
    }

    /**
     * 根据当前请求读取附件上传的类型、数量、大小限制配置
     * 
     * @param requestContext
     */
    protected void getValidateUploaderMap(RequestContext requestContext)
    {
        // Resolves the lookup key. Without commondto the key is actionName plus "." plus cmd, for
        // example "uploadAction.save". With commondto, it is the "action" value of the first map
        // that has one; if no map has it, the bare action name stays.
        String actionName = requestContext.getActionName();
        Map<String, Map<String, String>> uploadMap = ValidatePageUtil.getValidateUploaderMapByActionName(actionName);

        String commondto = requestContext.getCommondto();
        if (StringUtil.isBlank(commondto))
        {
            actionName += ("." + requestContext.getCmd());
        }
        else
        {
            List<Map> listmap = JsonUtil.jsonToList(requestContext.getCommondto(), Map.class);
            if (listmap != null && !listmap.isEmpty())
            {
                for (Map<String, String> map : listmap)
                {
                    if (map.containsKey("action"))
                    {
                        actionName = map.get("action");
                        break;
                    }
                }
            }

        }

        // If the resolved key has no entries, the cmd alone is tried as the key.
        Map<String, String> actionMap = uploadMap.get(actionName);
        if (!EpointCollectionUtils.isNotEmptyMap(actionMap))
        {
            actionMap = uploadMap.get(requestContext.getCmd());
        }
        if (actionMap != null && actionMap.size() > 0)
        {
            // 类型、数量、大小
            String numLimit = actionMap.get("fileNumLimit");
            String typeLimit = actionMap.get("limitType");
            String sizeLimit = actionMap.get("fileSingleSizeLimit");
            // Only non-blank settings overwrite a field, so an absent setting leaves that field's
            // current value in place. A non-numeric count or size throws NumberFormatException.
            if (StringUtil.isNotBlank(numLimit))
            {
                this.fileNumLimit = Integer.valueOf(numLimit);
            }
            if (StringUtil.isNotBlank(typeLimit))
            {
                this.limitType = typeLimit;
            }
            if (StringUtil.isNotBlank(sizeLimit))
            {
                this.fileSingleSizeLimit = Integer.valueOf(sizeLimit);
            }
        }
    }

    /**
     * 若配置了附件控制，就校验附件大小和类型
     * 
     * @param fileMaps
     * @return
     */
    protected String checkLimitTypeAndSize(Map<String, List<FileItem>> fileMaps)
    {
        // Always returns null, since rtnValue is never reassigned.
        String rtnValue = null;
        for (Map.Entry<String, List<FileItem>> entry : fileMaps.entrySet())
        {
            // 校验每个字段下的所有文件
            for (FileItem file : entry.getValue())
            {
                String fileAllName = file.getName();
                // 未选择文件的空文件域（filename=""、无内容）不做类型和大小校验
                if (StringUtil.isBlank(fileAllName) && file.getSize() == 0)
                {
                    continue;
                }
                // Integer division truncates, so the limit is compared in whole KB. For example,
                // 2047 bytes gives 1, and with a limit of 1 the test "1 < 1" is false, so the file
                // passes.
                long fileSize = file.getSize() / 1024;

                // 类型判断 满足限制条件
                int index = fileAllName.lastIndexOf('.');
                // "Report.PDF" gives "pdf". A name without a dot gives "", which isTypeAllowed
                // rejects unless limitType is "*".
                String fileType = index < 0 ? "" : StringUtil.toLowerCase(fileAllName.substring(index + 1));
                if (StringUtil.isNotBlank(limitType))
                {
                    // isTypeAllowed is evaluated first; a limitType of exactly "*" then allows
                    // every extension.
                    if (!isTypeAllowed(limitType, fileType) && !"*".equals(limitType))
                    {
                        throw new SecurityInterceptException(SecurityDefenseCodeEnum.ESD100002,
                                SecurityDefenseLogCode.getInstance().getMsg("E100004",
                                        new Object[] {fileAllName, fileType, limitType }));
                    }
                }
                // 大小判断 满足限制条件
                if (fileSingleSizeLimit != null && fileSingleSizeLimit < fileSize)
                {
                    throw new SecurityInterceptException(SecurityDefenseCodeEnum.ESD100002,
                            SecurityDefenseLogCode.getInstance().getMsg("E100005",
                                    new Object[] {fileAllName, fileSize, fileSingleSizeLimit }));
                }
            }
        }
        return rtnValue;
    }

    /**
     * Splits limitType on runs of non-alphanumeric characters after lower-casing it. For example,
     * "jpg;PNG, doc" gives jpg, png and doc, so "png" matches. A leading separator yields an empty
     * token, which cannot match because a blank fileType returns false earlier.
     */
    private static boolean isTypeAllowed(String limitType, String fileType)
    {
        if (StringUtil.isBlank(fileType))
        {
            return false;
        }
        for (String type : StringUtil.toLowerCase(limitType).split("[^a-z0-9]+"))
        {
            if (fileType.equals(type))
            {
                return true;
            }
        }
        return false;
    }

}
