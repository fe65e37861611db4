/*
 * Entity for one Frame_User_ExtendInfo row, keyed by the same userguid as the owning Frame_User
 * row. It holds photo bytes with their content type, plus contact and identity fields. It has no
 * userguid setter, so the user service sets that column by name before saving.
 */
package com.quaralia.frame.service.organ.user.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 用户扩展信息（照片、证件号、车牌等）
 */
@Entity(table = "Frame_User_ExtendInfo", id = {"userguid"})
public class FrameUserExtendInfo extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getUserGuid()
    {
        return getStr("userguid");
    }

    public String getCarnum()
    {
        return getStr("carnum");
    }

    public void setCarnum(String value)
    {
        set("carnum", value);
    }

    public String getIdentityCardNum()
    {
        return getStr("identitycardnum");
    }

    public void setIdentityCardNum(String value)
    {
        set("identitycardnum", value);
    }

    // Raw image bytes cast from the field map. Callers treat null or a zero length as meaning no
    // photo.
    public byte[] getPicContent()
    {
        return (byte[]) get("piccontent");
    }

    public void setPicContent(byte[] value)
    {
        set("piccontent", value);
    }

    // Content type saved together with the photo bytes, used when the photo is served as an
    // attachment stream.
    public String getPicContentType()
    {
        return getStr("piccontenttype");
    }

    public String getPostalAddress()
    {
        return getStr("postaladdress");
    }

    public void setPostalAddress(String value)
    {
        set("postaladdress", value);
    }

    public String getPostalCode()
    {
        return getStr("postalcode");
    }

    public String getQqnumber()
    {
        return getStr("qqnumber");
    }

    public void setQqnumber(String value)
    {
        set("qqnumber", value);
    }

    public String getShortMobile()
    {
        return getStr("shortmobile");
    }

    public void setShortMobile(String value)
    {
        set("shortmobile", value);
    }

    // Covariant override returning the subclass type. The copy depth is up to BaseEntity.clone.
    @Override
    public FrameUserExtendInfo clone()
    {
        return (FrameUserExtendInfo) super.clone();
    }
}
