/*
 * Declares the module tree reads that menus are built from: a listing filtered by the caller's
 * grants, listings filtered by module type and base department, and a lookup by code. In
 * ModuleServiceImpl the flag overload gives the same result as the four-argument listing, and
 * onlyCodes expands each code to itself plus its subtree.
 */
package com.quaralia.frame.service.ui.uiset.module.api;

import com.quaralia.frame.service.ui.uiset.module.entity.FrameModule;

import java.util.List;

/**
 * 模块树查询。模块编码每级 4 位，结果按编码排序（父在子前），为可修改的列表。
 * level：2 直接下级，3 全部下级；编码为空时从顶层起。
 * 带权限的查询在编码非空时第一项是该模块本身；不带权限的只含下级。
 * showType："module4Ou" 只要本基础部门的模块，"module4OuWithParent" 再加其上级，"all" 公共模块加本基础部门的
 */
public interface IModuleService
{
    List<FrameModule> listModuleByCodeHasRight(boolean isAdmin, boolean isOuAdmin, String baseOuGuid, String ouGuid,
            String userGuid, List<String> roleGuids, String moduleCode, int level);

    List<FrameModule> listModuleByCode(String moduleCode, String baseOuGuid, String showType, int level);

    List<FrameModule> listModuleByCode(String moduleCode, String baseOuGuid, String showType, int level, int flag);

    /** onlyCodes 非空时：每个编码的模块及其下级 */
    List<FrameModule> listModuleByCode(String moduleCode, String baseOuGuid, String showType, int level,
            List<String> onlyCodes);

    /**
     * Matches modulecode exactly; callers in ModuleServiceImpl treat a null result as no such
     * module.
     */
    FrameModule getModuleByCode(String moduleCode);
}
