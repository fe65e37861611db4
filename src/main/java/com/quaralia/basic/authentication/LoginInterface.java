package com.quaralia.basic.authentication;

import com.quaralia.frame.service.organ.user.entity.FrameUser;

/**
 * 
 * 登录插件接口
 * 
 */
public interface LoginInterface
{
    /**
     * 登录之前该方法执行
     * 
     * @param loginName
     * @param pwd
     * @return
     */
    public String beforeLogin(String loginName, String pwd);

    /**
     * 成功登录之后执行
     * 
     * @param user
     * @return
     */
    public String afterSucessLogin(FrameUser user);
}
