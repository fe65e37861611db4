/*
 * Gives one access point to six workflow service interfaces (engine, instance, init page, define,
 * manage and organ). Each field is filled when a WFAPI9 is constructed: the container from
 * ContainerFactory.getContainInfo() is asked for the component registered under that interface
 * class, and the result is cast to the interface. The getters only return the stored references
 * and do no further lookup. Each instance therefore keeps the components the container held at
 * construction time.
 */
package com.quaralia.workflow.controller;

import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.workflow.service.core.api.IWFDefineAPI9;
import com.quaralia.workflow.service.core.api.IWFEngineAPI9;
import com.quaralia.workflow.service.core.api.IWFInitPageAPI9;
import com.quaralia.workflow.service.core.api.IWFInstanceAPI9;
import com.quaralia.workflow.service.core.api.IWFManageAPI9;
import com.quaralia.workflow.service.organ.api.IWFOrganAPI9;

public class WFAPI9 {
    /**
     * Field initializers run in declaration order during construction, so the container must
     * already be able to serve all six interfaces by then.
     */
    private IWFEngineAPI9 wfEngineAPI9 = (IWFEngineAPI9) ContainerFactory.getContainInfo()
            .getComponent(IWFEngineAPI9.class);

    private IWFInstanceAPI9 wfInstanceAPI9 = (IWFInstanceAPI9) ContainerFactory.getContainInfo()
            .getComponent(IWFInstanceAPI9.class);

    private IWFInitPageAPI9 wfInitPageAPI9 = (IWFInitPageAPI9) ContainerFactory.getContainInfo()
            .getComponent(IWFInitPageAPI9.class);

    private IWFDefineAPI9 wfDefineAPI9 = (IWFDefineAPI9) ContainerFactory.getContainInfo()
            .getComponent(IWFDefineAPI9.class);

    private IWFManageAPI9 wfManageAPI9 = (IWFManageAPI9) ContainerFactory.getContainInfo()
            .getComponent(IWFManageAPI9.class);

    private IWFOrganAPI9 wfOrganAPI9 = (IWFOrganAPI9) ContainerFactory.getContainInfo()
            .getComponent(IWFOrganAPI9.class);

    /**
     * @return 返回类型
     * @description 获取运行引擎接口
     */
    public IWFEngineAPI9 getEngineAPI() {
        // Returns the reference found at construction; no lookup happens per call.
        return wfEngineAPI9;
    }

    /**
     * @return 返回类型
     * @description 获取流程实例接口
     */
    public IWFInstanceAPI9 getInstanceAPI() {
        return wfInstanceAPI9;
    }

    /**
     * @return 返回类型
     * @description 获取公共页面服务接口
     */
    public IWFInitPageAPI9 getInitPageAPI() {
        return wfInitPageAPI9;
    }

    /**
     * @return 返回类型
     * @description 获取流程定义接口
     */
    public IWFDefineAPI9 getDefineAPI() {
        return wfDefineAPI9;
    }

    /**
     * @return 返回类型
     * @description 获取流程管理功能接口
     */
    public IWFManageAPI9 getManageAPI() {
        return wfManageAPI9;
    }

    /**
     * @return 返回类型
     * @description 获取流程组织机构相关接口
     */
    public IWFOrganAPI9 getOrganAPI() {
        return wfOrganAPI9;
    }

}
