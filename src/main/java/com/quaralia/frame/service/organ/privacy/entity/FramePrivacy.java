/*
 * Entity mapped to Frame_Privacy and keyed by rowguid; only the key has a typed getter.
 */
package com.quaralia.frame.service.organ.privacy.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 隐私声明的一个版本
 */
@Entity(table = "Frame_Privacy", id = {"rowguid"})
public class FramePrivacy extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getRowGuid()
    {
        return getStr("rowguid");
    }
}
