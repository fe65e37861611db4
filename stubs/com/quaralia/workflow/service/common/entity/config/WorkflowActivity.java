// Stand-in for the workflow engine product (outside product): entity WorkflowActivity over its own table.
package com.quaralia.workflow.service.common.entity.config;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 活动（步骤）：类型 10 开始步骤，20 普通步骤，30 同步点，40 结束，90 子流程，100 浏览活动；processVersionInstanceGuid 非空时为某个实例临时加入的步骤
 */
@Entity(table = "workflow_activity", id = {"activityguid"})
public class WorkflowActivity extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getActivityGuid()
    {
        return getStr("activityguid");
    }

    public void setActivityGuid(String value)
    {
        set("activityguid", value);
    }

    public String getProcessVersionGuid()
    {
        return getStr("processversionguid");
    }

    public void setProcessVersionGuid(String value)
    {
        set("processversionguid", value);
    }

    public String getProcessVersionInstanceGuid()
    {
        return getStr("processversioninstanceguid");
    }

    public void setProcessVersionInstanceGuid(String value)
    {
        set("processversioninstanceguid", value);
    }

    public String getActivityName()
    {
        return getStr("activityname");
    }

    public void setActivityName(String value)
    {
        set("activityname", value);
    }

    public String getActivityDispName()
    {
        return getStr("activitydispname");
    }

    public void setActivityDispName(String value)
    {
        set("activitydispname", value);
    }

    public Integer getActivityType()
    {
        return getInt("activitytype");
    }

    public void setActivityType(Integer value)
    {
        set("activitytype", value);
    }

    public String getHandleUrl()
    {
        return getStr("handleurl");
    }

    public void setHandleUrl(String value)
    {
        set("handleurl", value);
    }

    public String getMobileHandleUrl()
    {
        return getStr("mobilehandleurl");
    }

    public void setMobileHandleUrl(String value)
    {
        set("mobilehandleurl", value);
    }

    public Integer getIsAllowAddAttachFile()
    {
        return getInt("isallowaddattachfile");
    }

    public String getIsAllowAttachWrite()
    {
        return getStr("isallowattachwrite");
    }
}
