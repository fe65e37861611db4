/*
 * Reads the isEnableSheMi setting as a flag: only the text true, in any letter case, switches it
 * on.
 */
package com.quaralia.core.dao;

import com.quaralia.core.utils.config.ConfigUtil;

/**
 * 涉密模式开关（用户密级、按密级过滤列表），配置项 isEnableSheMi
 */
public class EpointSMConfigUtil
{
    private EpointSMConfigUtil() {
    }

    public static boolean isEnableSheMi() {
        return "true".equalsIgnoreCase(ConfigUtil.getConfigValue("isEnableSheMi"));
    }
}
