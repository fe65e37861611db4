/*
 * Lists, uploads, deletes and links to the attachments of one workflow material instance, and
 * tells the page which attachment actions to offer. pageLoad reads the request GUIDs and resolves
 * the process version instance, the material and the work item. It stores the material in wpm,
 * which the grid model, delete and the upload model all read, so it has to run before them. From
 * the work item's status and its activity settings it sends a "type" callback value such as "add",
 * "addanddel" or "none". Deleting the last attachment sets the material's status to 10, and a
 * stored upload with content sets it to 20.
 */
package com.quaralia.workflow.controller.manage;

import com.quaralia.basic.faces.fileupload.AttachHandler9;
import com.quaralia.basic.faces.fileupload.AttachStorage;
import com.quaralia.basic.faces.fileupload.FileUploadModel9;
import com.quaralia.basic.faces.tree.DefaultFileUploadHandlerImpl9;
import com.quaralia.basic.util.EditorUtil9;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.log.LogUtil;
import com.quaralia.core.utils.memory.MemoryUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.attach.api.IAttachService;
import com.quaralia.frame.service.attach.entity.FrameAttachInfo;
import com.quaralia.frame.service.attach.entity.FrameAttachStorage;
import com.quaralia.workflow.controller.execute.WorkflowBaseController;
import com.quaralia.workflow.service.common.custom.ProcessVersionInstance;
import com.quaralia.workflow.service.common.entity.config.WorkflowActivity;
import com.quaralia.workflow.service.common.entity.execute.WorkflowPviMaterial;
import com.quaralia.workflow.service.common.entity.execute.WorkflowWorkItem;
import com.quaralia.workflow.service.config.api.IWorkflowActivityService;
import com.quaralia.workflow.service.core.api.IWFDefineAPI9;
import com.quaralia.workflow.service.core.api.IWFInstanceAPI9;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("activityattachlistaction")
@Scope("request")
public class ActivityAttachListAction extends WorkflowBaseController {
	
	@Autowired
	private IAttachService attachService;
	@Autowired
	private IWFInstanceAPI9 wfInstanceAPI9;
	@Autowired
    private IWorkflowActivityService workflowActivityService;
    @Autowired
    private IWFDefineAPI9 wfDefineAPI9;

	/**
	 * Lazily built in getDataGridData and reused for the rest of the request, since the bean is
	 * request-scoped.
	 */
	private DataGridModel<FrameAttachInfo> model;

	protected static final transient Logger log = LogUtil.getSLF4JLog(ActivityAttachListAction.class);

	private String processVersionInstanceGuid;
	// 所属材料
	private String materialGuid;
	// 所属工作项
	private String workItemGuid;

	private FileUploadModel9 fileUploadModel;

	/**
	 * 当前材料
	 */
	private WorkflowPviMaterial wpm = null;

	@Override
	public void pageLoad() {
		processVersionInstanceGuid = getRequestParameter("processVersionInstanceGuid");
		materialGuid = getRequestParameter("materialGuid");
		workItemGuid = getRequestParameter("workItemGuid");

		// The resolved instance is the context for every later material, work item and activity
		// lookup.
		ProcessVersionInstance pvi = wfInstanceAPI9.getProcessVersionInstance(processVersionInstanceGuid);

		if (StringUtil.isNotBlank(materialGuid)) {
			// Prefers the first material returned by the list lookup and falls back to the
			// single-material lookup when the list is null or empty.
			List<WorkflowPviMaterial> wa = wfInstanceAPI9.getPviMatListByMatGuid(pvi, materialGuid);
			if (wa == null || wa.isEmpty()) {
				wpm = wfInstanceAPI9.getPviMaterial(pvi, materialGuid);
			}
			else {
				wpm = wa.get(0);
			}
		}
		// Without a work item GUID the page always gets type "none".
		if (StringUtil.isNotBlank(workItemGuid)) {
			WorkflowWorkItem item = wfInstanceAPI9.getWorkItem(pvi, workItemGuid);
			// 如果工作项已提交则不允许上传
			if (item.getStatus() != null && item.getStatus() >= 80
					&& item.getStatus() != 95) {
				addCallbackParam("type", "none");
			}
			else {
				WorkflowActivity activity = wfDefineAPI9.getActivity(pvi, item.getActivityGuid());
				//判断数据库中是否有 该字段  如果有则走  有权限维护    如果没有走就 之前的 
				if( workflowActivityService.isExitDataBaseOfColum("workflow_activity", "isallowattachwrite") ) {
                    if(StringUtil.isNotBlank(activity.getIsAllowAttachWrite())) {
                        String attachRight = activity.getIsAllowAttachWrite();
                        // Each keyword found adds a segment ending in "and". For "add,down" the
                        // flag is "addanddownand", and dropping the last three characters gives
                        // "addanddown".
                        String flag = "";
                        if(attachRight.contains("add")) {
                            flag += "addand";
                        }
                        if(attachRight.contains("delete")) {
                            flag += "deland";
                        }
                        if(attachRight.contains("down")) {
                            flag += "downand";
                        }
                        // An empty flag means none of add, delete or down matched.
                        if(StringUtil.isNotBlank(flag)) {
                            flag = flag.substring(0, flag.length()-3);
                            addCallbackParam("type", flag);
                        }
                        else {
                            addCallbackParam("type", "none");
                        }
                        
                    }else {
                        // Numeric mapping: 10 gives "add", 40 gives "addanddel", 30 gives "del",
                        // and any other value or null gives "none".
                        if(activity.getIsAllowAddAttachFile()!=null) {
                            if( activity.getIsAllowAddAttachFile() == 10 ){
                                addCallbackParam("type", "add");
                            }else if( activity.getIsAllowAddAttachFile() == 40 ){
                                addCallbackParam("type", "addanddel");
                            }else if( activity.getIsAllowAddAttachFile() == 30 ){
                                addCallbackParam("type", "del");
                            }else {
                                addCallbackParam("type", "none");
                            }
                        }
                        else {
                            addCallbackParam("type", "none");
                        }
                    }
	            }else {
                    // Same numeric mapping as above, used when the table lacks the
                    // permission-string column.
                    if(activity.getIsAllowAddAttachFile()!=null) {
                        if( activity.getIsAllowAddAttachFile() == 10 ){
                            addCallbackParam("type", "add");
                        }else if( activity.getIsAllowAddAttachFile() == 40 ){
                            addCallbackParam("type", "addanddel");
                        }else if( activity.getIsAllowAddAttachFile() == 30 ){
                            addCallbackParam("type", "del");
                        }else {
                            addCallbackParam("type", "none");
                        }
                    }
                    else {
                        addCallbackParam("type", "none");
                    }
	            }
			}
		}
		else {
			addCallbackParam("type", "none");
		}

	}

	public DataGridModel<FrameAttachInfo> getDataGridData() {
		if (model == null) {
			model = new DataGridModel<FrameAttachInfo>() {
				@Override
				public List<FrameAttachInfo> fetchData(int first, int pageSize, String sortField, String sortOrder) {
					List<FrameAttachInfo> attachlst = new ArrayList<FrameAttachInfo>();
					if (wpm != null) {
						// Sort arguments are not used. The row count is the size of the whole list,
						// and only the requested page is returned.
						attachlst = attachService.getAttachInfoListByGuid(wpm.getMaterialInstanceGuid());
						// The row count is set from the full list before paging, so the pager sees
						// the total number of attachments.
						this.setRowCount(attachlst.size());
						attachlst = MemoryUtil.memoryPage(attachlst, first, pageSize);
						for (FrameAttachInfo attach : attachlst) {

							// Adds a formatted "adddate" value only to the rows on the returned
							// page.
							attach.put("adddate", EpointDateUtil.convertDate2String(attach.getUploadDateTime(),
									"yyyy-MM-dd HH:mm:ss"));
						}
					}
					else {
						this.setRowCount(0);
					}
					return attachlst;
				}
			};
		}
		return model;
	}

	/**
	 * 删除附件
	 */
	public void delete() {
		// Keys the user selected in the grid.
		List<String> idss = this.getDataGridData().getSelectKeys();
		Set<String> materialAttachGuids = new HashSet<String>();
		// Collects the GUIDs that belong to this material, so any selected key outside that set is
		// skipped and not deleted.
		List<FrameAttachInfo> materialAttaches = attachService.getAttachInfoListByGuid(wpm.getMaterialInstanceGuid());
		if (materialAttaches != null) {
			for (FrameAttachInfo attachInfo : materialAttaches) {
				materialAttachGuids.add(attachInfo.getAttachGuid());
			}
		}
		for (String attachGuid : idss) {
			if (attachGuid != null && materialAttachGuids.contains(attachGuid)) {
				attachService.deleteAttachByAttachGuid(attachGuid);
			}
		}
		// Re-reads the list after deleting; when nothing remains, the material status goes back to
		// 10 and is saved.
		List<FrameAttachInfo> wp = attachService.getAttachInfoListByGuid(wpm.getMaterialInstanceGuid());
		if (wp == null || wp.isEmpty()) {
			wpm.setStatus(10);
			wfInstanceAPI9.updatePviMaterial(wpm);
		}
		addCallbackParam("msg", l("删除成功"));
	}

	public FileUploadModel9 getFileUploadModel() {
		log.info("FileUpload==============getFileUploadModel===============");
		if (fileUploadModel == null) {
			AttachHandler9 handler = new AttachHandler9() {
				private static final long serialVersionUID = 1L;

				@Override
				public boolean beforeSaveAttachToDB(final AttachStorage attach) {
					log.info("FileUpload==============beforeSaveAttachToDB===============");
					return true;

				}

				// 上传成功后修改wpm 表字段
				@Override
				public void afterSaveAttachToDB(final Object attach) {
					log.info("FileUpload==============afterSaveAttachToDB===============");
					FrameAttachStorage I_Att = (FrameAttachStorage) attach;
					// Material fields are updated only when the stored attachment has content.
					if (I_Att.getContent() != null) {
						// The group GUID is set to the new attachment's GUID, together with status
						// 20, the current work item and the current user.
						wpm.setAttachStorageInfoGroupGuid(I_Att.getAttachGuid());
						wpm.setStatus(20);
						wpm.setAddInWorkItemGuid(workItemGuid);
						wpm.setAddUserGuid(userSession.getUserGuid());
						wfInstanceAPI9.updatePviMaterial(wpm);
						// The fileUploadModel field is assigned before any upload can trigger this
						// callback.
						fileUploadModel.getExtraDatas().put("msg", "上传成功");
					}

				}

			};

			// Uploads are filed under the current material instance GUID, with the session user
			// recorded as uploader.
			fileUploadModel = new FileUploadModel9(new DefaultFileUploadHandlerImpl9(wpm.getMaterialInstanceGuid(),
					null, null, handler, userSession.getUserGuid(), userSession.getDisplayName()));
		}
		return fileUploadModel;
	}

	/**
	 * Always sends a "url" callback value; it is an empty string when no attachment GUID is given.
	 */
	public void getDownLoadUrl(String attachGuid) {
		String attachPath = "";
		if (StringUtil.isNotBlank(attachGuid)) {
			FrameAttachInfo info = attachService.getAttachInfoDetail(attachGuid);
			EditorUtil9 editorUtil9 = new EditorUtil9();
			attachPath = editorUtil9.getAttachDownPath(info);
		}
		addCallbackParam("url", attachPath);
	}
}
