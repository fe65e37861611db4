/*
 * Static switches for the unified organisation platform, each re-read from configuration on every
 * call with nothing cached.
 */
package com.quaralia.basic.soa;

import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.string.StringUtil;

/**
 * 统一组织平台（SOA）开关，全部来自配置
 */
public class SOAService
{
    private SOAService()
    {
    }

    /**
     * 是否启用统一组织平台（soa_enable=1）
     */
    public static boolean isEnableSOA()
    {
        // Only the exact string "1" enables; null, "true" or " 1" read as off, and the same holds
        // for the flags below.
        return "1".equals(ConfigUtil.getFrameConfigPropertiesPrior("soa_enable"));
    }

    /**
     * 公共通讯录是否由平台维护（soa_sync_address=1）
     */
    public static boolean getIsSoaSyncAddress()
    {
        return "1".equals(ConfigUtil.getFrameConfigPropertiesPrior("soa_sync_address"));
    }

    /**
     * 个人通讯录是否由平台维护（isSoaSyncPersonalAddress=1）
     */
    public static boolean getIsSoaSyncPersonalAddress()
    {
        // Read through getConfigValue, unlike the other switches here, which use
        // getFrameConfigPropertiesPrior.
        return "1".equals(ConfigUtil.getConfigValue("isSoaSyncPersonalAddress"));
    }

    /**
     * 待办是否与平台同步（soa_sync_waithandle=1）
     */
    public static boolean getIsSoaSyncWaithandle()
    {
        return "1".equals(ConfigUtil.getFrameConfigPropertiesPrior("soa_sync_waithandle"));
    }

    /**
     * 是否配置了消息平台地址（soa_msg_address）
     */
    public static boolean checkHasMsgSOAAddress()
    {
        // Whitespace-only addresses count as not configured.
        return StringUtil.isNotBlank(ConfigUtil.getFrameConfigPropertiesPrior("soa_msg_address"));
    }
}
