/*
 * Handles upload-control requests by reflection onto its own public methods, converting each
 * parameter from the request first. Save and finish results are merged with extraDatas, which is
 * shared state for every answer this model returns. Apart from the static status query, all
 * storage work goes through the handler passed to the constructor.
 */
package com.quaralia.basic.faces.fileupload;

import com.alibaba.fastjson.util.TypeUtils;
import com.quaralia.basic.faces.util.DataUtil;
import com.quaralia.core.dto.Component;
import com.quaralia.core.dto.RequestContext;
import com.quaralia.core.dto.model.RequestModel;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.core.utils.web.WebUtil;
import com.quaralia.frame.service.attach.api.IAttachService;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 上传控件的服务端模型：上传前查询、保存、完成分片、列出与删除附件。
 * 控件请求的子动作由参数 &lt;控件id&gt;_action（或 uploader_action）指定，按名称调用本模型的同名方法
 * （或 handle/query 加首字母大写的动作名，如 upload → handleUpload）；AttachStorage 参数取自上传的文件与请求参数，
 * 其他参数取同名的请求参数。没有子动作时应答控件的附件列表与地址。
 */
public class FileUploadModel9 implements Serializable, RequestModel
{
    private static final long serialVersionUID = 1L;

    /**
     * Must be non-null: every action except queryFileStatus calls it, and so does the default
     * listing.
     */
    private FileUploadHandler9 handler;

    /**
     * 随上传应答一起返回页面的附加数据（msg、url 等）
     */
    private Map<String, Object> extraDatas = new HashMap<>();

    public FileUploadModel9(FileUploadHandler9 handler)
    {
        this.handler = handler;
    }

    public FileUploadHandler9 getHandler()
    {
        return handler;
    }

    public Map<String, Object> getExtraDatas()
    {
        return extraDatas;
    }

    /**
     * 上传前的查询（分片与秒传检查）
     */
    public Map<String, Object> queryFileStatus(AttachStorage storage)
    {
        // A static call on the service interface, so it does not depend on the handler.
        return IAttachService.queryFileStatus(storage);
    }

    /**
     * 保存一个上传文件，结果中附带 extraDatas
     */
    public Map<String, Object> handleUpload(AttachStorage attach)
    {
        // extraDatas overrides keys of the same name in the handler's result. For example, handler
        // msg=ok plus extra msg=done yields msg=done.
        return withExtra(handler.saveAttach(attach));
    }

    /**
     * 完成分片上传
     */
    public Map<String, Object> finishUpload(AttachStorage storage)
    {
        return withExtra(handler.completeAttachStorageUpload(storage));
    }

    public void deleteAttach(String attachGuid)
    {
        handler.deleteAttach(attachGuid);
    }

    /**
     * 控件中列出的附件
     */
    public List<?> getAttachList()
    {
        return handler.getAllAttach();
    }

    @Override
    public Object handle(RequestContext context)
    {
        HttpServletRequest req = WebUtil.getMultipartRequest(context.getReq());
        String action = null;
        // The first component whose id_action parameter is non-blank wins, because action is only
        // replaced while still blank. With components up1 and up2 where only up2_action=upload is
        // sent, the result is upload.
        for (Component item : context.getComponents()) {
            action = StringUtil.isBlank(action) ? req.getParameter(item.getId() + "_action") : action;
        }
        // uploader_action is only a fallback when no component carries its own action.
        action = StringUtil.isBlank(action) ? req.getParameter("uploader_action") : action;
        // With no action, the answer is the data the control needs to render, and extraDatas is
        // not added.
        if (StringUtil.isBlank(action)) {
            Map<String, Object> data = new HashMap<>();
            data.put("attachList", getAttachList());
            data.put("attachCount", handler.getAllAttachCount());
            data.put("downloadUrl", handler.getDownloadUrl());
            data.put("postUrl", handler.getPostUrl());
            data.put("scanUrl", handler.getScanUrl());
            return data;
        }
        Method method = findMethod(action);
        if (method == null) {
            // An unknown action fails instead of falling back to the listing.
            throw new IllegalArgumentException("上传控件不支持的操作：" + action);
        }
        Parameter[] params = method.getParameters();
        Object[] args = new Object[params.length];
        // Each AttachStorage parameter gets a fresh bean from storageOf, and other parameters are
        // converted from the request parameter of the same name. That lookup needs compiled
        // parameter names; without them, getName returns arg0, arg1 and the lookups find nothing.
        for (int i = 0; i < params.length; i++) {
            args[i] = params[i].getType() == AttachStorage.class ? storageOf(req)
                    : TypeUtils.castToJavaBean(req.getParameter(params[i].getName()), params[i].getType());
        }
        try {
            return method.invoke(this, args);
        }
        catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        catch (InvocationTargetException e) {
            // Runtime exceptions from the action are rethrown unchanged and checked ones are
            // wrapped, so callers only ever see unchecked exceptions.
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                    : new IllegalStateException(e.getCause());
        }
    }

    /**
     * 动作对应的公共方法：同名，或 handle/query 前缀；只在本模型（及子类）声明的方法中找
     */
    private Method findMethod(String action)
    {
        // Only the first letter is upper-cased. For example, fileStatus gives the candidates
        // fileStatus, handleFileStatus and queryFileStatus, tried in that order, and the third
        // matches.
        String cap = Character.toUpperCase(action.charAt(0)) + action.substring(1);
        for (String name : new String[] {action, "handle" + cap, "query" + cap }) {
            for (Method m : getClass().getMethods()) {
                // Excluding the name handle stops an action from reaching the dispatcher itself.
                // The declaring-class check leaves out methods declared in Object or RequestModel.
                // If a name is overloaded, the first one returned by getMethods is used.
                if (m.getName().equals(name) && !"handle".equals(name)
                        && FileUploadModel9.class.isAssignableFrom(m.getDeclaringClass())) {
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * 请求中的文件与同名参数（attachGuid、md5ID、uploadGuid、fileBlockSqNo…；fileName 即 attachFileName）
     */
    private static AttachStorage storageOf(HttpServletRequest req)
    {
        // Copied into a new map so the fileName alias can be added without touching the request's
        // own map.
        Map<String, Object> params = new HashMap<>(WebUtil.getRequestParameterMap(req));
        // An explicit attachFileName wins over fileName.
        if (params.containsKey("fileName") && !params.containsKey("attachFileName")) {
            params.put("attachFileName", params.get("fileName"));
        }
        AttachStorage storage = TypeUtils.castToJavaBean(params, AttachStorage.class);
        try {
            // Only the first file is used; any further files in the same request are ignored.
            List<AttachStorage> files = DataUtil.getFileList(req);
            if (!files.isEmpty()) {
                AttachStorage file = files.get(0);
                storage.setIn(file.getIn());
                storage.setSize(file.getSize());
                storage.setContentType(file.getContentType());
                // The file's own name is only a last resort, after attachFileName and fileName.
                if (StringUtil.isBlank(storage.getAttachFileName())) {
                    storage.setAttachFileName(file.getAttachFileName());
                }
            }
        }
        catch (IOException e) {
            // The IO failure is rethrown unchecked so that handle needs no throws clause.
            throw new IllegalStateException(e);
        }
        return storage;
    }

    private Map<String, Object> withExtra(Map<String, Object> result)
    {
        // A new map is built each time, so neither the handler's result nor extraDatas is
        // modified. A null result yields just the extras.
        Map<String, Object> answer = new HashMap<>();
        if (result != null) {
            answer.putAll(result);
        }
        answer.putAll(extraDatas);
        return answer;
    }
}
