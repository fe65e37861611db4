/*
 * Entity for one row of the View_Frame_User view, keyed by userguid. The row combines user
 * columns, extension columns and department columns. The paged and text searches in the user
 * service return these rows. The few setters overwrite the loaded values in the field map.
 */
package com.quaralia.frame.service.organ.user.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 用户视图行：用户、扩展信息与部门名称
 */
@Entity(table = "View_Frame_User", id = {"userguid"})
public class ViewFrameUser extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getUserGuid()
    {
        return getStr("userguid");
    }

    public String getDisplayName()
    {
        return getStr("displayname");
    }

    public String getOuGuid()
    {
        return getStr("ouguid");
    }

    // The paged search matches its department-name filter against this column as a substring.
    public String getOuname()
    {
        return getStr("ouname");
    }

    public void setOuname(String value)
    {
        set("ouname", value);
    }

    public void setOushortName(String value)
    {
        set("oushortname", value);
    }

    public String getParentOuguid()
    {
        return getStr("parentouguid");
    }

    public void setParentOuguid(String value)
    {
        set("parentouguid", value);
    }

    public String getTitle()
    {
        return getStr("title");
    }

    // The text search matches its input against this column, the display name and the office
    // phone.
    public String getMobile()
    {
        return getStr("mobile");
    }

    public String getTelephoneOffice()
    {
        return getStr("telephoneoffice");
    }

    public void setTelephoneOffice(String value)
    {
        set("telephoneoffice", value);
    }

    public String getTelephoneHome()
    {
        return getStr("telephonehome");
    }

    // Included in the paged search's contact filter together with mobile and both phone columns.
    public String getShortMobile()
    {
        return getStr("shortmobile");
    }

    public String getCarnum()
    {
        return getStr("carnum");
    }

    public String getSex()
    {
        return getStr("sex");
    }

    public String getEmail()
    {
        return getStr("email");
    }

    public String getQqnumber()
    {
        return getStr("qqnumber");
    }

    public String getPostalAddress()
    {
        return getStr("postaladdress");
    }

    public String getPostalCode()
    {
        return getStr("postalcode");
    }

    public String getNtxExtnumber()
    {
        return getStr("ntxextnumber");
    }

    public void setAllowUseEmail(Integer value)
    {
        set("allowuseemail", value);
    }
}
