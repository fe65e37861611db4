/*
 * Entity for one Frame_AntiTamper row, keyed by rowguid. Its only accessor returns the raw
 * comma-separated column list without splitting it.
 */
package com.quaralia.frame.service.organ.secret.tamper.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 表的脱敏配置；antiColumns 为逗号分隔的列名
 */
@Entity(table = "Frame_AntiTamper", id = {"rowguid"})
public class AntiTamper extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getAntiColumns()
    {
        return getStr("anticolumns");
    }
}
