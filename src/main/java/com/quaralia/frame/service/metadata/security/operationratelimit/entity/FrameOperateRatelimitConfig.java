/*
 * Record for one rate-limit rule in frame_operateratelimitconfig, keyed by rowguid. A rule ties a
 * page key and an optional target user to a count limit within a time window. It also holds an
 * enabled flag stored as 1/0, a validity period and a verification mode.
 * FrameOperationRatelimitConfigServiceImpl reads rules by page and user.
 */
package com.quaralia.frame.service.metadata.security.operationratelimit.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 操作频率限制规则：timeinterval 秒内至多 maxcount 次
 */
@Entity(table = "frame_operateratelimitconfig", id = {"rowguid"})
public class FrameOperateRatelimitConfig extends BaseEntity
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

    // A null or empty value marks a rule for all users, which the service selects when no user is
    // given.
    public String getTargetuserguid()
    {
        return getStr("targetuserguid");
    }

    public void setTargetuserguid(String targetuserguid)
    {
        set("targetuserguid", targetuserguid);
    }

    // Matched exactly against the page key passed to getByUserGuidAndPageUrl.
    public String getPageurl()
    {
        return getStr("pageurl");
    }

    public void setPageurl(String pageurl)
    {
        set("pageurl", pageurl);
    }

    public Integer getTimeinterval()
    {
        return getInt("timeinterval");
    }

    public void setTimeinterval(Integer timeinterval)
    {
        set("timeinterval", timeinterval);
    }

    public Integer getMaxcount()
    {
        return getInt("maxcount");
    }

    public void setMaxcount(Integer maxcount)
    {
        set("maxcount", maxcount);
    }

    // Null or 0 reads as false and any other number as true, so this Boolean getter never returns
    // null.
    public Boolean getPolicyenabled()
    {
        Integer v = getInt("policyenabled");
        return v != null && v != 0;
    }

    // Writes true as 1 and false as 0 and keeps null; a stored null then reads back as false.
    public void setPolicyenabled(Boolean policyenabled)
    {
        set("policyenabled", policyenabled == null ? null : (policyenabled ? 1 : 0));
    }

    public Integer getPolicyvalidperiod()
    {
        return getInt("policyvalidperiod");
    }

    public void setPolicyvalidperiod(Integer policyvalidperiod)
    {
        set("policyvalidperiod", policyvalidperiod);
    }

    public String getVerificationmode()
    {
        return getStr("verificationmode");
    }

    public void setVerificationmode(String verificationmode)
    {
        set("verificationmode", verificationmode);
    }
}
