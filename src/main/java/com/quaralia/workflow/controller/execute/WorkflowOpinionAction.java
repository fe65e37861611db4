/*
 * Serves the common-opinion parts of a workflow page, all for the session user. Two read methods
 * build a JSON parameter object from request parameters, the session user guid and caller-supplied
 * options, and pass it to the workflow page API, which returns the opinion list or the opinion
 * template as a string. opinionCtrlForOperationPage wraps its single argument as "showmode" and
 * delegates to opinionCtrl. addintoopinion validates a new private opinion text, stores it and
 * reports the outcome through callback parameters.
 */
package com.quaralia.workflow.controller.execute;

import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.metadata.opinion.api.IOpinionService;
import com.quaralia.frame.service.metadata.opinion.entity.FrameOpinion;
import com.quaralia.workflow.service.core.api.IWFInitPageAPI9;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("workflowopinionaction")
@Scope("request")
public class WorkflowOpinionAction extends BaseController
{

    @Autowired
    private IWFInitPageAPI9 wfInitPageAPI9;
    @Autowired
    private IOpinionService opinionService;

    @Override
    public void pageLoad() {
    }

    /**
     * 常用意见部分内容接口，dataOptions 中的参数一并传给流程接口
     */
    public String opinionCtrl(Map<String, String> dataOptions) {
        // Keys are written in a fixed order: pviguid, an optional handletype, userguid, then every
        // dataOptions entry. Because dataOptions comes last, an option with the same key replaces
        // the earlier value. For example, {"showmode":"1"} adds showmode next to pviguid and
        // userguid.
        JSONObject jsonobject = new JSONObject();

        String processVersionInstanceGuid = this.getRequestParameter("ProcessVersionInstanceGuid");
        String handletype = this.getRequestParameter("handleType");
        jsonobject.put("pviguid", processVersionInstanceGuid);
        // handletype is sent only when non-blank, so the API sees the key missing rather than
        // empty.
        if (StringUtil.isNotBlank(handletype)) {
            jsonobject.put("handletype", handletype);
        }
        jsonobject.put("userguid", userSession.getUserGuid());
        // A null or empty options map adds nothing and is not an error.
        if (dataOptions != null && dataOptions.size() > 0) {
            Set<String> names = dataOptions.keySet();
            for (String name : names) {
                jsonobject.put(name, dataOptions.get(name));
            }
        }
        return wfInitPageAPI9.init_getOpinionList(jsonobject.toString());
    }

    /**
     * 公共意见浮层，dataOptions 中的参数一并传给流程接口
     */
    public String floatOpinionCtrl(Map<String, String> dataOptions) {
        // Builds the same parameters as opinionCtrl with workitemguid added, but asks the API for
        // the opinion template instead of the list.
        JSONObject jsonobject = new JSONObject();
        String workitemGuid = this.getRequestParameter("WorkItemGuid");
        String handletype = this.getRequestParameter("handleType");

        jsonobject.put("workitemguid", workitemGuid);
        String processVersionInstanceGuid = this.getRequestParameter("ProcessVersionInstanceGuid");
        jsonobject.put("pviguid", processVersionInstanceGuid);
        if (StringUtil.isNotBlank(handletype)) {
            jsonobject.put("handletype", handletype);
        }
        jsonobject.put("userguid", userSession.getUserGuid());
        if (dataOptions != null && dataOptions.size() > 0) {
            Set<String> names = dataOptions.keySet();
            for (String name : names) {
                jsonobject.put(name, dataOptions.get(name));
            }
        }
        return wfInitPageAPI9.init_getOpinionTemplate(jsonobject.toString());
    }

    /**
     * 添加意见
     */
    public void addintoopinion(String txtOpinion) {
        // Blank text returns without setting any callback parameter. Otherwise the checks run in
        // this order: quote characters, then a length over 500, then duplicates; the first failure
        // sets the message.
        if (StringUtil.isNotBlank(txtOpinion)) {
            String strScript = "";
            // Special characters are reverted before validation, so the quote check and the length
            // check apply to the reverted text, which is also the text that gets stored.
            txtOpinion = StringUtil.revertWorkFlowSpecialChar(txtOpinion);
            // 判断意见名称是否有非法字符
            if (!(txtOpinion.indexOf('\'') >= 0 || txtOpinion.indexOf('\"') >= 0)) {
                // 判断意见名称长度是否太长
                if (txtOpinion.length() > 500) {
                    strScript = "意见名称太长";
                }
                else {
                    // 重复性判断
                    List<FrameOpinion> listOpinion = opinionService.paginatorPrivateOpinion(userSession.getUserGuid(),
                            txtOpinion, -1, -1).getList();
                    if (!listOpinion.isEmpty()) {
                        strScript = "该名称已经存在";
                    }
                    else {
                        // A fresh random guid identifies the new opinion. It is returned to the
                        // page as "opinionguid" only on this success path.
                        String OpinionGuid = UUID.randomUUID().toString();
                        FrameOpinion opinion = new FrameOpinion();
                        opinion.setOpinionGuid(OpinionGuid);
                        opinion.setOpinionText(txtOpinion);
                        // New opinions get order number 0 and an empty base OU guid.
                        opinion.setOrderNumber(0);
                        opinion.setUserGuid(userSession.getUserGuid());
                        opinion.setBaseOuGuid("");
                        this.opinionService.insertOpinion(opinion);
                        addCallbackParam("opinionguid", OpinionGuid);
                        strScript = "添加成功";
                    }
                }
            }
            else {
                strScript = "意见名称有非法字符，请重新填写";
            }
            // Every branch reached here has set exactly one message, so the page always gets a
            // "message" parameter for non-blank input.
            addCallbackParam("message", l(strScript));
        }
    }

    /**
     * 常用意见部分，dataOptions 作为 showmode 传入
     */
    public String opinionCtrlForOperationPage(String dataOptions) {
        // A blank argument leaves the map empty, so opinionCtrl sends no showmode key.
        Map<String, String> map = new HashMap<String, String>(16);
        if (StringUtil.isNotBlank(dataOptions)) {
            map.put("showmode", dataOptions);
        }
        return opinionCtrl(map);
    }
}
