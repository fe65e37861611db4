/*
 * Adds the rest of what ModuleServiceImpl keeps about modules to the tree reads: lookups by guid
 * and address, right checks, per-user usage counts, per-base-department authorizations and a
 * per-user order of top modules. Every right check takes the same caller context (admin flags,
 * base department, department, user, roles) and resolves grants the same way, so one user gets
 * consistent answers across them. Usage counts are written back as absolute values, so
 * incrementing falls to the caller. The caller reads with getModuleFrequencyByGuid, then calls
 * updateModuleFrequency, or insertModuleFrequency when no row exists.
 */
package com.quaralia.frame.service.ui.uiset.module.api;

import com.quaralia.frame.service.ui.uiset.module.entity.FrameModule;
import com.quaralia.frame.service.ui.uiset.module.entity.FrameModuleAuthOu;
import com.quaralia.frame.service.ui.uiset.module.entity.FrameModuleFrequency;
import com.quaralia.frame.service.ui.uiset.module.entity.FrameTopModuleSort;

import java.util.List;

/**
 * 模块查找、权限、个人使用次数与顶层模块的个人排序。
 * 权限：授权（Frame_Right）给用户、其部门或基础部门、其角色或 All；授权覆盖模块的全部下级
 */
public interface IModuleServiceInternal extends IModuleService
{
    /** 模块的完整名称路径 */
    String getFullUrl(FrameModule module);

    FrameModule getFrameModuleByModelUrl(String url);

    FrameModule getModuleByGuid(String moduleGuid);

    /**
     * Unlike the tree listing, a module whose only grants are on its descendants counts as not
     * permitted here.
     */
    boolean checkModuleHasRight(boolean isAdmin, boolean isOuAdmin, String baseOuGuid, String ouGuid,
            String userGuid, List<String> roleGuids, String moduleGuid);

    List<FrameModule> listModuleByCodeHasRight(boolean isAdmin, boolean isOuAdmin, String baseOuGuid, String ouGuid,
            String userGuid, List<String> roleGuids, String moduleCode, int level, int flag, String keyWord);

    /** 三员模式下管理员也按授权判断 */
    List<FrameModule> listModuleByCodeHasRight(boolean isAdmin, boolean isOuAdmin, String baseOuGuid, String ouGuid,
            String userGuid, List<String> roleGuids, String moduleCode, int level, int flag, String keyWord,
            boolean isThreeManageMode);

    List<FrameModuleFrequency> listModuleFrequencyHasRight(boolean isAdmin, boolean isOuAdmin, String baseOuGuid,
            String ouGuid, String userGuid, List<String> roleGuids, int first, int pageSize);

    /** 使用最多的在前 */
    List<FrameModuleFrequency> listModuleFrequencyByUserGuid(String userGuid);

    FrameModuleFrequency getModuleFrequencyByGuid(String moduleGuid, String userGuid);

    /** 把次数设为 count */
    void updateModuleFrequency(String rowGuid, int count);

    void insertModuleFrequency(FrameModuleFrequency f);

    List<FrameModuleAuthOu> getModuleAuthOu(String moduleGuid, String baseOuGuid);

    List<FrameModule> listFrameModuleByUrl(String url);

    /** url 末尾带 "_gtig_epoint_"；大于 0 表示有权限 */
    int getModuleUrlHasRight(boolean isAdmin, boolean isOuAdmin, String baseOuGuid, String ouGuid, String userGuid,
            List<String> roleGuids, String urlWithSuffix, boolean isThreeManageMode);

    /**
     * Together with insertModuleSort this replaces a user's order; insert only adds rows, so the
     * old rows must go first.
     */
    void deleteModuleSortByUserGuid(String userGuid);

    void insertModuleSort(FrameTopModuleSort s);

    List<FrameTopModuleSort> listModuleSortByUserGuid(String userGuid);
}
