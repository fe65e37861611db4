/*
 * Base for table records: the table name and key columns come from the subclass's @Entity
 * annotation, read reflectively on each call, and CommonDao builds its SQL from them.
 */
package com.quaralia.core;

import com.quaralia.core.annotation.Entity;
import com.quaralia.core.grammar.Record;

/**
 * 所有表实体的基类：列值以小写列名存放在记录中，表名与主键来自 {@link Entity}
 */
public abstract class BaseEntity extends Record
{
    private static final long serialVersionUID = 1L;

    @Override
    public String getSql_TableName() {
        Entity entity = getClass().getAnnotation(Entity.class);
        // Unannotated classes give an empty name and no keys.
        return entity == null ? "" : entity.table();
    }

    /** 主键列 */
    public String[] getSql_PrimaryKey() {
        Entity entity = getClass().getAnnotation(Entity.class);
        return entity == null ? new String[0] : entity.id();
    }
}
