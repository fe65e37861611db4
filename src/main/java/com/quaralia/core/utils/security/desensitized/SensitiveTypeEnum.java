/*
 * Names the kinds of data that can be masked and looks one up by name, ignoring case and
 * surrounding whitespace. For example, " mobile_phone " gives MOBILE_PHONE.
 */
package com.quaralia.core.utils.security.desensitized;

/**
 * 脱敏类型
 */
public enum SensitiveTypeEnum
{
    CHINESE_NAME, ID_CARD, MOBILE_PHONE, EMAIL, LOGINID;

    /**
     * 按名称（不区分大小写）取脱敏类型，空白或未知时为 null
     */
    public static SensitiveTypeEnum getSensitiveTypeEnumByName(String name)
    {
        if (name == null) {
            return null;
        }
        for (SensitiveTypeEnum type : values()) {
            if (type.name().equalsIgnoreCase(name.trim())) {
                return type;
            }
        }
        return null;
    }
}
