// Stand-in for the workflow engine product (outside product): JSON services behind the generic handling pages.
package com.quaralia.workflow.service.core.api;

import com.quaralia.workflow.service.common.custom.ProcessVersionInstance;

/**
 * 公共页面服务：JSON 入、JSON 出，答复为 {"status":{"code":"1","text":""},"custom":...}
 */
public interface IWFInitPageAPI9
{
    String init_getAttachList(String json);

    String init_getHandleControlInfo(String json);

    String init_getOperationHandlePageInfo(String json);

    String init_getOpinionList(String json);

    String init_getOpinionTemplate(String json);

    String init_getPageUrlOfOperate(String json);

    String init_getSDWorkItemList(String json);

    String init_getStepInfo(String json);

    String init_getVmlInstanceJson(ProcessVersionInstance pvi);

    String init_getVmlJson(String processVersionGuid);

    String init_getWorkItemList(String json);
}
