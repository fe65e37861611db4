/*
 * Backs the page where a user handles a workflow operation. pageLoad builds a JSON request from
 * request parameters and the user session, sends it to the init-page service, and returns the
 * service's answer to the client as the "custom" callback parameter. A batchsign operation type
 * sends fixed opinion flags instead of work item details. The other methods answer client calls:
 * btnsubmit echoes the posted JSON stamped with the current user, addintoopinion checks and stores
 * a private opinion template, and getStepInfo collects step parameters for the step-info service
 * call.
 */
package com.quaralia.workflow.controller.execute;

import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.utils.convert.ConvertUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.metadata.opinion.api.IOpinionService;
import com.quaralia.frame.service.metadata.opinion.entity.FrameOpinion;
import com.quaralia.workflow.service.core.api.IWFInitPageAPI9;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("commonoperationhandleaction")
@Scope("request")
public class CommonOperationHandleAction extends WorkflowBaseController {

	@Autowired
	private IOpinionService opinionService;

	@Autowired
	private IWFInitPageAPI9 wfInitPageAPI9;

	@Override
	public void pageLoad() {

		String returnobj = initPage();
		this.addCallbackParam("custom", returnobj);
	}

	public String initPage() {
		JSONObject jsonobject = new JSONObject();
		String operatetype = this.getRequestParameter("operatetype");
		// For batch signing, no work item, instance, operation or transition GUIDs are sent. The
		// opinion template and common opinions are turned on, and isrequired is fixed to false.
		if ("batchsign".equalsIgnoreCase(operatetype)) {
			jsonobject.put("isshowopiniontemplete", true);
			jsonobject.put("isshowcommonopinion", true);
			jsonobject.put("isrequired", false);
			jsonobject.put("userguid", this.userSession.getUserGuid());
			jsonobject.put("baseouguid", this.userSession.getBaseOUGuid());
			return wfInitPageAPI9.init_getOperationHandlePageInfo(jsonobject.toString());
		}

		// If getRequestParameter returns null for a missing parameter, fastjson leaves that key
		// out of the serialised text by default.
		jsonobject.put("workitemguid", this.getRequestParameter("workItemGuid"));
		jsonobject.put("pviguid", this.getRequestParameter("processVersionInstanceGuid"));
		jsonobject.put("operationguid", this.getRequestParameter("operationGuid"));
		jsonobject.put("showsubwebflowou", this.getRequestParameter("showsubwebflowou"));
		jsonobject.put("transitionguid", this.getRequestParameter("transitionGuid"));
		jsonobject.put("userguid", this.userSession.getUserGuid());
		jsonobject.put("baseouguid", this.userSession.getBaseOUGuid());

		// Each display flag is sent only when the request supplies one, so an absent flag is left
		// out of the request rather than sent as false. ConvertUtil turns the text into a boolean.
		if (StringUtil.isNotBlank(this.getRequestParameter("isshowopiniontemplete"))) {
			jsonobject.put("isshowopiniontemplete",
					ConvertUtil.convertStringToBoolean(this.getRequestParameter("isshowopiniontemplete")));
		}

		if (StringUtil.isNotBlank(this.getRequestParameter("isshowworkitemlist"))) {
			jsonobject.put("isshowworkitemlist",
					ConvertUtil.convertStringToBoolean(this.getRequestParameter("isshowworkitemlist")));
		}

		if (StringUtil.isNotBlank(this.getRequestParameter("isshowopinion"))) {
			jsonobject.put("isshowopinion", ConvertUtil.convertStringToBoolean(this.getRequestParameter("isshowopinion")));
		}

		if (StringUtil.isNotBlank(this.getRequestParameter("isshowmainstep"))) {
			jsonobject.put("isshowmainstep", ConvertUtil.convertStringToBoolean(this.getRequestParameter("isshowmainstep")));
		}

		if (StringUtil.isNotBlank(this.getRequestParameter("isshowfilterhandler"))) {
			jsonobject.put("isshowfilterhandler",
					ConvertUtil.convertStringToBoolean(this.getRequestParameter("isshowfilterhandler")));
		}

		return wfInitPageAPI9.init_getOperationHandlePageInfo(jsonobject.toString());
	}

	/**
	 * The client's JSON comes back unchanged except that userguid is overwritten with the session
	 * user; nothing is stored here. The input is parsed as given, without the EncodeUtil.decode
	 * step used by the single-operation handler.
	 */
	public void btnsubmit(String jsonString) {
		JSONObject jsonobject = JSONObject.parseObject(jsonString);
		jsonobject.put("userguid", this.userSession.getUserGuid());

		this.addCallbackParamEncode("message", jsonobject.toString());
	}

	@Override
	public void addintoopinion(String txtOpinion) {


		if (StringUtil.isNotBlank(txtOpinion)) {
			// Reverting comes first so that the quote test and the 50-character limit see the real
			// text.
			txtOpinion = StringUtil.revertWorkFlowSpecialChar(txtOpinion);
			String strScript = "";
			if (txtOpinion.indexOf('\'') >= 0 || txtOpinion.indexOf('"') >= 0) {
				strScript = "意见名称有非法字符，请重新填写";
			}
			else if (txtOpinion.length() > 50) {
				strScript = "意见名称太长，请小于五十字";
			}
			else if (!opinionService.paginatorPrivateOpinion(this.userSession.getUserGuid(), txtOpinion.trim(), -1, -1)
					.getList().isEmpty()) {
				strScript = "该意见模版已经存在";
			}
			else {
				// The new template gets a random UUID, order number 0 and an empty base OU GUID.
				// Its GUID is returned as opinionguid so the client can refer to the stored
				// record.
				String OpinionGuid = UUID.randomUUID().toString();
				FrameOpinion opinion = new FrameOpinion();
				opinion.setOpinionGuid(OpinionGuid);
				opinion.setOpinionText(txtOpinion);
				opinion.setOrderNumber(0);
				opinion.setUserGuid(this.userSession.getUserGuid());
				opinion.setBaseOuGuid("");
				opinionService.insertOpinion(opinion);
				this.addCallbackParam("opinionguid", OpinionGuid);
				strScript = "添加成功";
			}

			this.addCallbackParam("message", l(strScript));
		}

	}

	/**
	 * Builds its request only from request parameters and the session; the guid argument is not
	 * read. The parameter names here are lower case (workitemguid, stepguid, operationguid),
	 * unlike the ones initPage reads. operationguid is sent only when present, and showaddress and
	 * showjobrole are extra flags not sent by initPage.
	 */
	public String getStepInfo(String guid) {
		JSONObject jsonobject = new JSONObject();
		jsonobject.put("workitemguid", this.getRequestParameter("workitemguid"));
		jsonobject.put("pviguid", this.getRequestParameter("processVersionInstanceGuid"));
		jsonobject.put("stepguid", this.getRequestParameter("stepguid"));
		jsonobject.put("showsubwebflowou", this.getRequestParameter("showsubwebflowou"));
		jsonobject.put("userguid", this.userSession.getUserGuid());
		if (StringUtil.isNotBlank(this.getRequestParameter("isshowopiniontemplete"))) {
			jsonobject.put("isshowopiniontemplete",
					ConvertUtil.convertStringToBoolean(this.getRequestParameter("isshowopiniontemplete")));
		}
		if (StringUtil.isNotBlank(this.getRequestParameter("operationguid"))) {
			jsonobject.put("operationguid", this.getRequestParameter("operationguid"));
		}
		if (StringUtil.isNotBlank(this.getRequestParameter("isshowworkitemlist"))) {
			jsonobject.put("isshowworkitemlist",
					ConvertUtil.convertStringToBoolean(this.getRequestParameter("isshowworkitemlist")));
		}
		if (StringUtil.isNotBlank(this.getRequestParameter("isshowopinion"))) {
			jsonobject.put("isshowopinion", ConvertUtil.convertStringToBoolean(this.getRequestParameter("isshowopinion")));
		}

		if (StringUtil.isNotBlank(this.getRequestParameter("isshowmainstep"))) {
			jsonobject.put("isshowmainstep", ConvertUtil.convertStringToBoolean(this.getRequestParameter("isshowmainstep")));
		}

		if (StringUtil.isNotBlank(this.getRequestParameter("showaddress"))) {
			jsonobject.put("showaddress", ConvertUtil.convertStringToBoolean(this.getRequestParameter("showaddress")));
		}

		if (StringUtil.isNotBlank(this.getRequestParameter("showjobrole"))) {
			jsonobject.put("showjobrole", ConvertUtil.convertStringToBoolean(this.getRequestParameter("showjobrole")));
		}

		if (StringUtil.isNotBlank(this.getRequestParameter("isshowfilterhandler"))) {
			jsonobject.put("isshowfilterhandler",
					ConvertUtil.convertStringToBoolean(this.getRequestParameter("isshowfilterhandler")));
		}

		return wfInitPageAPI9.init_getStepInfo(jsonobject.toString());

	}

}
