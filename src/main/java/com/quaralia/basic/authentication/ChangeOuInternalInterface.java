package com.quaralia.basic.authentication;

/**
 * @describe 切换兼职机构后，框架钩子接口，供个性化开发判断
 * @title ChangeOuInternalInterface.java
 */
public interface ChangeOuInternalInterface
{

    public void afterChangeSecondOu();
}
