/*
 * Exposes four actions that load organisation data into Smartbi: units, users, roles and the
 * user-to-role relations. Each action builds a fresh SmartbiSync and calls one of its init
 * methods. The action itself keeps no state between calls, and pageLoad does nothing.
 */
package com.quaralia.basic.smartbi;

import com.quaralia.basic.controller.BaseController;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * smartbi初始化同步
 * 
 * 
 */
@RestController("smartbiinitaction")
@Scope("request")
public class SmartbiInitAction extends BaseController
{

    @Override
    public void pageLoad()
    {

    }

    /**
     * 初始化单位到smartbi表
     * 
     */
    public void smartbiInitOU()
    {
        SmartbiSync smartbiSync = new SmartbiSync();
        smartbiSync.initSmartBIOU();
    }

    /**
     * 初始化人员到smartbi表
     * 
     */
    public void smartbiInitUser()
    {
        SmartbiSync smartbiSync = new SmartbiSync();
        smartbiSync.initSmartBIUser();
    }

    /**
     * 初始化同步到smartbi角色表
     * 
     */
    public void smartbiInitRole()
    {
        SmartbiSync smartbiSync = new SmartbiSync();
        smartbiSync.initSmartBIRole();
    }

    /**
     * 初始化同步角色中的人员关系到smartbi的角色
     * 
     */
    public void smartbiInitUserRoleRelation()
    {
        SmartbiSync smartbiSync = new SmartbiSync();
        smartbiSync.initSmartBIUserRoleRelationToRole();
    }
}
