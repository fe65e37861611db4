// Stand-in for the workflow engine product (outside product): entity WorkflowPviMaterial over its own table.
package com.quaralia.workflow.service.common.entity.execute;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 实例的材料：状态 10 无文件，20 已上传；文件以 materialInstanceGuid 为附件的 clientGuid
 */
@Entity(table = "workflow_pvi_material", id = {"materialinstanceguid"})
public class WorkflowPviMaterial extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getMaterialInstanceGuid()
    {
        return getStr("materialinstanceguid");
    }

    public void setMaterialInstanceGuid(String value)
    {
        set("materialinstanceguid", value);
    }

    public String getProcessVersionInstanceGuid()
    {
        return getStr("processversioninstanceguid");
    }

    public void setProcessVersionInstanceGuid(String value)
    {
        set("processversioninstanceguid", value);
    }

    public String getMaterialGuid()
    {
        return getStr("materialguid");
    }

    public void setMaterialGuid(String value)
    {
        set("materialguid", value);
    }

    public String getMaterialName()
    {
        return getStr("materialname");
    }

    public void setMaterialName(String value)
    {
        set("materialname", value);
    }

    public String getClientTag()
    {
        return getStr("clienttag");
    }

    public void setClientTag(String value)
    {
        set("clienttag", value);
    }

    public Integer getStatus()
    {
        return getInt("status");
    }

    public void setStatus(Integer value)
    {
        set("status", value);
    }

    public String getAddInWorkItemGuid()
    {
        return getStr("addinworkitemguid");
    }

    public void setAddInWorkItemGuid(String value)
    {
        set("addinworkitemguid", value);
    }

    public String getAddUserGuid()
    {
        return getStr("adduserguid");
    }

    public void setAddUserGuid(String value)
    {
        set("adduserguid", value);
    }

    public String getAttachStorageInfoGroupGuid()
    {
        return getStr("attachstorageinfogroupguid");
    }

    public void setAttachStorageInfoGroupGuid(String value)
    {
        set("attachstorageinfogroupguid", value);
    }
}
