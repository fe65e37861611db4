package com.quaralia.frame.service.metadata.security.restrictedinfo.api;

import java.util.Date;

/**
 * 受限的手机号与 IP（restrictType 为 mobile / ip）
 */
public interface IRestrictedInfoService
{
    /**
     * 手机号或 IP 仍在限制期内（限制时间 + policyValidPeriod 秒晚于现在）时为 true
     */
    boolean checkRestricted(String mobile, String ip, String policyValidPeriod, String timeInterval);

    /**
     * 列入限制，或刷新其限制时间
     */
    void insertorupdate(String restrictType, String restrictValue, Date time);

    /**
     * 未超限时调用：记下时间，并解除已过期的限制
     */
    void autoTerminateUpdate(String restrictType, String restrictValue, Date time);
}
