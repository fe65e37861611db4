/*
 * Lookups of portals, portal types, elements and their columns, plus the list of portals a user
 * may see.
 */
package com.quaralia.frame.service.ui.portal.api;

import com.quaralia.frame.service.ui.portal.entity.FramePortal;
import com.quaralia.frame.service.ui.portal.entity.FramePortalColumn;
import com.quaralia.frame.service.ui.portal.entity.FramePortalElement;
import com.quaralia.frame.service.ui.portal.entity.FramePortalType;

import java.util.List;

/**
 * 门户、门户分类、元素与栏目
 */
public interface IFramePortalService
{
    List<FramePortalColumn> listPortalColumnByElementGuid(String elementGuid);

    List<FramePortalColumn> listPortalColumnByParentGuid(String parentGuid);

    FramePortalElement getFramePortalElementByRowGuid(String rowGuid);

    List<FramePortalType> listAllType();

    /**
     * Arguments come as base OU, user, roles string, then OU, an order that differs from the UI
     * service.
     */
    List<FramePortal> listProtalHasRight(String baseOuGuid, String userGuid, String userRoles, String ouGuid, int flag);

    FramePortal getFramePortalByGuid(String rowGuid);
}
