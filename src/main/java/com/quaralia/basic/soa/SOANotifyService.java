/*
 * Checks configuration for whether an entity's sync has been customised locally.
 */
package com.quaralia.basic.soa;

import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.string.StringUtil;

import java.util.Arrays;

/**
 * 与统一组织平台同步的定制情况
 */
public class SOANotifyService
{
    private SOANotifyService()
    {
    }

    /**
     * 该实体的同步是否已本地定制（列在 soa_custom_sync_entities 中，逗号分隔）
     */
    public static boolean checkCustomIsSync(String entityName)
    {
        String entities = ConfigUtil.getFrameConfigPropertiesPrior("soa_custom_sync_entities");
        // Spaces beside commas are removed, so "user , ou" matches user; matching is exact and
        // case-sensitive, and a blank setting gives false.
        return StringUtil.isNotBlank(entities) && Arrays.asList(entities.split("\\s*,\\s*")).contains(entityName);
    }
}
