/*
 * Entity mapped to Frame_Privacy_Type; the type code privacytype is itself the primary key.
 */
package com.quaralia.frame.service.organ.privacy.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 隐私声明类别
 */
@Entity(table = "Frame_Privacy_Type", id = {"privacytype"})
public class FramePrivacyType extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getPrivacyType()
    {
        return getStr("privacytype");
    }
}
