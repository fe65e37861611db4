/*
 * Request-scoped controller behind a workflow material page. pageLoad resolves the process version
 * instance, the work item and the activity from request parameters. It fills a form-material list,
 * an attachment list and a map from material keys to either an add-in work item guid or an
 * attachment-list URL. getTreeModal shows both lists as a two-group lazy tree, and the operation
 * methods decode client JSON, add user data and call the init-page or RMS services. Every method
 * after pageLoad reads pvi and the lists it set, so pageLoad has to run first in the request.
 */
package com.quaralia.workflow.controller.common;

import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.faces.tree.LazyTreeModal9;
import com.quaralia.basic.faces.tree.SimpleFetchHandler9;
import com.quaralia.basic.faces.tree.TreeData;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.code.EncodeUtil;
import com.quaralia.core.utils.convert.ConvertUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.workflow.controller.execute.WorkflowBaseController;
import com.quaralia.workflow.service.common.custom.ProcessVersionInstance;
import com.quaralia.workflow.service.common.entity.config.WorkflowActivity;
import com.quaralia.workflow.service.common.entity.config.WorkflowActivityOperation;
import com.quaralia.workflow.service.common.entity.config.WorkflowPvMaterial;
import com.quaralia.workflow.service.common.entity.execute.WorkflowPviMaterial;
import com.quaralia.workflow.service.common.entity.execute.WorkflowWorkItem;
import com.quaralia.workflow.service.core.api.IWFDefineAPI9;
import com.quaralia.workflow.service.core.api.IWFInitPageAPI9;
import com.quaralia.workflow.service.core.api.IWFInstanceAPI9;
import com.quaralia.workflow.service.tcc.api.IWFRMSAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * Request scope gives each request a fresh instance, so map, wpmform and wpmattach start empty
 * every time instead of growing across requests.
 */
@RestController("handlemainaction")
@Scope("request")
public class HandleMainAction extends WorkflowBaseController
{
    /**
     * workItemGuid
     */
    private String workItemGuid;
    /**
     * 工作项实体
     */
    private WorkflowWorkItem workflowWorkItem;

    /**
     * Holds the activity name of the work item, or the activity display name when the activity is
     * of type 100 and a work item was found for it.
     */
    private String title;

    private String activityGuid;

    private String processVersionInstanceGuid;

    private String title1 = "";

    /**
     * Keys are material guids or material instance guids; values are an add-in work item guid for
     * form materials or a relative attachment-list URL. A key is only written while absent, so the
     * first source wins: form materials, then configured attachments, then the view-data material
     * instance.
     */
    Map<String, String> map = new HashMap<>();

    @Autowired
    private IWFInstanceAPI9 wfInstanceAPI9;

    @Autowired
    private IWFInitPageAPI9 wfInitPageAPI9;

    @Autowired
    private IWFDefineAPI9 wfDefineAPI9;

    /**
     * Stored in view data on first load, so postbacks reuse the value found then.
     */
    private String materialInstanceGuid;

    private LazyTreeModal9 treeModal;

    /**
     * Children of the tree's form group; the attachment list below feeds the attachment group.
     */
    private List<WorkflowPviMaterial> wpmform = new ArrayList<WorkflowPviMaterial>();

    private List<WorkflowPviMaterial> wpmattach = new ArrayList<WorkflowPviMaterial>();

    /**
     * Loaded at the start of pageLoad and passed to every workflow API call in this class.
     */
    private ProcessVersionInstance pvi = null;

    @Autowired
    private IWFRMSAPI wfRMSAPI;

    @Override
    public void pageLoad()
    {
        // Passed to getFormPviMaterialByActGuidAndPVIGuid to select how form materials are queried
        // for this activity type.
        boolean browser = false;// 当前活动类型是否为 100
        workItemGuid = this.getRequestParameter("WorkItemGuid");
        processVersionInstanceGuid = this.getRequestParameter("ProcessVersionInstanceGuid");
        activityGuid = this.getRequestParameter("activityGuid");
        title1 = this.getRequestParameter("title1");
        materialInstanceGuid = this.getViewData("materialInstanceGuid");
        // Resolved first because every later query needs the instance object.
        pvi = wfInstanceAPI9.getProcessVersionInstance(processVersionInstanceGuid);
        if (StringUtil.isNotBlank(workItemGuid))
        {
            workflowWorkItem = wfInstanceAPI9.getWorkItem(pvi, workItemGuid);
            // An activityGuid given in the request takes precedence over the work item's own
            // activity.
            if (StringUtil.isBlank(activityGuid))
            {
                activityGuid = workflowWorkItem.getActivityGuid();
            }
            this.title = workflowWorkItem.getActivityName();
        }
        if (StringUtil.isNotBlank(activityGuid))
        {
            WorkflowActivity wa = wfDefineAPI9.getActivity(pvi, activityGuid);
            // For a type-100 activity, the last entry of the instance's work item list (fetched
            // with a null status) replaces the requested work item, and its guid becomes
            // workItemGuid for all later queries and URLs.
            if (wa.getActivityType().intValue() == 100)
            {
                browser = true;
                List<WorkflowWorkItem> lswi = wfInstanceAPI9.getWorkItemListByPVIGuidAndStatus(pvi, null);
                if (!lswi.isEmpty())
                {
                    workflowWorkItem = lswi.get(lswi.size() - 1);
                    this.title = wa.getActivityDispName();
                    workItemGuid = workflowWorkItem.getWorkItemGuid();
                }
            }
            // On postback this block is skipped and materialInstanceGuid keeps the view-data
            // value. When getOtherPviMaterial returns null, the existing value is written back
            // unchanged.
            if (!this.isPostback())
            {// 第一次进入页面时查询
                WorkflowPviMaterial pviMaterial = wfInstanceAPI9.getOtherPviMaterial(pvi, workItemGuid,
                        this.userSession.getUserGuid());
                if (pviMaterial != null)
                {
                    this.materialInstanceGuid = pviMaterial.getMaterialInstanceGuid();
                }
                this.addViewData("materialInstanceGuid", materialInstanceGuid);
            }
        }
        this.wpmform = wfInstanceAPI9.getFormPviMaterialByActGuidAndPVIGuid(pvi, workItemGuid, browser);
        // The null and empty checks in the guard let the loop run zero times when no form
        // materials exist. A repeated material guid keeps the add-in work item guid of its first
        // occurrence.
        for (int i = 0; wpmform != null && !wpmform.isEmpty() && i < wpmform.size(); i++)
        {
            if (!map.containsKey(this.wpmform.get(i).getMaterialGuid()))
            {
                map.put(this.wpmform.get(i).getMaterialGuid(), this.wpmform.get(i).getAddInWorkItemGuid());
            }
        }
        List<Record> attachlst = wfDefineAPI9.getOnePageActMaterial(pvi, 0, 0, activityGuid, true);// 附件只显示配置项的材料。

        if (attachlst != null && !attachlst.isEmpty())
        {
            for (int j = 0; j < attachlst.size(); j++)
            {
                List<WorkflowPviMaterial> wpm = wfInstanceAPI9.getPviMatListByMatGuid(pvi,
                        attachlst.get(j).getStr("materialGuid"));
                String abor = "";
                // First branch: a non-blank material guid not yet in the map is linked to the
                // attachment list by that guid. Otherwise the first instance material's instance
                // guid is tried as the key. Example: if the form loop already mapped guid "A", the
                // row for "A" enters the else branch, its first condition is false, and nothing is
                // added. A material shown in the form group is thus not repeated among
                // attachments.
                if (!map.containsKey(attachlst.get(j).getStr("materialGuid"))
                        && StringUtil.isNotBlank(attachlst.get(j).getStr("materialGuid")))
                {
                    abor = "frame/pages/epointworkflow/client/activityattachlist?materialGuid="
                            + attachlst.get(j).getStr("materialGuid") + "&processVersionInstanceGuid="
                            + this.processVersionInstanceGuid + "&workItemGuid=" + this.workItemGuid;
                    map.put(attachlst.get(j).getStr("materialGuid"), abor);
                    // Only the first instance material of each configured material is listed as
                    // the attachment node.
                    wpmattach.add(wpm.get(0));
                }
                else
                {
                    if (!map.containsKey(attachlst.get(j).getStr("materialGuid"))
                            && !map.containsKey(wpm.get(0).getMaterialInstanceGuid())
                            && StringUtil.isNotBlank(wpm.get(0).getMaterialInstanceGuid()))
                    {
                        abor = "frame/pages/epointworkflow/client/activityattachlist?materialGuid="
                                + wpm.get(0).getMaterialInstanceGuid() + "&processVersionInstanceGuid="
                                + this.processVersionInstanceGuid + "&workItemGuid=" + this.workItemGuid;
                        map.put(wpm.get(0).getMaterialInstanceGuid(), abor);
                        wpmattach.add(wpm.get(0));
                    }
                }
            }
        }

        // Adds the material instance chosen in view data if no earlier step used it as a key. It
        // is listed only when getPviMaterial finds it.
        if (!map.containsKey(this.materialInstanceGuid))
        {
            String abor = "frame/pages/epointworkflow/client/activityattachlist?materialGuid="
                    + this.materialInstanceGuid + "&processVersionInstanceGuid=" + this.processVersionInstanceGuid
                    + "&workItemGuid=" + this.workItemGuid;
            map.put(this.materialInstanceGuid, abor);
            WorkflowPviMaterial pvimaterial = wfInstanceAPI9.getPviMaterial(pvi, this.materialInstanceGuid);
            if (pvimaterial != null)
            {
                wpmattach.add(pvimaterial);
            }
        }
    }

    /**
     * Built once per instance on first call. The fetch handler reads wpmform and wpmattach when
     * the tree asks for nodes, not when it is built.
     */
    public LazyTreeModal9 getTreeModal()
    {
        if (treeModal == null)
        {
            treeModal = new LazyTreeModal9(new SimpleFetchHandler9()
            {

                @Override
                public <T> List<T> fetchData(int level, TreeData obj)
                {
                    List result = new ArrayList<WorkflowPviMaterial>();
                    // Only level 1 produces nodes. A blank object guid means the root, which gets
                    // two synthetic group nodes whose guids "10" and "20" route later fetches.
                    // "10" returns the form list, or null when it is empty. Any other guid returns
                    // the attachment list.
                    if (level == 1)
                    {
                        if (StringUtil.isBlank(obj.getObjectGuid()))
                        {
                            WorkflowPviMaterial wm = new WorkflowPviMaterial();
                            wm.setMaterialGuid(String.valueOf(10));
                            wm.setMaterialName("表单材料");
                            result.add(wm);
                            WorkflowPviMaterial wm2 = new WorkflowPviMaterial();
                            wm2.setMaterialGuid(String.valueOf(20));
                            wm2.setMaterialName("附件材料");
                            result.add(wm2);
                        }
                        else if (String.valueOf(10).equals(obj.getObjectGuid()))
                        {
                            if (wpmform == null || wpmform.isEmpty())
                            {
                                return null;
                            }
                            result = wpmform;
                        }
                        else
                        {
                            result = wpmattach;
                        }
                    }
                    return result;
                }

                @Override
                public int fetchChildCount(TreeData obj)
                {
                    int count = 0;
                    // Root gives 1, group "10" gives the form list size, group "20" the attachment
                    // list size, and any other node 0.
                    if (StringUtil.isBlank(obj.getObjectGuid()))
                    {
                        count = 1;
                    }
                    else if (obj.getObjectGuid().equals(String.valueOf(10)))
                    {
                        count = wpmform.size();
                    }
                    else if (obj.getObjectGuid().equals(String.valueOf(20)))
                    {
                        count = wpmattach.size();
                    }
                    return count;
                }

                @Override
                public List<?> search(String condition)
                {
                    // Returns null, so tree search yields no results.
                    return null;
                }

                @Override
                public List<TreeData> changeDBListToTreeDataList(List<?> objlist)
                {
                    // Converts each non-null material into a node; null entries are skipped and a
                    // null or empty input gives an empty list.
                    List<TreeData> result = new ArrayList<>();
                    if (objlist != null && !objlist.isEmpty())
                    {
                        for (Object obj : objlist)
                        {
                            TreeData data = new TreeData();
                            if (obj != null)
                            {
                                WorkflowPviMaterial item = (WorkflowPviMaterial) obj;
                                // Items tagged "其他附件" are titled by that tag and keyed by material
                                // instance guid, matching the instance-guid keys pageLoad puts in
                                // map. All others use the material name and material guid.
                                if ("其他附件".equals(item.getClientTag()))
                                {
                                    data.setTitle(item.getClientTag());
                                    data.setObjectGuid(item.getMaterialInstanceGuid());
                                }
                                else
                                {
                                    data.setTitle(item.getMaterialName());
                                    data.setObjectGuid(item.getMaterialGuid());
                                }
                                // Each converted node is set as a leaf, the synthetic group nodes
                                // included.
                                data.setLeaf(true);
                                result.add(data);
                            }
                        }
                        return result;
                    }
                    return result;
                }

            });
            // Set only when the tree is first created, like the root label below.
            treeModal.setTreeType("radiosingle");
            treeModal.setRootName("所有材料");
        }
        return treeModal;
    }

    /**
     * Looks up the process material by the given guid within pvi. Returns its read/write page URL,
     * or an empty string when the material or URL is absent.
     */
    public String getPageUrl(String value)
    {
        String pageUrl = "";
        WorkflowPvMaterial wfPvMaterial = wfDefineAPI9.getPvMaterial(pvi, value);
        if (wfPvMaterial != null && wfPvMaterial.getPageUrlReadAndWrite() != null)
        {
            pageUrl = wfPvMaterial.getPageUrlReadAndWrite();
        }
        return pageUrl;
    }

    public String getPageUrlOfOperate(String data)
    {
        // The argument is encoded JSON; it must decode to an object with an operationguid entry.
        String returndata = EncodeUtil.decode(data);
        JSONObject jsonobject = JSONObject.parseObject(returndata);
        jsonobject.put("userguid", this.userSession.getUserGuid());
        jsonobject.put("ishandleendactivity", true);
        // The batchHandleGuid request parameter, when present, is passed on as otherurlparam.
        if (StringUtil.isNotBlank(this.getRequestParameter("batchHandleGuid")))
        {
            String otherurlparam = "batchHandleGuid=" + this.getRequestParameter("batchHandleGuid");
            jsonobject.put("otherurlparam", otherurlparam);
        }
        String operationGuid = jsonobject.get("operationguid").toString();
        JSONObject returnobject = JSONObject
                .parseObject(this.wfInitPageAPI9.init_getPageUrlOfOperate(jsonobject.toString()));
        // A blank operation guid yields a new, empty operation object, so its name and type are
        // whatever a fresh instance holds.
        WorkflowActivityOperation operation = StringUtil.isNotBlank(operationGuid)
                ? this.wfDefineAPI9.getActOperation(pvi, operationGuid) : new WorkflowActivityOperation();
        // If the service marks this as the default operation, the caller gets its own request JSON
        // plus the operation name and flag. Otherwise it gets the service response plus the
        // operation type. Example: a response of {"isdefoperation":"true"} returns the input JSON
        // with operationname added.
        if (returnobject.containsKey("isdefoperation"))
        {
            boolean isdefault = ConvertUtil.convertStringToBoolean(returnobject.get("isdefoperation").toString());
            if (isdefault)
            {
                jsonobject.put("operationname", operation.getOperationName());
                jsonobject.put("isdefoperation", isdefault);
                return jsonobject.toString();
            }
        }
        returnobject.put("operationtype", operation.getOperationType());
        return returnobject.toString();
    }

    /**
     * Adds the session user's guid and display name to the decoded JSON before handing it to
     * operateTCC.
     */
    public String getoperate(String data)
    {
        data = EncodeUtil.decode(data);
        JSONObject jsonobject = JSONObject.parseObject(data);
        jsonobject.put("userguid", this.userSession.getUserGuid());
        jsonobject.put("displayname", this.userSession.getDisplayName());
        String operationGuid = jsonobject.get("operationguid").toString();
        String json = jsonobject.toString();
        wfRMSAPI.operateTCC(json);
        // The operation is looked up after operateTCC has run.
        WorkflowActivityOperation operation = StringUtil.isNotBlank(operationGuid)
                ? this.wfDefineAPI9.getActOperation(pvi, operationGuid) : new WorkflowActivityOperation();
        // The reply always carries an empty message and only the operation type.
        JSONObject returnjsonobject = new JSONObject();
        returnjsonobject.put("operationtype", operation.getOperationType());
        returnjsonobject.put("message", "");
        return returnjsonobject.toString();
    }

    /**
     * Returns "refresh" only when the unlock succeeds and tag equals "norm", ignoring case. Any
     * other outcome returns an empty string.
     */
    public String workItem_Unlock(String tag)
    {
        // 判断是否解锁成功,成功返回true,失败返回false
        String msg = "";
        boolean is_lock = this.wfInstanceAPI9.workItemUnlock(pvi, this.workItemGuid);
        if (is_lock)
        {
            if ("norm".equalsIgnoreCase(tag))
            {
                msg = "refresh";
            }
        }
        return msg;
    }

    public void setTitle1(String title1)
    {
        this.title1 = title1;
    }

    public String getTitle1()
    {
        return title1;
    }

    /**
     * @return 返回title
     */
    public String getTitle()
    {
        return title;
    }

    /**
     * @param title
     *            要设置的title
     */
    public void setTitle(String title)
    {
        this.title = title;
    }

    /**
     * @return 返回activityGuid
     */
    public String getActivityGuid()
    {
        return activityGuid;
    }

    /**
     * @param activityGuid
     *            要设置的activityGuid
     */
    public void setActivityGuid(String activityGuid)
    {
        this.activityGuid = activityGuid;
    }

    /**
     * @return 返回processVersionInstanceGuid
     */
    public String getProcessVersionInstanceGuid()
    {
        return processVersionInstanceGuid;
    }

    /**
     * @param processVersionInstanceGuid
     *            要设置的processVersionInstanceGuid
     */
    public void setProcessVersionInstanceGuid(String processVersionInstanceGuid)
    {
        this.processVersionInstanceGuid = processVersionInstanceGuid;
    }

    /**
     * @return 返回map
     */
    public Map<String, String> getMap()
    {
        // Returns the map itself, so entries added by a later pageLoad call are visible through
        // the returned reference.
        return map;
    }

    /**
     * @param map
     *            要设置的map
     */
    public void setMap(Map<String, String> map)
    {
        this.map = map;
    }

}
