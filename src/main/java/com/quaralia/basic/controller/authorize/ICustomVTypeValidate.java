package com.quaralia.basic.controller.authorize;

/**
 * 自定义校验接口
 * 
 */
public interface ICustomVTypeValidate {
	/**
	 * 自定义校验规则
	 * 
	 * @param prefix
	 *            校验前缀
	 * @param value
	 *            校验内容
	 * @param vMessage
	 *            校验规则
	 */
	String customVType(String prefix, String value, String vMessage);
}
