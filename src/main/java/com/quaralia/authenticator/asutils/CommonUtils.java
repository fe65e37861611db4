/*
 * Makes random six-digit text-message verification codes from one shared SecureRandom.
 */
package com.quaralia.authenticator.asutils;

import java.security.SecureRandom;

/**
 * 短信验证码生成
 */
public class CommonUtils
{
    private static final SecureRandom RANDOM = new SecureRandom();

    private CommonUtils()
    {
    }

    /**
     * 6位数字验证码
     */
    public static String getVerificationCode()
    {
        // nextInt yields 0 to 999999 and %06d zero-pads it, so 42 becomes 000042.
        return String.format("%06d", RANDOM.nextInt(1000000));
    }
}
