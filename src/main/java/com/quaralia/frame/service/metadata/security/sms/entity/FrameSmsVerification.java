/*
 * Maps one row of frame_smsverification, keyed by rowguid, holding the mobile number, code, SMS
 * number, creation time, use flag and verification time and IP. Each accessor reads or writes one
 * column by its name through the BaseEntity getStr, getDate, getInt and set helpers, so the string
 * literal must match the column name exactly.
 */
package com.quaralia.frame.service.metadata.security.sms.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.util.Date;

/**
 * 已发送的短信验证码
 */
@Entity(table = "frame_smsverification", id = {"rowguid"})
public class FrameSmsVerification extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getRowguid()
    {
        return getStr("rowguid");
    }

    public void setRowguid(String rowguid)
    {
        set("rowguid", rowguid);
    }

    public String getMobilenumber()
    {
        return getStr("mobilenumber");
    }

    public void setMobilenumber(String mobilenumber)
    {
        set("mobilenumber", mobilenumber);
    }

    public String getSmscode()
    {
        return getStr("smscode");
    }

    public void setSmscode(String smscode)
    {
        set("smscode", smscode);
    }

    public String getSmsno()
    {
        return getStr("smsno");
    }

    public void setSmsno(String smsno)
    {
        set("smsno", smsno);
    }

    // The service lists records for one mobile and SMS number by this column in descending order,
    // so the newest record comes first.
    public Date getCreatetime()
    {
        return getDate("createtime");
    }

    public void setCreatetime(Date createtime)
    {
        set("createtime", createtime);
    }

    // The column name is isuesed, spelled as it stands here; the getter and setter must keep that
    // spelling to reach the column.
    public Integer getIsuesed()
    {
        return getInt("isuesed");
    }

    public void setIsuesed(Integer isuesed)
    {
        set("isuesed", isuesed);
    }

    // The class has setters but no getters for verifytime and verifyip.
    public void setVerifytime(Date verifytime)
    {
        set("verifytime", verifytime);
    }

    public void setVerifyip(String verifyip)
    {
        set("verifyip", verifyip);
    }
}
