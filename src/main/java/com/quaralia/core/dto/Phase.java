package com.quaralia.core.dto;

/**
 * 请求生命周期中安全防御（IAuthorize）运行的阶段
 */
public enum Phase
{
    /** 过滤器中，普通请求进入前 */
    FILTER_BEFORE,
    /** 普通 REST 控制器执行前 */
    REST_BEFORE,
    /** 请求上下文建立后（鉴权） */
    RESTOREVIEW_AFTER,
    /** 绑定提交值之前 */
    DECODE_BEFORE,
    /** 绑定提交值之后 */
    DECODE_AFTER,
    /** 调用 cmd 方法之前 */
    INVOKEAPPLICATION_BEFORE,
    /** 调用 cmd 方法之后 */
    INVOKEAPPLICATION_AFTER,
    /** 输出组件之前 */
    ENCODE_BEFORE,
    /** 输出组件之中（EncodeDefense 内部） */
    ENCODE_INNER,
    /** 输出之后，生成应答文本 */
    ENCODE_AFTER
}
