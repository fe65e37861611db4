/*
 * Guards logins using state kept in the database and settings read through SSOConfigEnvironment.
 * Failed attempts are counted per loginid and channel in frame_login_fail. afterLoginFailed raises
 * the count, beforeCheckLoginFailed refuses while the count has reached loginsecurity_failcount
 * and the last failure is within loginsecurity_locktime minutes, and afterCheckLoginFailed deletes
 * the row. checkLoginFrequency counts frame_login_log rows from the last minute, and checkIP
 * rejects client addresses that match a forbidden pattern.
 */
package com.quaralia.sso.frame.mgt;

import com.quaralia.authenticator.asutils.SSOConfigEnvironment;
import com.quaralia.authenticator.datamgt.ILoginSecurityManager;
import com.quaralia.authenticator.identity.Authenticator;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.grammar.Record;

import java.sql.Timestamp;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

/**
 * 平台的登录安全管理，状态保存在数据库（frame_login_fail、frame_login_log）。配置（sso.properties 或系统参数）：
 * loginsecurity_failcount 连续失败几次锁定（0 不锁定），loginsecurity_locktime 锁定分钟数，
 * loginsecurity_frequency 每分钟最多登录次数（空或0 不限），loginsecurity_forbidip 禁用IP（; 分隔，可用 *）。
 */
public class FrameLoginSecurityManagerImpl implements ILoginSecurityManager
{
    @Override
    public boolean checkIP(String clientIp)
    {
        String forbid = SSOConfigEnvironment.getSSOConfigPropertiesPrior("loginsecurity_forbidip");
        // When nothing is configured, or there is no client address, the address is allowed.
        if (forbid == null || forbid.trim().isEmpty() || clientIp == null) {
            return true;
        }
        // Blank entries, such as the one after a trailing ';', are skipped; the first matching
        // pattern refuses the address.
        for (String pattern : forbid.split(";")) {
            if (!pattern.trim().isEmpty() && matchIp(pattern.trim(), clientIp)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean beforeCheckLoginFailed(String loginId, String channel)
    {
        // A limit of zero or less turns locking off. The default is 5 when the setting is unset or
        // not a number.
        int max = getInt("loginsecurity_failcount", 5);
        if (max <= 0) {
            return true;
        }
        Record row = findFail(loginId, channel);
        // The login is allowed when there is no failure row, while the count is below the limit,
        // or once the lock has expired. With limit 5, failcount 5 and locktime 30, a last failure
        // 10 minutes ago is refused and one 31 minutes ago is allowed.
        return row == null || row.getInt("failcount") < max || isLockExpired(row);
    }

    @Override
    public boolean checkLoginFrequency(String loginId, String channel)
    {
        int perMinute = getInt("loginsecurity_frequency", 0);
        if (perMinute <= 0) {
            return true;
        }
        // Counts every logged attempt, failed or successful, for this loginid and channel in the
        // last 60 seconds. With a limit of 3, a fourth attempt inside the minute sees count 3 and
        // is refused.
        int count = CommonDao.getInstance().queryInt(
                "select count(*) from frame_login_log where loginid = ? and channel = ? and logintime >= ?", loginId,
                channel, new Timestamp(System.currentTimeMillis() - 60000L));
        return count < perMinute;
    }

    @Override
    public void afterLoginFailed(String loginId, String channel)
    {
        Record row = findFail(loginId, channel);
        Timestamp now = new Timestamp(System.currentTimeMillis());
        int count;
        if (row == null) {
            count = 1;
            CommonDao.getInstance().execute(
                    "insert into frame_login_fail (loginid, channel, failcount, lastfailtime) values (?, ?, ?, ?)",
                    loginId, channel, count, now);
        }
        else {
            // An expired lock restarts the count at 1 instead of adding to the old total, so a
            // user who returns after the lock gets the full number of attempts again.
            count = isLockExpired(row) ? 1 : row.getInt("failcount") + 1;
            CommonDao.getInstance().execute(
                    "update frame_login_fail set failcount = ?, lastfailtime = ? where loginid = ? and channel = ?",
                    count, now, loginId, channel);
        }
        int max = getInt("loginsecurity_failcount", 5);
        HttpServletRequest request = Authenticator.getRequest();
        if (max > 0 && request != null) {
            // Puts the number of attempts left on the request: limit 5 and count 1 gives 4. This
            // is skipped when locking is off or no request is available.
            request.setAttribute("locknum", max - count);
        }
    }

    @Override
    public void afterCheckLoginFailed(String loginId, String channel)
    {
        // Clears the failure count for this loginid and channel only; other channels keep their
        // own rows.
        CommonDao.getInstance().execute("delete from frame_login_fail where loginid = ? and channel = ?", loginId,
                channel);
    }

    private Record findFail(String loginId, String channel)
    {
        return CommonDao.getInstance().find(
                "select failcount, lastfailtime from frame_login_fail where loginid = ? and channel = ?", Record.class,
                loginId, channel);
    }

    /**
     * 最后一次失败已超过锁定时长
     */
    private boolean isLockExpired(Record row)
    {
        Date last = row.getDate("lastfailtime");
        long lockMillis = getInt("loginsecurity_locktime", 30) * 60000L;
        // A row without lastfailtime counts as expired. The default lock time of 30 minutes is
        // 1,800,000 ms.
        return last == null || System.currentTimeMillis() - last.getTime() > lockMillis;
    }

    private static int getInt(String key, int def)
    {
        String value = SSOConfigEnvironment.getSSOConfigPropertiesPrior(key);
        try {
            // Blank or non-numeric values fall back to def, so "abc" or " " with def 5 yields 5.
            return value == null || value.trim().isEmpty() ? def : Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e) {
            return def;
        }
    }

    private static boolean matchIp(String pattern, String ip)
    {
        String[] p = pattern.split("\\.");
        String[] a = ip.split("\\.");
        if (p.length != a.length) {
            return pattern.equals(ip);
        }
        for (int i = 0; i < p.length; i++) {
            if (!"*".equals(p[i]) && !p[i].equals(a[i])) {
                return false;
            }
        }
        return true;
    }
}
