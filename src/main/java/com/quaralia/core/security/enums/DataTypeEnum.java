/*
 * Holds one constant, datamasking, whose type name getTypeName returns.
 */
package com.quaralia.core.security.enums;

/**
 * 防篡改配置的数据类型
 */
public enum DataTypeEnum
{
    DATAMASKING("datamasking");

    private final String typeName;

    DataTypeEnum(String typeName)
    {
        this.typeName = typeName;
    }

    public String getTypeName()
    {
        return typeName;
    }
}
