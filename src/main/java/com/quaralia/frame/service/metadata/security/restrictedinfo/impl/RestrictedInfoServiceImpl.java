/*
 * Tracks restricted mobile numbers and IPs in frame_restrictedinfo as rows keyed by type and
 * value. insertorupdate starts or refreshes a restriction. checkRestricted counts non-terminated
 * rows whose restricttime falls inside the validity window. autoTerminateUpdate marks a pair's
 * rows terminated. All calls go through the CommonDao singleton.
 */
package com.quaralia.frame.service.metadata.security.restrictedinfo.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.frame.service.metadata.security.restrictedinfo.api.IRestrictedInfoService;

import java.util.Date;
import java.util.UUID;

import org.springframework.stereotype.Service;

/**
 * 受限信息服务（frame_restrictedinfo，每个类型 + 值一行）
 */
@Service
public class RestrictedInfoServiceImpl implements IRestrictedInfoService
{
    @Override
    public boolean checkRestricted(String mobile, String ip, String policyValidPeriod, String timeInterval)
    {
        // policyValidPeriod is seconds as text. For example, "300" sets since to five minutes ago,
        // so only restrictions set within the last five minutes count. Null or non-numeric text
        // throws.
        Date since = new Date(System.currentTimeMillis() - Long.parseLong(policyValidPeriod.trim()) * 1000L);
        // Mobile is checked first; if it is restricted, the IP query is skipped.
        return isRestricted("mobile", mobile, since) || isRestricted("ip", ip, since);
    }

    @Override
    public void insertorupdate(String restrictType, String restrictValue, Date time)
    {
        // Refreshing restarts the window: restricttime moves to time and terminated returns to 0.
        int n = CommonDao.getInstance().execute("update frame_restrictedinfo set restricttime = ?, updatetime = ?,"
                + " terminated = 0 where restricttype = ? and restrictvalue = ?", time, time, restrictType,
                restrictValue);
        // An update count of zero means the pair has no row yet, so a new one is inserted with a
        // random UUID key.
        if (n == 0) {
            CommonDao.getInstance().execute("insert into frame_restrictedinfo (rowguid, restricttype, restrictvalue,"
                    + " restricttime, updatetime, terminated) values (?, ?, ?, ?, ?, 0)", UUID.randomUUID().toString(),
                    restrictType, restrictValue, time, time);
        }
    }

    /**
     * 调用方先用 checkRestricted 确认未受限，此时仍标为受限的记录都已过期
     */
    @Override
    public void autoTerminateUpdate(String restrictType, String restrictValue, Date time)
    {
        // restricttime is left unchanged; only the terminated flag and updatetime change, for
        // every row of the pair.
        CommonDao.getInstance().execute("update frame_restrictedinfo set updatetime = ?, terminated = 1"
                + " where restricttype = ? and restrictvalue = ?", time, restrictType, restrictValue);
    }

    private boolean isRestricted(String type, String value, Date since)
    {
        // A null or empty value counts as not restricted, and no query runs.
        if (value == null || value.isEmpty()) {
            return false;
        }
        return CommonDao.getInstance().queryInt("select count(*) from frame_restrictedinfo where restricttype = ?"
                + " and restrictvalue = ? and terminated = 0 and restricttime > ?", type, value, since) > 0;
    }
}
