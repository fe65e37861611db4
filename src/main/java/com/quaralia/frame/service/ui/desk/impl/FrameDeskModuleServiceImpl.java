/*
 * Reads and writes personal rows in frame_deskpersonalmodule and admin rows in frame_deskmodule
 * through the CommonDao singleton. Folders have no table of their own: each row's parentguid and
 * parentname carry them, so the folder methods issue bulk updates keyed by parentguid.
 */
package com.quaralia.frame.service.ui.desk.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.frame.service.ui.desk.api.IFrameDeskModuleService;
import com.quaralia.frame.service.ui.desk.entity.FrameDeskModule;
import com.quaralia.frame.service.ui.desk.entity.FrameDeskPersonalModule;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.stereotype.Service;

/**
 * 个人桌面模块服务
 */
@Service
public class FrameDeskModuleServiceImpl implements IFrameDeskModuleService
{
    private CommonDao dao()
    {
        return CommonDao.getInstance();
    }

    @Override
    public List<String> findPersonalModuleRowGuid(String userGuid, String deskGuid, Integer isInstalled,
            String parentGuid)
    {
        // "1 = 1" lets each present filter append " and" without tracking whether it comes first.
        StringBuilder sql = new StringBuilder("select rowguid from frame_deskpersonalmodule where 1 = 1");
        List<Object> params = new ArrayList<>();
        // Column names come from this fixed table and values are bound as parameters. userGuid "u"
        // with isInstalled 1 gives "... where 1 = 1 and userguid = ? and isinstalled = ? order by
        // ordernumber" with [u, 1]; all nulls return every row.
        Object[][] filters = {{"userguid", userGuid}, {"belongdeskguid", deskGuid}, {"isinstalled", isInstalled},
                {"parentguid", parentGuid}};
        for (Object[] f : filters) {
            if (f[1] != null) {
                sql.append(" and ").append(f[0]).append(" = ?");
                params.add(f[1]);
            }
        }
        return dao().findList(sql.append(" order by ordernumber").toString(), String.class, params.toArray());
    }

    @Override
    public List<FrameDeskModule> listAllDeskModuleOfDesk(String deskGuid)
    {
        return dao().findList("select * from frame_deskmodule where belongdeskguid = ? order by ordernumber",
                FrameDeskModule.class, deskGuid);
    }

    @Override
    public FrameDeskPersonalModule findPersonalDeskModuleByRowGuid(String rowGuid)
    {
        return dao().find(FrameDeskPersonalModule.class, rowGuid);
    }

    @Override
    public FrameDeskModule getDeskModuleByGuid(String rowGuid)
    {
        return dao().find(FrameDeskModule.class, rowGuid);
    }

    @Override
    public void insertPersonalModule(FrameDeskPersonalModule m)
    {
        // The key is set on the caller's object, so the caller can read it after the insert.
        if (m.getRowGuid() == null || m.getRowGuid().isBlank()) {
            m.setRowGuid(UUID.randomUUID().toString());
        }
        dao().insert(m);
    }

    @Override
    public void updatePersonalModule(String rowGuid, String belongDeskGuid, Integer orderNumber, Integer isInstalled,
            String parentGuid, String parentName)
    {
        // A missing row is ignored. Because null means unchanged, this method cannot clear a
        // column; updateParentInfo or deleteParentInfo takes a module out of a folder.
        FrameDeskPersonalModule m = findPersonalDeskModuleByRowGuid(rowGuid);
        if (m == null) {
            return;
        }
        if (belongDeskGuid != null) {
            m.setBelongDeskGuid(belongDeskGuid);
        }
        if (orderNumber != null) {
            m.setOrderNumber(orderNumber);
        }
        if (isInstalled != null) {
            m.setIsInstalled(isInstalled);
        }
        if (parentGuid != null) {
            m.setParentGuid(parentGuid);
        }
        if (parentName != null) {
            m.setParentName(parentName);
        }
        dao().update(m);
    }

    @Override
    public List<String> getParentGuidByDesk(String deskGuid)
    {
        // distinct returns each folder once, even though every member row carries its guid.
        return dao().findList("select distinct parentguid from frame_deskpersonalmodule where belongdeskguid = ?"
                + " and parentguid is not null", String.class, deskGuid);
    }

    @Override
    public String getParentInfo(String parentGuid)
    {
        // Every member row holds the name, so several rows can match.
        return dao().queryString("select parentname from frame_deskpersonalmodule where parentguid = ?", parentGuid);
    }

    @Override
    public void updateParentInfo(String parentGuid, String parentName, String rowGuid)
    {
        // With a rowGuid, both columns are set on that row alone, nulls included, which moves the
        // module into or out of a folder; without one, the name is rewritten on every row of
        // parentGuid.
        if (rowGuid != null) {
            dao().execute("update frame_deskpersonalmodule set parentguid = ?, parentname = ? where rowguid = ?",
                    parentGuid, parentName, rowGuid);
        }
        else {
            dao().execute("update frame_deskpersonalmodule set parentname = ? where parentguid = ?", parentName,
                    parentGuid);
        }
    }

    @Override
    public void deleteParentInfo(String parentGuid)
    {
        // Member rows stay on their desk; only the folder link and name are cleared.
        dao().execute("update frame_deskpersonalmodule set parentguid = null, parentname = null where parentguid = ?",
                parentGuid);
    }
}
