/*
 * Backs a workflow handling page: it loads the process version instance and, when a work item GUID
 * is given, the work item, then answers the page's button actions with JSON strings. pageLoad
 * fills pvi, item and the GUID fields, and getPageUrlOfOperate and addActivity read them
 * afterwards, so pageLoad has to run first on the same request-scoped instance.
 * getPageUrlOfOperate and getoperate add the session user to the page's JSON and pass it to the
 * init-page and engine services. addActivity passes the selected users to addActivityList as
 * handlers and then submits an operation of type 10 to the engine. getoperate turns engine errors
 * into a short message the page can show.
 */
package com.quaralia.workflow.controller.demo;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.convert.ConvertUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.workflow.controller.execute.WorkflowBaseController;
import com.quaralia.workflow.service.common.custom.ProcessVersionInstance;
import com.quaralia.workflow.service.common.entity.config.WorkflowActivityOperation;
import com.quaralia.workflow.service.common.entity.execute.WorkflowWorkItem;
import com.quaralia.workflow.service.common.entity.organization.WorkflowUser;
import com.quaralia.workflow.service.core.api.IWFCustomAPI9;
import com.quaralia.workflow.service.core.api.IWFDefineAPI9;
import com.quaralia.workflow.service.core.api.IWFEngineAPI9;
import com.quaralia.workflow.service.core.api.IWFInitPageAPI9;
import com.quaralia.workflow.service.core.api.IWFInstanceAPI9;
import com.quaralia.workflow.service.organ.api.IWFOrganAPI9;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 处理页面评审信息收集类
 */
@RestController("customhandlemainaction")
@Scope("request")
public class CustomHandleMainAction extends WorkflowBaseController
{
    /**
     * GUID of the work item being handled, read from the WorkItemGuid request parameter;
     * addActivity sends it as workitemguid in its operate request.
     */
    private String workitemGuid;
    /**
     * Starts as the ProcessVersionInstanceGuid request parameter and is replaced by the work
     * item's own value once a work item is loaded.
     */
    private String processVersionInstanceGuid;

    @Autowired
    private IWFInitPageAPI9 wfInitPageAPI9;

    @Autowired
    private IWFDefineAPI9 wfDefineAPI9;

    @Autowired
    private IWFEngineAPI9 wfEngineAPI9;

    @Autowired
    private IWFInstanceAPI9 wfInstanceAPI9;

    /**
     * Injected, but addActivity replaces it with the component fetched from ContainerFactory
     * before using it.
     */
    @Autowired
    private IWFCustomAPI9 wfCustomAPI9;

    /**
     * Resolves each GUID in addActivity to a WorkflowUser, whose display name becomes part of the
     * activity name.
     */
    @Autowired
    private IWFOrganAPI9 wforganapi9;

    /**
     * Null until pageLoad looks it up; getPageUrlOfOperate and addActivity pass it to the define,
     * custom and engine calls.
     */
    private ProcessVersionInstance pvi = null;
    /**
     * Set by pageLoad only when WorkItemGuid is non-blank, or through setItem; addActivity hands
     * it to addActivityList.
     */
    private WorkflowWorkItem item;

    @Override
    public void pageLoad() {
        this.workitemGuid = this.getRequestParameter("WorkItemGuid");
        this.setProcessVersionInstanceGuid(this.getRequestParameter("ProcessVersionInstanceGuid"));
        // The instance is loaded before the work item because getWorkItem takes it as an argument.
        this.pvi = this.wfInstanceAPI9.getProcessVersionInstance(this.processVersionInstanceGuid);// 上个步骤中传过来的
        if (StringUtil.isNotBlank(this.workitemGuid)) {
            this.item = this.wfInstanceAPI9.getWorkItem(this.pvi, this.workitemGuid);
            // From here the getter reports the instance GUID stored on the work item rather than
            // the request value.
            this.setProcessVersionInstanceGuid(item.getProcessVersionInstanceGuid());
            this.wfDefineAPI9.WorkflowDefine(this.pvi);
        }
    }

    /**
     * 处理按钮提交前调用
     */
    public void submit() {

    }

    /**
     * 保存表单
     */
    public boolean saveForm() {
        return true;
    }

    /**
     * 按钮操作步骤信息和Url
     */
    public String getPageUrlOfOperate(String data) {
        JSONObject jsonobject = JSONObject.parseObject(data);
        // The request is enriched before it goes to the service: session user GUID,
        // ishandleendactivity set to true, and for batch handling an otherurlparam such as
        // batchHandleGuid=abc when the batchHandleGuid request parameter is abc.
        jsonobject.put("userguid", this.userSession.getUserGuid());
        jsonobject.put("ishandleendactivity", true);
        if (StringUtil.isNotBlank(this.getRequestParameter("batchHandleGuid"))) {
            String otherurlparam = new StringBuilder().append("batchHandleGuid=")
                    .append(this.getRequestParameter("batchHandleGuid")).toString();
            jsonobject.put("otherurlparam", otherurlparam);
        }
        // The input must contain an operationguid key; a blank value yields an empty
        // WorkflowActivityOperation below instead of a lookup.
        String operationGuid = jsonobject.get("operationguid").toString();
        JSONObject returnobject = JSONObject
                .parseObject(this.wfInitPageAPI9.init_getPageUrlOfOperate(jsonobject.toString()));
        WorkflowActivityOperation operation = StringUtil.isNotBlank(operationGuid)
                ? this.wfDefineAPI9.getActOperation(this.pvi, operationGuid) : new WorkflowActivityOperation();
        // When the service marks the operation as default, the enriched request itself is returned
        // with operationname and isdefoperation added; otherwise the service response is returned
        // with the operation's type.
        if (returnobject.containsKey("isdefoperation")) {
            boolean isdefault = ConvertUtil.convertStringToBoolean(returnobject.get("isdefoperation").toString());
            if (isdefault) {
                jsonobject.put("operationname", operation.getOperationName());
                jsonobject.put("isdefoperation", isdefault);
                return jsonobject.toString();
            }
        }
        returnobject.put("operationtype", operation.getOperationType());
        return returnobject.toString();

    }

    /**
     * 按钮操作入口. <br/>
     * 可以自行添加参数
     */
    public String getoperate(String data) {
        JSONObject jsonobject = JSONObject.parseObject(data);
        // Session user GUID and display name are added to whatever the page sent before the engine
        // call.
        jsonobject.put("userguid", this.userSession.getUserGuid());
        jsonobject.put("displayname", this.userSession.getDisplayName());
        String json = jsonobject.toString();
        // 返回信息,操作成功时message为空字符串
        // 不为空则直接显示message中的信息.
        JSONObject returnjsonobject = new JSONObject();
        returnjsonobject.put("message", "");
        // On success the reply stays {"message":""}, which the page reads as success; an exception
        // from operate is caught and its message is returned instead of being thrown.
        try {
            wfEngineAPI9.operate(json);
        }
        catch (Exception e) {
            e.printStackTrace();
            String message = e.getMessage();
            // Only the segment after the first full-width colon is kept: "Error：step closed"
            // yields "step closed", and "a：b：c" yields "b"; a message without that colon is passed
            // on unchanged.
            if (StringUtil.isNotBlank(e.getMessage()) && e.getMessage().indexOf('：') > -1) {
                String[] parts = e.getMessage().split("：");
                if (parts.length > 1) {
                    message = parts[1];
                }
            }
            returnjsonobject.put("message", message);
        }
        return returnjsonobject.toString();
    }

    /**
     * Builds the {operationtype, message} reply; a null or blank message such as "  " is sent as
     * "".
     */
    private String finaloperate(String message, WorkflowActivityOperation operation) {
        JSONObject returnjsonobject = new JSONObject();
        try {
            returnjsonobject.put("operationtype", operation.getOperationType());
            if (StringUtil.isBlank(message)) {
                message = "";
            }
            returnjsonobject.put("message", message);
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return returnjsonobject.toString();
    }

    public String addActivity(String data) {
        // Expects the selected user GUIDs joined by -=- before an optional _SPLIT_ marker: for
        // "g1-=-g2_SPLIT_rest" the GUIDs are g1 and g2, and "rest" is ignored.
        String[] userGuid = data.split("_SPLIT_");
        String guidlist = userGuid[0];
        String[] guids = guidlist.split("-=-");
        wfCustomAPI9 = (IWFCustomAPI9) ContainerFactory.getContainInfo().getComponent(IWFCustomAPI9.class);
        JSONObject jsonobject = new JSONObject();
        try {
            JSONArray handlerlist = new JSONArray();
            for (int n = 0; n < guids.length; n++) {
                WorkflowUser user = this.wforganapi9.getUserByUserGuid(guids[n]);
                // A GUID is kept only when it is non-blank and resolves to a user with a non-blank
                // GUID, so unknown entries are dropped rather than failing; if none pass, an empty
                // handlerlist is sent.
                if (!StringUtil.isBlank(guids[n]) && user != null && !StringUtil.isBlank(user.getUserGuid())) {
                    JSONObject handler = new JSONObject();
                    handler.put("handlerguid", guids[n]);
                    handler.put("type", 30);
                    handler.put("activityname", user.getDisplayName() + "审核");
                    handlerlist.add(handler);
                }
            }
            jsonobject.put("handlerlist", handlerlist);
            jsonobject.put("activitylistaddtype", 10);
            jsonobject.put("ishandleractivity", true);
            // Runs before the XML is read with getXml for the same pvi, and the operate request
            // below carries that XML.
            wfCustomAPI9.addActivityList(pvi, this.item, jsonobject.toString());
            // 添加通过操作
            jsonobject = new JSONObject();
            jsonobject.put("workitemguid", workitemGuid);
            jsonobject.put("userguid", this.userSession.getUserGuid());
            jsonobject.put("operatetype", 10);
            jsonobject.put("xml", wfCustomAPI9.getXml(this.pvi, true));
            jsonobject.put("processguid", this.pvi.getPvi().getProcessGuid());
            jsonobject.put("processversionguid", this.pvi.getPvi().getProcessVersionGuid());
            jsonobject.put("processversioninstanceguid", this.pvi.getPvi().getProcessVersionInstanceGuid());
            // The engine result is not inspected, and only JSONException is caught here, so any
            // other exception from operate reaches the caller, unlike in getoperate.
            this.wfEngineAPI9.operate(jsonobject.toJSONString());
            WorkflowActivityOperation operation = new WorkflowActivityOperation();
            operation.setOperationType(10);
            // Whenever the calls above return normally the reply is
            // {"operationtype":10,"message":""}.
            return finaloperate("", operation);
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public String getProcessVersionInstanceGuid() {
        return processVersionInstanceGuid;
    }

    public void setProcessVersionInstanceGuid(String processVersionInstanceGuid) {
        this.processVersionInstanceGuid = processVersionInstanceGuid;
    }

    public WorkflowWorkItem getItem() {
        return item;
    }

    public void setItem(WorkflowWorkItem item) {
        this.item = item;
    }
}
