/*
 * Maps one row of frame_log, keyed by rowguid, and declares only setters, which store values under
 * lower-case column keys through BaseEntity. Which fields are filled depends on logtype. Operation
 * and three-manage logs use the operate, content and table fields, visit logs use the module
 * fields and remark, and data-visit logs use whatever the caller sets.
 */
package com.quaralia.frame.service.log.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.util.Date;

/**
 * 日志（操作、三员操作、访问、数据访问，由 logtype 区分）
 */
@Entity(table = "frame_log", id = {"rowguid"})
public class FrameLog extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public void setRowguid(String rowguid)
    {
        set("rowguid", rowguid);
    }

    // FrameLogUtil.insert sets this to operation, threemanage, visit or datavisit.
    public void setLogtype(String logtype)
    {
        set("logtype", logtype);
    }

    public void setFromip(String fromip)
    {
        set("fromip", fromip);
    }

    public void setLoginid(String loginid)
    {
        set("loginid", loginid);
    }

    public void setUserguid(String userguid)
    {
        set("userguid", userguid);
    }

    public void setUserdisplayname(String userdisplayname)
    {
        set("userdisplayname", userdisplayname);
    }

    public void setOuguid(String ouguid)
    {
        set("ouguid", ouguid);
    }

    public void setBaseouguid(String baseouguid)
    {
        set("baseouguid", baseouguid);
    }

    public void setOperatetype(String operatetype)
    {
        set("operatetype", operatetype);
    }

    public void setOperateobject(String operateobject)
    {
        set("operateobject", operateobject);
    }

    public void setSubsystemtype(String subsystemtype)
    {
        set("subsystemtype", subsystemtype);
    }

    public void setContent(String content)
    {
        set("content", content);
    }

    // Operation logs pass before and after contents through as given, so a change can be recorded
    // on both sides.
    public void setOperatecontentbefore(String operatecontentbefore)
    {
        set("operatecontentbefore", operatecontentbefore);
    }

    public void setOperatecontentafter(String operatecontentafter)
    {
        set("operatecontentafter", operatecontentafter);
    }

    // The Java name differs from the column; the value is stored as tablename.
    public void setTableName(String tableName)
    {
        set("tablename", tableName);
    }

    public void setModuleguid(String moduleguid)
    {
        set("moduleguid", moduleguid);
    }

    public void setModulecode(String modulecode)
    {
        set("modulecode", modulecode);
    }

    public void setModulename(String modulename)
    {
        set("modulename", modulename);
    }

    public void setModuleurl(String moduleurl)
    {
        set("moduleurl", moduleurl);
    }

    public void setMacaddress(String macaddress)
    {
        set("macaddress", macaddress);
    }

    public void setRemark(String remark)
    {
        set("remark", remark);
    }

    // Holds the operation time for operation logs and the visit time for visit logs.
    public void setOperatedate(Date operatedate)
    {
        set("operatedate", operatedate);
    }
}
