/*
 * Reads and writes frame_personalmenu rows through the shared CommonDao, which each method fetches
 * again. Adding fills defaults into the passed entity before the insert, and each delete is one
 * bulk statement keyed by user or by related guid.
 */
package com.quaralia.frame.service.ui.uiset.quickmenu.personalmenu.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.frame.service.ui.uiset.quickmenu.personalmenu.api.IPersonalMenuService;
import com.quaralia.frame.service.ui.uiset.quickmenu.personalmenu.entity.FramePersonalMenu;

import java.util.List;
import java.util.UUID;

import org.springframework.stereotype.Service;

/**
 * 个人常用菜单服务
 */
@Service
public class PersonalMenuServiceImpl implements IPersonalMenuService
{
    @Override
    public List<FramePersonalMenu> getFramePersonalMenuByUserGuid(String userGuid)
    {
        return CommonDao.getInstance().findList("select * from frame_personalmenu where userguid = ? order by ordernumber",
                FramePersonalMenu.class, userGuid);
    }

    @Override
    public void addFramePersonalMenu(FramePersonalMenu m)
    {
        // A blank or missing row guid gets a random UUID, written back into m so the caller sees
        // the stored key.
        if (m.getRowGuid() == null || m.getRowGuid().isBlank()) {
            m.setRowGuid(UUID.randomUUID().toString());
        }
        if (m.getMenuType() == null) {
            m.setMenuType(PERSONALMENU_TYPE_MODULE);
        }
        CommonDao.getInstance().insert(m);
    }

    @Override
    public void updateFramePersonalMenu(FramePersonalMenu m)
    {
        CommonDao.getInstance().update(m);
    }

    @Override
    public void deleteFramePersonalMenu(String userGuid)
    {
        // Removes every row of the user in one statement.
        CommonDao.getInstance().execute("delete from frame_personalmenu where userguid = ?", userGuid);
    }

    @Override
    public void deleteFramePersonalMenuByRelatedGuid(String relatedGuid)
    {
        // Matches rows across all users.
        CommonDao.getInstance().execute("delete from frame_personalmenu where relatedguid = ?", relatedGuid);
    }
}
