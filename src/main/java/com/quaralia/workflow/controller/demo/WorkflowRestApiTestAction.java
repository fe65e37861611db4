/*
 * Tests the workflow engine and init-page services by building request JSON in code, calling one
 * service method per test and returning the custom part of the reply. pageLoad runs only
 * testOperate and logs its output; this class calls none of the other public test methods. Each
 * test unwraps the reply the same way: the reply text is parsed into a map and its status entry is
 * parsed again. The test returns custom only when the status code equals the string "1", and an
 * empty string otherwise.
 */
package com.quaralia.workflow.controller.demo;

import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.workflow.service.core.api.IWFEngineAPI9;
import com.quaralia.workflow.service.core.api.IWFInitPageAPI9;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 *  流程rest接口测试类
 */
@RestController("workflowrestapitestaction")
@Scope("request")
public class WorkflowRestApiTestAction extends BaseController
{

    /**
     * Engine service used by testOperate; its operate result goes through JsonUtil.objectToJson
     * before it is parsed.
     */
    @Autowired
    private IWFEngineAPI9 wfEngineApi;
    /**
     * Init-page service whose init_ methods return JSON text, so those tests parse the reply
     * without serialising it first.
     */
    @Autowired
    private IWFInitPageAPI9 wfInitPageApi;

    @Override
    public void pageLoad() {
        // The logged value is empty when the engine's status code is not "1".
        String data = testOperate();// 输出接口调用返回信息
        log.info("======输出" + data);
    }

    /**测试操作接口
     * 调用接口,查看返回信息
     * @return String
     */
    public String testOperate() {
        String rtnValue = "";
        // The guard keeps the start message out of the log unless debug output is enabled.
        if (log.isDebugEnabled()) {
            log.debug("开始。。。。。");
        }
        JSONObject jsonobject = new JSONObject();
        // The request uses fixed GUIDs, so it only reaches data stored under exactly those keys;
        // operatetype is sent as 9.
        jsonobject.put("processversionguid", "2ddb4d21-cb4d-4db1-a664-d99728e9736c");
        jsonobject.put("sendguid", "45f0c5f9-cad2-49e6-887d-b38dfcbc23de");
        jsonobject.put("operatetype", 9);
        String json = jsonobject.toString();
        // operate's result is serialised to text so that it can be unwrapped the same way as the
        // init_ replies.
        String data = JsonUtil.objectToJson(wfEngineApi.operate(json));
        Map<String, Object> msg = JsonUtil.jsonToMap(data);
        // A reply without a status entry raises a NullPointerException here rather than producing
        // an empty result, since toString is called on the looked-up value.
        String result = msg.get("status").toString();
        Map<String, Object> statusMap = JsonUtil.jsonToMap(result);
        // equals against "1" matches only a string code; a numeric 1 in the map leaves rtnValue
        // empty.
        if ("1".equals(statusMap.get("code"))) {
            rtnValue = msg.get("custom").toString();
        }

        return rtnValue;
    }

    /**
     * 测试生成操作栏接口
     * 调用接口，查看返回信息
     * @return String
     */
    public String testGetOperationHandlePageInfo() {
        String rtnValue = "";
        if (log.isDebugEnabled()) {
            log.debug("开始。。。。。");
        }
        JSONObject jsonobject = new JSONObject();
        // Unlike the later tests, this request is fully populated: fixed GUIDs plus boolean flags
        // and an operationtype of 10.
        jsonobject.put("processversioninstanceguid", "6527b88c-ba33-4be8-be7e-f4f94bbc0b57");
        jsonobject.put("workitemguid", "813bd465-f4a2-4a4d-92dc-91db5ecf56bb");
        jsonobject.put("transitionguid", "1559c1ee-df03-4770-91f5-bd2ae56cb0e0");
        jsonobject.put("operationguid", "6b8933c1-abae-449b-b01b-f4bc9b7aa978");
        jsonobject.put("userguid", "45f0c5f9-cad2-49e6-887d-b38dfcbc23de");
        jsonobject.put("isshowstepinfo", true);
        jsonobject.put("isshowfilterhandler", true);
        jsonobject.put("isshowopiniontemplete", true);
        jsonobject.put("isshowopinion", false);
        jsonobject.put("isshowworkitemlist", true);
        jsonobject.put("isshownextactivity", true);
        jsonobject.put("isshowovertime", false);
        jsonobject.put("isshowsms", false);
        jsonobject.put("operationtype", 10);
        jsonobject.put("isshowcommonopinion", true);
        jsonobject.put("showsubwebflowou", false);
        String json = jsonobject.toString();
        // The returned text is unwrapped with the same status/custom steps as in testOperate.
        String data = wfInitPageApi.init_getOperationHandlePageInfo(json);
        Map<String, Object> msg = JsonUtil.jsonToMap(data);
        String result = msg.get("status").toString();
        Map<String, Object> statusMap = JsonUtil.jsonToMap(result);
        if ("1".equals(statusMap.get("code"))) {
            rtnValue = msg.get("custom").toString();
        }

        return rtnValue;
    }

    /**测试获取步骤信息接口
     * 参数
     * processversioninstanceguid
     * workitemguid
     * stepguid --步骤guid
     * activityguid
     * userguid
     * isshowfilterhandler --是否显示(办理者,批阅者,阅知者,会签者)
     * isshowsms --是否显示短信信息
     * showsubwebflowou
     * 调用接口,查看返回信息
     * @return String
     */
    public String testGetStepInfo() {
        String rtnValue = "";
        if (log.isDebugEnabled()) {
            log.debug("开始。。。。。");
        }
        JSONObject jsonobject = new JSONObject();
        // Every parameter in the Javadoc is sent as an empty string, the flag-like ones included,
        // so the reply depends on how init_getStepInfo treats blank values.
        jsonobject.put("processversioninstanceguid", "");
        jsonobject.put("workitemguid", "");
        jsonobject.put("stepguid", "");
        jsonobject.put("activityguid", "");
        jsonobject.put("userguid", "");
        jsonobject.put("isshowfilterhandler", "");
        jsonobject.put("isshowsms", "");
        jsonobject.put("showsubwebflowou", "");
        String json = jsonobject.toString();

        String data = wfInitPageApi.init_getStepInfo(json);

        Map<String, Object> msg = JsonUtil.jsonToMap(data);
        String result = msg.get("status").toString();
        Map<String, Object> statusMap = JsonUtil.jsonToMap(result);
        // An empty result here can mean either a code other than "1" or a custom value whose text
        // is empty.
        if ("1".equals(statusMap.get("code"))) {
            rtnValue = msg.get("custom").toString();
        }

        return rtnValue;
    }

    /**
     * 测试处理页面控制接口
     * 参数
     * workitemguid
     * processversionguid
     * userguid
     * username
     * dataoptions
     * jsoncontext
     * handletype
     * processversioninstanceguid
     * 调用接口,查看返回信息
     * @return String
     */
    public String testGetHandleControlInfo() {
        String rtnValue = "";
        if (log.isDebugEnabled()) {
            log.debug("开始。。。。。");
        }
        JSONObject jsonobject = new JSONObject();
        // All eight handle-control keys listed above go out as empty strings, including
        // dataoptions and jsoncontext.
        jsonobject.put("workitemguid", "");
        jsonobject.put("processversionguid", "");
        jsonobject.put("userguid", "");
        jsonobject.put("username", "");
        jsonobject.put("dataoptions", "");
        jsonobject.put("jsoncontext", "");
        jsonobject.put("handletype", "");
        jsonobject.put("processversioninstanceguid", "");
        String json = jsonobject.toString();

        String data = wfInitPageApi.init_getHandleControlInfo(json);

        Map<String, Object> msg = JsonUtil.jsonToMap(data);
        String result = msg.get("status").toString();
        Map<String, Object> statusMap = JsonUtil.jsonToMap(result);
        if ("1".equals(statusMap.get("code"))) {
            rtnValue = msg.get("custom").toString();
        }

        return rtnValue;

    }

    /**
     * 获取url接口方法init_getPageUrlOfOperate
     * 参数
     * operationguid
     * processversioninstanceguid
     * workitemguid
     * transitionguid
     * otherurlparam
     * isconvertpageurl
     * ishandleendactivity
     * ishandlecanpass
     * 调用接口,查看返回信息
     * @return String
     */
    public String testGetPageUrlOfOperate() {
        String rtnValue = "";
        if (log.isDebugEnabled()) {
            log.debug("开始。。。。。");
        }
        JSONObject jsonobject = new JSONObject();
        // This is the same service call that CustomHandleMainAction.getPageUrlOfOperate makes, but
        // here every key is an empty string, ishandleendactivity included, where that method sends
        // true.
        jsonobject.put("processversioninstanceguid", "");
        jsonobject.put("workitemguid", "");
        jsonobject.put("transitionguid", "");
        jsonobject.put("operationguid", "");
        jsonobject.put("otherurlparam", "");
        jsonobject.put("isconvertpageurl", "");
        jsonobject.put("ishandleendactivity", "");
        jsonobject.put("ishandlecanpass", "");
        String json = jsonobject.toString();

        String data = wfInitPageApi.init_getPageUrlOfOperate(json);

        Map<String, Object> msg = JsonUtil.jsonToMap(data);
        String result = msg.get("status").toString();
        Map<String, Object> statusMap = JsonUtil.jsonToMap(result);
        if ("1".equals(statusMap.get("code"))) {
            rtnValue = msg.get("custom").toString();
        }

        return rtnValue;

    }

    /**获取工作项列表
     * 参数
     * processversioninstanceguid
     * activityinstanceguid
     * 调用接口,查看返回信息
     * @return String
     */
    public String testGetWorkItemList() {
        String rtnValue = "";
        if (log.isDebugEnabled()) {
            log.debug("开始。。。。。");
        }
        JSONObject jsonobject = new JSONObject();
        // Only the instance and activity-instance GUIDs are sent, both empty.
        jsonobject.put("processversioninstanceguid", "");
        jsonobject.put("activityinstanceguid", "");
        String json = jsonobject.toString();

        String data = wfInitPageApi.init_getWorkItemList(json);

        Map<String, Object> msg = JsonUtil.jsonToMap(data);
        String result = msg.get("status").toString();
        Map<String, Object> statusMap = JsonUtil.jsonToMap(result);
        if ("1".equals(statusMap.get("code"))) {
            rtnValue = msg.get("custom").toString();
        }

        return rtnValue;

    }

    /**
     * 输出常用意见信息
     * 参数
     * userguid--用户guid
     * showmode--显示方式,按照文件夹显示(splitmycommon),按照分类显示(splitclassify)
     * 调用接口,查看返回信息
     * @return String
     */
    public String testGetOpinionTemplate() {
        String rtnValue = "";
        if (log.isDebugEnabled()) {
            log.debug("开始。。。。。");
        }
        JSONObject jsonobject = new JSONObject();
        jsonobject.put("userguid", "");
        // Both keys go out as empty strings, so neither of the showmode values named in the
        // Javadoc is chosen.
        jsonobject.put("showmode", "");
        String json = jsonobject.toString();

        String data = wfInitPageApi.init_getOpinionTemplate(json);

        Map<String, Object> msg = JsonUtil.jsonToMap(data);
        String result = msg.get("status").toString();
        Map<String, Object> statusMap = JsonUtil.jsonToMap(result);
        // Same unwrapping as the other tests: custom is returned only for status code "1".
        if ("1".equals(statusMap.get("code"))) {
            rtnValue = msg.get("custom").toString();
        }

        return rtnValue;
    }
}
