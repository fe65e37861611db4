package com.quaralia.core.utils.security.validate;

/**
 * 输出/输入校验的种类
 */
public class Validate
{
    public enum ValidateType
    {
        /** 转义 HTML */
        HTML,
        /** 富文本：保留安全标签 */
        EDITOR,
        /** 即时通讯消息内容 */
        EXUN,
        /** HTML 属性值 */
        ATTRIBUTE
    }
}
