/*
 * Wraps one row field name as a value object: two instances are equal, and hash alike, exactly
 * when their names are equal, null included.
 */
package com.quaralia.core.dto.base;

import java.util.Objects;

/**
 * 表格行的一个字段名
 */
public class Field
{
    private final String name;

    public Field(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Field && Objects.equals(name, ((Field) o).name);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(name);
    }
}
