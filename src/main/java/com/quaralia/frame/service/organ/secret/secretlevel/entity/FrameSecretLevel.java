/*
 * Read-only entity for one Frame_SecretLevel row, keyed by the secretlevel column, giving the
 * numeric level and its display name.
 */
package com.quaralia.frame.service.organ.secret.secretlevel.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 密级
 */
@Entity(table = "Frame_SecretLevel", id = {"secretlevel"})
public class FrameSecretLevel extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    // The service methods filter and sort on this column.
    public Integer getSecretLevel()
    {
        return getInt("secretlevel");
    }

    public String getLevelName()
    {
        return getStr("levelname");
    }
}
