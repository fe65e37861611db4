/*
 * Parses the commonDto form field once, in the constructor, into View components, keeping the
 * hidden view-data control apart and noting the first component whose action equals cmd as the
 * target of a second request. cmdParams becomes the argument array for the cmd method. Everything
 * else is mutable state shared by the router, listeners and components during one request: current
 * phase, completion flag, page URL, view data and the DtoResult being built.
 */
package com.quaralia.core.dto;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 一次页面请求的状态：由 URL（bean、cmd）和表单字段 commonDto、cmdParams 以及提交的 view data 建立，
 * 并收集应答（控件、custom、状态、回传的 view data）
 */
public class RequestContext
{
    /** 携带 view data 的隐藏控件 id */
    public static final String VIEWDATA_ID = "_common_hidden_viewdata";

    private final HttpServletRequest req;

    private final HttpServletResponse res;

    private final String actionName;

    private final String cmd;

    private final String commondto;

    private final String cmdParams;

    /**
     * Components in submitted order, without the view-data control.
     */
    private final List<Component> components = new ArrayList<>();

    /**
     * When set, the cmd method is not invoked and only this component is encoded.
     */
    private Component secondRequestComp;

    private Object[] methodParams;

    private Phase phaseID;

    private String pageUrl;

    /**
     * When true, the router stops after RESTOREVIEW_AFTER or INVOKEAPPLICATION_AFTER and writes no
     * body itself.
     */
    private boolean requestComplete;

    /**
     * Values are strings or null: posted values are stored as their toString text, and
     * addCommonViewdata only takes strings.
     */
    private final Map<String, Object> commonViewdata = new LinkedHashMap<>();

    private final DtoResult result = new DtoResult();

    private DtoWebRouter router;

    /**
     * 普通 REST 请求的上下文（无组件，cmd 为空串）
     */
    public RequestContext(HttpServletRequest req, HttpServletResponse res)
    {
        // This still reads commonDto and cmdParams from the request, so a REST request that posts
        // them is parsed too.
        this(req, res, null, "");
    }

    public RequestContext(HttpServletRequest req, HttpServletResponse res, String actionName, String cmd)
    {
        this.req = req;
        this.res = res;
        this.actionName = actionName;
        // A null cmd becomes the empty string, which isPostBack treats as a postback.
        this.cmd = cmd == null ? "" : cmd;
        this.commondto = req.getParameter("commonDto");
        this.cmdParams = req.getParameter("cmdParams");
        if (commondto != null && !commondto.trim().isEmpty()) {
            // Each array element must be a JSON object, since it is cast to JSONObject.
            for (Object item : JSON.parseArray(commondto)) {
                View view = View.create((JSONObject) item);
                // view data 隐藏控件不算页面组件，只读进 commonViewdata
                if (VIEWDATA_ID.equals(view.getId())) {
                    readViewData(view.getValue());
                    continue;
                }
                components.add(view);
                // Only the first match is kept; a component whose action is null never matches.
                if (secondRequestComp == null && view.getAction() != null && view.getAction().equals(this.cmd)) {
                    secondRequestComp = view;
                }
            }
        }
        Object params = cmdParams == null || cmdParams.trim().isEmpty() ? null : JSON.parse(cmdParams);
        // Only a JSON array gives arguments: [1,"a"] becomes {1, "a"}, while an object, a scalar
        // or a blank field gives an empty array.
        methodParams = params instanceof JSONArray ? ((JSONArray) params).toArray() : new Object[0];
    }

    private void readViewData(Object value)
    {
        // Blank view data is ignored; otherwise it must be a JSON object, and nested values are
        // kept as text, so {"n":1} stores "1".
        if (value != null && !value.toString().trim().isEmpty()) {
            for (Map.Entry<String, Object> entry : JSON.parseObject(value.toString()).entrySet()) {
                commonViewdata.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
            }
        }
    }

    public HttpServletRequest getReq()
    {
        return req;
    }

    public HttpServletResponse getRes()
    {
        return res;
    }

    public String getActionName()
    {
        return actionName;
    }

    public String getCmd()
    {
        return cmd;
    }

    public String getCommondto()
    {
        return commondto;
    }

    /** 提交的 cmdParams 原文 */
    public String getCmdParams()
    {
        return cmdParams;
    }

    public List<Component> getComponents()
    {
        return components;
    }

    /**
     * 本次要输出的组件：二次请求时只有该组件，否则为提交的全部组件（view data 隐藏控件另行输出）
     */
    public List<Component> getEncodeComponents()
    {
        if (secondRequestComp != null) {
            return Collections.singletonList(secondRequestComp);
        }
        // A new list is built on each call, so changing it leaves components as they are.
        return new ArrayList<>(components);
    }

    public Component getSecondRequestComp()
    {
        return secondRequestComp;
    }

    public Object[] getMethodParams()
    {
        return methodParams;
    }

    public void setMethodParams(Object[] methodParams)
    {
        this.methodParams = methodParams;
    }

    public Phase getPhaseID()
    {
        return phaseID;
    }

    public void setPhaseID(Phase phaseID)
    {
        this.phaseID = phaseID;
    }

    public boolean isPostBack()
    {
        // Only page_Load, in any letter case, counts as a first load; every other cmd,
        // page_Refresh and the empty string included, is a postback.
        return !"page_Load".equalsIgnoreCase(cmd);
    }

    public String getPageUrl()
    {
        return pageUrl;
    }

    public void setPageUrl(String pageUrl)
    {
        this.pageUrl = pageUrl;
    }

    public boolean isRequestComplete()
    {
        return requestComplete;
    }

    public void setRequestComplete(boolean requestComplete)
    {
        this.requestComplete = requestComplete;
    }

    public Object getCommonViewdata(String key)
    {
        return commonViewdata.get(key);
    }

    public void addCommonViewdata(String key, String value)
    {
        commonViewdata.put(key, value);
    }

    /** 全部 view data，随应答放入隐藏控件回传 */
    public Map<String, Object> getCommonViewdata()
    {
        return commonViewdata;
    }

    public DtoResult getResult()
    {
        return result;
    }

    /** 处理本请求的页面控制器 */
    public DtoWebRouter getRouter()
    {
        return router;
    }

    /**
     * Package-private, so code outside com.quaralia.core.dto cannot replace the controller.
     */
    void setRouter(DtoWebRouter router)
    {
        this.router = router;
    }
}
