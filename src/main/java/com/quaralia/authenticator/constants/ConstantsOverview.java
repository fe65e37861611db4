/*
 * Holds constants for single sign-on; Display recognises the public platform display mode.
 */
package com.quaralia.authenticator.constants;

/**
 * 单点登录常量
 */
public class ConstantsOverview
{
    private ConstantsOverview()
    {
    }

    /**
     * 显示方式
     */
    public static class Display
    {
        public static final String PUBLIC_PLATFORM = "publicplatform";

        private Display()
        {
        }

        /**
         * 是否为“公共平台”显示方式（OAuth登录后不走首页选择）
         */
        public static boolean isPublicPlatform(String display)
        {
            // Null yields false; surrounding spaces and letter case are ignored, so "
            // PublicPlatform " matches.
            return display != null && PUBLIC_PLATFORM.equalsIgnoreCase(display.trim());
        }
    }
}
