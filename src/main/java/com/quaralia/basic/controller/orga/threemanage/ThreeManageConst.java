/*
 * Holds the shared constants for the three-role management pages: three module URL paths and two
 * static collections that the static initializer fills once, when the class loads. The role map
 * links role codes to Chinese display names. The module list holds three numeric module codes.
 */
package com.quaralia.basic.controller.orga.threemanage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThreeManageConst
{
    public static final String THREEMANAGE_MODULEURL = "framemanager/orga/threemanage/threemanage";
    
    public static final String FRAMEMODULERIGHT_MODULEURL = "framemanager/orga/uiset/menu/module/modulerightmanagerlist";
    
    public static final String FRAMEMODULE_MODULEURL = "framemanager/orga/uiset/menu/module/framemodulelist";
    
    /**
     * Public, non-final and static, so every caller shares this one map and can change it.
     */
    public static Map<String, String> threeManageRoleMap = null;
    
    public static List<String> backStageModuleCodeList = null;
    
    static
    {
        // The fields start as null when the class loads, so these guards pass on that first run
        // and the collections are filled exactly once.
        if (threeManageRoleMap == null) {
            threeManageRoleMap = new HashMap<String, String>();
            threeManageRoleMap.put("SystemAdmin", "配置管理员");
            threeManageRoleMap.put("SecurityAdmin", "安全管理员");
            threeManageRoleMap.put("SecurityAuditor", "安全审计员");
            threeManageRoleMap.put("SuperAdmin", "超级管理员");
        }
        
        if (backStageModuleCodeList == null) {
            backStageModuleCodeList = new ArrayList<String>();
            backStageModuleCodeList.add("9999");
            backStageModuleCodeList.add("9991");
            backStageModuleCodeList.add("9993");
        }
    }
}
