package com.quaralia.core.utils.security.api;

/**
 * 自定义的可逆加密实现（地址参数加密的扩展点）
 */
public interface IReversibleEncryption
{
}
