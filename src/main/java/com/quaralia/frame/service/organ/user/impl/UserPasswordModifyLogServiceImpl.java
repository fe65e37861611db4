/*
 * Stores and queries password-change history in frame_user_pwdmodifylog through CommonDao. The
 * reuse check encodes the candidate password with the user's login id and looks for that code
 * among the newest stored codes. It can only match entries that were encoded the same way. The
 * last-change time is the latest updatetime, formatted as a string.
 */
package com.quaralia.frame.service.organ.user.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.frame.service.organ.user.api.IUserPasswordModifyLogService;
import com.quaralia.frame.service.organ.user.entity.UserPasswordModifyLog;
import com.quaralia.frame.service.organ.util.UserEncodeUtil;

import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 修改密码历史，基于 Frame_User_PwdModifyLog
 */
@Service
public class UserPasswordModifyLogServiceImpl implements IUserPasswordModifyLogService
{
    @Override
    public boolean checkPassword(String userGuid, String newPassword, int times)
    {
        CommonDao dao = CommonDao.getInstance();
        // The encoder takes the login id together with the password, so the login id is looked up
        // from the user guid first.
        String loginId = dao.queryString("select loginid from frame_user where userguid = ?", userGuid);
        String encoded = new UserEncodeUtil().encryption(newPassword, loginId);
        // Reads only the first page of the newest entries: with times 3, only the three latest
        // codes are compared.
        List<String> last = dao.findPageList("select lastpwd from frame_user_pwdmodifylog where userguid = ?"
                + " order by updatetime desc", String.class, 0, times, null, null, userGuid);
        // When encoding yields null, the check reports no reuse.
        return encoded != null && last.contains(encoded);
    }

    @Override
    public void insertUserPasswordModifyLog(UserPasswordModifyLog log)
    {
        CommonDao.getInstance().insert(log);
    }

    @Override
    public String lastChangePasswordTime(String userGuid)
    {
        // max() returns a single value, which is null when the user has no history.
        Date last = CommonDao.getInstance().find(
                "select max(updatetime) from frame_user_pwdmodifylog where userguid = ?", Date.class, userGuid);
        return last == null ? "" : EpointDateUtil.convertDate2String(last);
    }
}
