/*
 * Contract for classes that supply a portal element's content and its sub-column rows and counts.
 */
package com.quaralia.frame.service.ui.portal.api;

import java.util.List;
import java.util.Map;

/**
 * 门户元素的数据提供者
 */
public interface IFramePortalElementData
{
    String getElementData();

    List<Map<String, Object>> getOtherSubColumns();

    List<Map<String, Object>> getSubColumnDataCount();
}
