/*
 * Record for one row of frame_opinion, keyed by opinionguid. Its two owner columns decide scope: a
 * set userguid makes the opinion personal, and for public ones baseouguid picks system or
 * department level.
 */
package com.quaralia.frame.service.metadata.opinion.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 常用意见（userguid 空为公共意见，baseouguid 空为系统级）
 */
@Entity(table = "frame_opinion", id = {"opinionguid"})
public class FrameOpinion extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getOpinionGuid()
    {
        return getStr("opinionguid");
    }

    public void setOpinionGuid(String opinionGuid)
    {
        set("opinionguid", opinionGuid);
    }

    public String getOpinionText()
    {
        return getStr("opiniontext");
    }

    public void setOpinionText(String opinionText)
    {
        set("opiniontext", opinionText);
    }

    // Sort key; OpinionServiceImpl lists larger numbers first, then sorts by text.
    public Integer getOrderNumber()
    {
        return getInt("ordernumber");
    }

    public void setOrderNumber(Integer orderNumber)
    {
        set("ordernumber", orderNumber);
    }

    // OpinionServiceImpl treats a null or empty value as public.
    public String getUserGuid()
    {
        return getStr("userguid");
    }

    public void setUserGuid(String userGuid)
    {
        set("userguid", userGuid);
    }

    // Used only for public opinions; null or empty means system-level.
    public String getBaseOuGuid()
    {
        return getStr("baseouguid");
    }

    public void setBaseOuGuid(String baseOuGuid)
    {
        set("baseouguid", baseOuGuid);
    }
}
