/*
 * Carries one option or selection as an immutable value and text pair. Its optional description
 * and type stay null when the two-argument constructor is used. Tree builds these items from
 * posted selections.
 */
package com.quaralia.core.dto.model;

/**
 * 下拉、列表、复选列表的一个选项，或树的一个选中项
 */
public class SelectItem
{
    private Object value;

    private String text;

    private Object description;

    private String type;

    public SelectItem(Object value, String text)
    {
        this.value = value;
        this.text = text;
    }

    public SelectItem(Object value, String text, Object description, String type)
    {
        this(value, text);
        this.description = description;
        this.type = type;
    }

    public Object getValue()
    {
        return value;
    }

    public String getText()
    {
        return text;
    }

    public Object getDescription()
    {
        return description;
    }

    public String getType()
    {
        return type;
    }
}
