/*
 * Entity for one Frame_User row, keyed by userguid. Its typed getters and setters read and write
 * named columns through the BaseEntity field map. Two transient fields hold per-request state that
 * is not a column and is skipped by Java serialization. clone returns the subclass type, so copies
 * need no cast.
 */
package com.quaralia.frame.service.organ.user.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.util.Date;

/**
 * 用户（Frame_User 一行）
 */
@Entity(table = "Frame_User", id = {"userguid"})
public class FrameUser extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    // Filled only by the part-time branch of the user listing, and only for users whose main
    // department lies outside the searched scope. It can stay null.
    private transient String currentSecondOu;

    // Not a column and not serialized. It is written only through setForceSaveToSoa.
    private transient String forceSaveToSoa;

    public String getUserGuid()
    {
        return getStr("userguid");
    }

    public void setUserGuid(String value)
    {
        set("userguid", value);
    }

    // The user service compares login ids without regard to case when it looks them up.
    public String getLoginId()
    {
        return getStr("loginid");
    }

    public void setLoginId(String value)
    {
        set("loginid", value);
    }

    public String getDisplayName()
    {
        return getStr("displayname");
    }

    public void setDisplayName(String value)
    {
        set("displayname", value);
    }

    public String getOuGuid()
    {
        return getStr("ouguid");
    }

    public void setOuGuid(String value)
    {
        set("ouguid", value);
    }

    public String getTitle()
    {
        return getStr("title");
    }

    public void setTitle(String value)
    {
        set("title", value);
    }

    public String getLeaderGuid()
    {
        return getStr("leaderguid");
    }

    public String getTelephoneOffice()
    {
        return getStr("telephoneoffice");
    }

    public void setTelephoneOffice(String value)
    {
        set("telephoneoffice", value);
    }

    // getUserMobile may replace this with a mask for other viewers, and isExistMobile compares it
    // exactly for uniqueness.
    public String getMobile()
    {
        return getStr("mobile");
    }

    public void setMobile(String value)
    {
        set("mobile", value);
    }

    public String getEmail()
    {
        return getStr("email");
    }

    public void setEmail(String value)
    {
        set("email", value);
    }

    public String getTelephoneHome()
    {
        return getStr("telephonehome");
    }

    public void setTelephoneHome(String value)
    {
        set("telephonehome", value);
    }

    public String getFax()
    {
        return getStr("fax");
    }

    public String getSex()
    {
        return getStr("sex");
    }

    // User lists sort on this column in descending order, then by login id.
    public Integer getOrderNumber()
    {
        return getInt("ordernumber");
    }

    public String getDescription()
    {
        return getStr("description");
    }

    // Holds the encoded value that the user service writes and matches against, not the text the
    // user entered.
    public String getPassword()
    {
        return getStr("password");
    }

    public void setPassword(String value)
    {
        set("password", value);
    }

    public String getPinyinInitials()
    {
        return getStr("pinyininitials");
    }

    public void setPinyinInitials(String value)
    {
        set("pinyininitials", value);
    }

    public String getPrelang()
    {
        return getStr("prelang");
    }

    // Listing queries treat null or any non-zero value as enabled; only 0 counts as disabled.
    public Integer getIsEnabled()
    {
        return getInt("isenabled");
    }

    public void setIsEnabled(Integer value)
    {
        set("isenabled", value);
    }

    // Set to the current time by updateUserPassWord.
    public Date getUpdatePwd()
    {
        return getDate("updatepwd");
    }

    public Integer getAllowUseEmail()
    {
        return getInt("allowuseemail");
    }

    /**
     * 经兼职部门查到该用户时的兼职部门（非列）
     */
    public String getCurrentSecondOu()
    {
        return currentSecondOu;
    }

    public void setCurrentSecondOu(String currentSecondOu)
    {
        this.currentSecondOu = currentSecondOu;
    }

    /**
     * "1"：本次修改强制推送统一支撑平台（非列）
     */
    public void setForceSaveToSoa(String forceSaveToSoa)
    {
        this.forceSaveToSoa = forceSaveToSoa;
    }

    /**
     * 扩展信息，只为操作日志附带（非列）
     */
    public void setUserExtendInfo(FrameUserExtendInfo value)
    {
        set("userextendinfo", value);
    }

    // Covariant override so callers get a FrameUser without casting. What is copied is decided by
    // BaseEntity.clone.
    @Override
    public FrameUser clone()
    {
        return (FrameUser) super.clone();
    }
}
