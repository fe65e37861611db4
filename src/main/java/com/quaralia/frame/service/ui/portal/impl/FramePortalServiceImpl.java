/*
 * Reads portals, types, elements and columns from the frame_portal* tables through the shared
 * CommonDao instance. Listing for a user first narrows portals by base OU in SQL, then applies
 * FrameRightUtil's open-or-granted check to each remaining row, keeping the ordernumber order.
 * Column lookups are ordered by ordernumber, by element or by parent column.
 */
package com.quaralia.frame.service.ui.portal.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.frame.service.ui.impl.FrameRightUtil;
import com.quaralia.frame.service.ui.portal.api.IFramePortalService;
import com.quaralia.frame.service.ui.portal.entity.FramePortal;
import com.quaralia.frame.service.ui.portal.entity.FramePortalColumn;
import com.quaralia.frame.service.ui.portal.entity.FramePortalElement;
import com.quaralia.frame.service.ui.portal.entity.FramePortalType;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 门户服务；门户没有授权时对所有人开放，属于某基础部门的门户只给该基础部门
 */
@Service
public class FramePortalServiceImpl implements IFramePortalService
{
    private CommonDao dao()
    {
        return CommonDao.getInstance();
    }

    @Override
    public List<FramePortalColumn> listPortalColumnByElementGuid(String elementGuid)
    {
        // Columns of one element, ordered by ordernumber.
        return dao().findList("select * from frame_portalcolumn where elementguid = ? order by ordernumber",
                FramePortalColumn.class, elementGuid);
    }

    @Override
    public List<FramePortalColumn> listPortalColumnByParentGuid(String parentGuid)
    {
        // Child columns under one parent column, ordered by ordernumber.
        return dao().findList("select * from frame_portalcolumn where parentguid = ? order by ordernumber",
                FramePortalColumn.class, parentGuid);
    }

    @Override
    public FramePortalElement getFramePortalElementByRowGuid(String rowGuid)
    {
        return dao().find(FramePortalElement.class, rowGuid);
    }

    @Override
    public List<FramePortalType> listAllType()
    {
        return dao().findList("select * from frame_portaltype order by ordernumber", FramePortalType.class);
    }

    @Override
    public List<FramePortal> listProtalHasRight(String baseOuGuid, String userGuid, String userRoles, String ouGuid,
            int flag)
    {
        List<String> roles = FrameRightUtil.roles(userRoles);
        List<FramePortal> result = new ArrayList<>();
        // Shared portals (null or empty baseouguid) plus those of the given base OU; with
        // baseOuGuid null the equality never matches, so only shared portals come back.
        for (FramePortal portal : dao().findList("select * from frame_portal where baseouguid is null or baseouguid = ''"
                + " or baseouguid = ? order by ordernumber", FramePortal.class, baseOuGuid)) {
            // baseOuGuid is used both for the SQL filter and as a candidate OU grant, alongside
            // ouGuid.
            if (FrameRightUtil.isOpenOrGranted(portal.getRowGuid(), userGuid, ouGuid, baseOuGuid, roles)) {
                result.add(portal);
            }
        }
        return result;
    }

    @Override
    public FramePortal getFramePortalByGuid(String rowGuid)
    {
        return dao().find(FramePortal.class, rowGuid);
    }
}
