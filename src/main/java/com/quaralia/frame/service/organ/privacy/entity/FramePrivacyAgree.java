/*
 * Entity mapped to Frame_Privacy_Agree and keyed by rowguid, with no typed accessors of its own.
 */
package com.quaralia.frame.service.organ.privacy.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 用户对某一隐私声明版本的同意记录
 */
@Entity(table = "Frame_Privacy_Agree", id = {"rowguid"})
public class FramePrivacyAgree extends BaseEntity
{
    private static final long serialVersionUID = 1L;
}
