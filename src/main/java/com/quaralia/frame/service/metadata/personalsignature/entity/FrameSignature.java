/*
 * Record for one row of frame_signature, keyed by sysguid. It holds the owner, a subject, the
 * signature content and a sort number, each read or written by lower-case column name through
 * BaseEntity.
 */
package com.quaralia.frame.service.metadata.personalsignature.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 个人签名
 */
@Entity(table = "frame_signature", id = {"sysguid"})
public class FrameSignature extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getSysGuid()
    {
        return getStr("sysguid");
    }

    public void setSysGuid(String sysGuid)
    {
        set("sysguid", sysGuid);
    }

    // Owner; SignatureServiceImpl.select lists signatures by this value.
    public String getUserGuid()
    {
        return getStr("userguid");
    }

    public void setUserGuid(String userGuid)
    {
        set("userguid", userGuid);
    }

    public String getSubject()
    {
        return getStr("subject");
    }

    public void setSubject(String subject)
    {
        set("subject", subject);
    }

    public String getSignContent()
    {
        return getStr("signcontent");
    }

    public void setSignContent(String signContent)
    {
        set("signcontent", signContent);
    }

    // Sort key; larger numbers are listed first, with ties ordered by subject.
    public Integer getOrderNumber()
    {
        return getInt("ordernumber");
    }

    public void setOrderNumber(Integer orderNumber)
    {
        set("ordernumber", orderNumber);
    }
}
