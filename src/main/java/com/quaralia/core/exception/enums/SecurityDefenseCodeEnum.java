/*
 * Lists the defense codes that security checks attach when they block a request, each pairing a
 * code string with a display name. The code string is the same as the constant name.
 * SecurityInterceptException reads both values to build its default message for the user.
 */
package com.quaralia.core.exception.enums;

/**
 * 安全防御编号与名称
 */
public enum SecurityDefenseCodeEnum
{
    ESD100001("ESD100001", "附件下载权限防御"),
    ESD100002("ESD100002", "附件上传限制防御"),
    ESD100008("ESD100008", "输入框敏感字符防御"),
    ESD100009("ESD100009", "方法参数身份防御"),
    ESD100010("ESD100010", "请求方式防御"),
    ESD100011("ESD100011", "操作频率限制防御"),
    ESD100012("ESD100012", "只读项篡改防御"),
    ESD100014("ESD100014", "重放攻击防御"),
    ESD100015("ESD100015", "服务参数身份防御"),
    ESD100016("ESD100016", "服务权限防御"),
    ESD100017("ESD100017", "会话身份变更防御"),
    ESD100018("ESD100018", "URL防拷贝防御"),
    ESD100021("ESD100021", "白名单防御");

    private final String defenseCode;

    private final String defenseName;

    SecurityDefenseCodeEnum(String defenseCode, String defenseName)
    {
        this.defenseCode = defenseCode;
        this.defenseName = defenseName;
    }

    public String getDefenseCode()
    {
        return defenseCode;
    }

    public String getDefenseName()
    {
        return defenseName;
    }
}
