/*
 * Request-scoped REST controller that reads the ProcessVersionInstanceGuid request parameter,
 * wraps it as a JSON object under the key "pviguid", and hands that JSON text to the WFAPI9 init
 * API, returning its string result unchanged.
 */
package com.quaralia.workflow.controller.execute;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.controller.BaseController;
import com.quaralia.workflow.controller.WFAPI9;

import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("workflowsdhistoryaction")
@Scope("request")
public class WorkflowSDHistoryAction extends BaseController
{

    private static final long serialVersionUID = 2917123533774768783L;

    @Override
    public void pageLoad() {
        
    }

    /**
     * 加载页面
     */
    public String historyCtrl(Map<String, String> params) {
    	JSONObject jsonobject = new JSONObject();
    	try {
			String ProcessVersionInstanceGuid = getRequestParameter("ProcessVersionInstanceGuid");
			// The init call receives only this one field, serialized by toString on the next line.
			jsonobject.put("pviguid", ProcessVersionInstanceGuid);
			//返回数据
			String returnjsonobject =  new WFAPI9().getInitPageAPI().init_getSDWorkItemList(jsonobject.toString());
		    return returnjsonobject;
		} catch (JSONException e) {
			// Any JSONException reaches the caller wrapped in a RuntimeException.
			throw new RuntimeException(e);
		}
    }

}
