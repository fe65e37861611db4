/*
 * Looks up a system parameter's old name from its current name in a static map that this class
 * never fills, so each lookup returns null.
 */
package com.quaralia.basic.bizlogic.orga.sync.snapshot.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 系统参数新旧名称对照
 */
public class ConfigNameExchangeUtil
{
    /**
     * 新名称 → 旧名称；本系统的参数没有改过名，故为空
     */
    private static final Map<String, String> OLD_NAMES = new HashMap<>();

    private ConfigNameExchangeUtil()
    {
    }

    /**
     * 参数的旧名称，没有时为 null
     */
    public static String getOldConfigName(String configName)
    {
        return OLD_NAMES.get(configName);
    }
}
