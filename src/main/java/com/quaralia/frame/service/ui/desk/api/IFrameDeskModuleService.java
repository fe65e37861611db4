/*
 * Declares the operations on users' personal desk modules, implemented by
 * FrameDeskModuleServiceImpl, where parentguid and parentname group rows into folders.
 */
package com.quaralia.frame.service.ui.desk.api;

import com.quaralia.frame.service.ui.desk.entity.FrameDeskModule;
import com.quaralia.frame.service.ui.desk.entity.FrameDeskPersonalModule;

import java.util.List;

/**
 * 个人桌面模块、顺序与文件夹（Frame_DeskPersonalModule），来自管理员设置的 Frame_DeskModule
 */
public interface IFrameDeskModuleService
{
    /** 参数为 null 不过滤；按 OrderNumber 排序 */
    List<String> findPersonalModuleRowGuid(String userGuid, String deskGuid, Integer isInstalled, String parentGuid);

    List<FrameDeskModule> listAllDeskModuleOfDesk(String deskGuid);

    FrameDeskPersonalModule findPersonalDeskModuleByRowGuid(String rowGuid);

    /**
     * Reads the administrator's frame_deskmodule row, not the personal copy.
     */
    FrameDeskModule getDeskModuleByGuid(String rowGuid);

    /**
     * A null or blank rowguid is filled with a random UUID before the insert.
     */
    void insertPersonalModule(FrameDeskPersonalModule m);

    /** 参数为 null 的列不变 */
    void updatePersonalModule(String rowGuid, String belongDeskGuid, Integer orderNumber, Integer isInstalled,
            String parentGuid, String parentName);

    /** 桌面上的文件夹 guid */
    List<String> getParentGuidByDesk(String deskGuid);

    String getParentInfo(String parentGuid);

    /** (null, null, rowGuid) 把模块移出文件夹；(folderGuid, name, null) 重命名文件夹 */
    void updateParentInfo(String parentGuid, String parentName, String rowGuid);

    /**
     * Dissolves a folder by clearing parentguid and parentname on its rows.
     */
    void deleteParentInfo(String parentGuid);
}
