/*
 * Handles the outcome of a CAS login. On success it first offers the event to the custom
 * "loginbycas" listener hook and stops if that hook handles it. Otherwise it loads the local user
 * whose loginId equals the token principal, refreshes the UserSession from that user, and writes a
 * visit-log entry when configured. If there is no such user it logs out instead. A failed login is
 * ignored.
 */
package com.quaralia.basic.shiro.login.cas;

import com.quaralia.authenticator.identity.Authenticator;
import com.quaralia.basic.authentication.UserSession;
import com.quaralia.basic.shiro.login.FrameAuthenticationListener;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.web.WebUtil;
import com.quaralia.frame.service.log.FrameLogUtil;
import com.quaralia.frame.service.organ.user.api.IUserService;
import com.quaralia.frame.service.organ.user.api.IUserServiceInternal;
import com.quaralia.frame.service.organ.user.entity.FrameUser;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;

public class CasAuthenticationListener extends FrameAuthenticationListener
{

    @Override
    public void onSuccessLogin(AuthenticationToken token, AuthenticationInfo info)
    {
        // A true result from the custom hook means it has taken over, so the default session setup
        // below is skipped.
        if (doCustomAuthenticationListener(token, info, "loginbycas"))
        {
            return;
        }
        IUserServiceInternal userService = (IUserServiceInternal) ContainerFactory.getContainInfo()
                .getComponent(IUserService.class);
        String loginid = token.getPrincipal().toString();
        // The principal's string form is the CAS login name and is matched against the local
        // loginId field.
        FrameUser user = userService.getUserByUserField("loginId", loginid);
        if (user != null)
        {
            UserSession userSession = UserSession.getInstance();
            userSession.refreshSessionFromUserGuid(user, false, null);
            // 查询访问日志配置
            String visitLogConfigValue = ConfigUtil.getFrameConfigPropertiesPrior("log_visitlog");
            // The visit log is written only when the log_visitlog setting is exactly "1"; any
            // other value, including an unset one, skips it.
            if ("1".equals(visitLogConfigValue)) {
                FrameLogUtil.Visit.info(WebUtil.getClientIP((HttpServletRequest) Authenticator.getRequest()), userSession.getLoginID(),
                        userSession.getUserGuid(), userSession.getDisplayName(), userSession.getOuGuid(), null, null,
                        "系统登录成功", null, userSession.getMac(), null, new Date());
            }
        }
        else
        {
            // A CAS login with no matching local account ends the login instead of keeping a
            // subject that has no UserSession data.
            Authenticator.logout();
        }

    }

    @Override
    public void onFailureLogin(AuthenticationToken token, AuthenticationException ae)
    {}

}
