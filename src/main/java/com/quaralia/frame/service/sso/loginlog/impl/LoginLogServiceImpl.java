/*
 * Builds a paged login-log query by appending one condition for each filter that is non-blank or
 * non-null. The bound parameters are added in the same order as their placeholders, and the page
 * bounds and sort go to CommonDao.findPage.
 */
package com.quaralia.frame.service.sso.loginlog.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.frame.service.sso.loginlog.api.ILoginLogService;
import com.quaralia.frame.service.sso.loginlog.entity.FrameLoginLog;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class LoginLogServiceImpl implements ILoginLogService
{
    @Override
    public PageData<FrameLoginLog> findLoginLog(String loginId, String clientIp, String success, Date beginTime,
            Date endTime, String channel, int first, int pageSize, String sortField, String sortOrder)
    {
        // The always-true "1 = 1" lets each condition start with " and ", whichever filters are
        // present.
        StringBuilder sql = new StringBuilder("select * from frame_login_log where 1 = 1");
        List<Object> params = new ArrayList<>();
        if (notBlank(loginId)) {
            sql.append(" and loginid = ?");
            params.add(loginId);
        }
        if (notBlank(clientIp)) {
            sql.append(" and clientip = ?");
            params.add(clientIp);
        }
        if (notBlank(success)) {
            sql.append(" and success = ?");
            // success is parsed as an integer, so a value such as "yes" throws
            // NumberFormatException before any query runs.
            params.add(Integer.valueOf(success));
        }
        if (beginTime != null) {
            sql.append(" and logintime >= ?");
            // Dates are bound as SQL timestamps so both bounds keep the time of day. Both bounds
            // are inclusive.
            params.add(new Timestamp(beginTime.getTime()));
        }
        if (endTime != null) {
            sql.append(" and logintime <= ?");
            params.add(new Timestamp(endTime.getTime()));
        }
        if (notBlank(channel)) {
            sql.append(" and channel = ?");
            params.add(channel);
        }
        return CommonDao.getInstance().findPage(sql.toString(), FrameLoginLog.class, first, pageSize, sortField,
                sortOrder, params.toArray());
    }

    /**
     * Whitespace-only strings count as blank, so "  " applies no filter.
     */
    private static boolean notBlank(String s)
    {
        return s != null && !s.trim().isEmpty();
    }
}
