/*
 * Reacts to the outcome of each login and to logout. On success it records an access log, reports
 * to the login security manager, removes the session's failure marker, marks mobile sessions for
 * token (type 777) logins and rebuilds UserSession from the FrameUser found by login id. On
 * failure it records the attempt and counts it against the principal unless the message is one of
 * a fixed set of rejections, sets the failure marker when verify codes are enabled, and always
 * clears the tenant context. Logout writes a visit log inside a data-source scope that it opens
 * and closes itself.
 */
package com.quaralia.basic.shiro.login;

import com.quaralia.authenticator.asutils.SSOConfigEnvironment;
import com.quaralia.authenticator.asutils.SSOWebUtils;
import com.quaralia.authenticator.datamgt.ILogManager;
import com.quaralia.authenticator.datamgt.ILoginSecurityManager;
import com.quaralia.authenticator.factory.ContextBeanFactory;
import com.quaralia.authenticator.identity.Authenticator;
import com.quaralia.authenticator.identity.Identity;
import com.quaralia.authenticator.loginflow.authenticationlistener.NamedAuthenticationListener;
import com.quaralia.authenticator.mgt.impl.AbstractLoginInternalImpl;
import com.quaralia.basic.authentication.UserSession;
import com.quaralia.core.EpointFrameDsManager;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.lessee.LesseeContextManager;
import com.quaralia.core.utils.log.LogUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.log.FrameLogUtil;
import com.quaralia.frame.service.organ.user.api.IUserService;
import com.quaralia.frame.service.organ.user.api.IUserServiceInternal;
import com.quaralia.frame.service.organ.user.entity.FrameUser;
import com.quaralia.sso.frame.mgt.FrameLogManagerImpl;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.subject.PrincipalCollection;
import org.slf4j.Logger;

/**
 * 认证通知
 * 
 */
public class FrameAuthenticationListener extends NamedAuthenticationListener
{
    private final static Logger logger = LogUtil.getSLF4JLog(FrameAuthenticationListener.class);

    /**
     * Used by both login callbacks, so successes (afterCheckLoginFailed) and failures
     * (afterLoginFailed) reach the same security manager, keyed by principal and the "pc" channel.
     */
    protected ILoginSecurityManager securityManger = ContextBeanFactory.getInstance().getLoginSecurityManager();

    protected ILogManager logManager = new FrameLogManagerImpl();

    public void onSuccessLogin(AuthenticationToken token, AuthenticationInfo info) {
        Identity identity = (Identity)token;

        // A custom listener registered under the identity's name can take over; when it returns
        // true, none of the default logging, session or UserSession work below runs.
        if (doCustomAuthenticationListener(token, info, identity.getName())) {
            return;
        }

        logManager.recordLoginAccessLog(info.getPrincipals().toString(), null, identity.getClientIp(), "", new Date(),
                true, "pc");
        securityManger.afterCheckLoginFailed(identity.getPrincipal().toString(), "pc");

        // 判断是否是超级管理员
        IUserServiceInternal userService = (IUserServiceInternal) ContainerFactory.getContainInfo()
                .getComponent(IUserService.class);
        // The principal collection's string form is used as the login id; when no user matches,
        // the session steps below still run, but UserSession is not refreshed and no visit log is
        // written.
        FrameUser user = userService.getUserByUserField("loginid", info.getPrincipals().toString());

        boolean isSuperAdmin = false;
        // Defaults to false when the identity carries no IsSuperAdmin value; a present value is
        // unboxed as a Boolean.
        if (identity.get("IsSuperAdmin") != null) {
            isSuperAdmin = (boolean)identity.get("IsSuperAdmin");
        }
        /* 某用户只要登录成功,移除上次登录失败的标识 */
        HttpSession session = Authenticator.getSession();
        // Pairs with onFailureLogin, which sets isFailureLogin to "fail" when verify codes are
        // enabled, so one success clears the flag left by earlier failures.
        session.removeAttribute("isFailureLogin");

        // 集群环境
        if (SSOConfigEnvironment.isEnableCluster) {
            // In cluster mode changeSession is applied to the current request after the failure
            // marker is removed and before the mobile attributes and UserSession are written.
            SSOWebUtils.changeSession((HttpServletRequest)Authenticator.getRequest());
        }

        // Token logins of load type 777 are marked as mobile; the clientid read here is the one
        // FrameUserService put into the identity's extvalue map after a successful token check.
        if (AbstractLoginInternalImpl.assertLoadType(identity, new String[] {"777" })) {
            session.setAttribute("platform", "mobile");
            session.setAttribute("__client_id__", identity.getExtvalue().get("clientid"));
        }

        if (user != null) {
            UserSession userSession = UserSession.getInstance();
            userSession.refreshSessionFromUserGuid(user, isSuperAdmin, identity.getClientIp());
            // 用户登录写入日志
            String visitLogConfigValue = ConfigUtil.getFrameConfigPropertiesPrior("log_visitlog");
            // Visit logging needs log_visitlog set to exactly "1", and super admin logins are
            // never logged here.
            if ("1".equals(visitLogConfigValue) && !isSuperAdmin) {
                FrameLogUtil.Visit.info(identity.getClientIp(), userSession.getLoginID(), userSession.getUserGuid(),
                        userSession.getDisplayName(), userSession.getOuGuid(), null, null, "系统登录成功", null,
                        userSession.getMac(), null, new Date());
            }

        }
    }

    public void onFailureLogin(AuthenticationToken token, AuthenticationException ae) {
        // A failure is recorded and counted only when its cause is itself an
        // AuthenticationException. The listed messages (IP block, lockouts, verify code, disabled
        // user, and the two tenant rejections thrown by FrameUserService.checkLessee) are skipped
        // so they don't add to the failure count. Messages containing the IsDefaultOU? or
        // IsSecurityVerification? markers are skipped too, while a blank message passes those two
        // checks.
        if (ae.getCause() instanceof AuthenticationException
                && !"您的IP被禁用或者不在允许访问的名单中！".equals(ae.getMessage())

                && !"您登录过于频繁，您的账号已暂时被锁定，请稍后再试！".equals(ae.getMessage())
                && !"您连续登录失败过多，您的账号已暂时被锁定，请稍后再试！".equals(ae.getMessage())
                && !"系统不能完成您的登录请求，请检查验证码是否填写正确！".equals(ae.getMessage())
                && !"系统不能完成您的登录请求，您的用户已经被禁用！".equals(ae.getMessage())

                && !"该租户已被停用，请联系主平台管理员询问情况！".equals(ae.getMessage())
                && !"该租户不存在，请联系主平台管理员询问情况！".equals(ae.getMessage())

                && (!StringUtil.isNotBlank(ae.getMessage()) || !ae.getMessage().contains("IsDefaultOU?"))
                && (!StringUtil.isNotBlank(ae.getMessage()) || !ae.getMessage().contains("IsSecurityVerification?"))) {
            Identity identity = (Identity)token;
            logManager.recordLoginAccessLog(identity.getPrincipal().toString(), null, identity.getClientIp(),
                    ae.getMessage(), new Date(), false, "pc");
            securityManger.afterLoginFailed(identity.getPrincipal().toString(), "pc");
            // The failure flag is stored only when OPENVERIFYCODE is "1".
            if ("1".equals(SSOConfigEnvironment.OPENVERIFYCODE)) {
                // 记录某用户的登录失败
                HttpSession session = Authenticator.getSession();
                session.setAttribute("isFailureLogin", "fail");
                if (SSOConfigEnvironment.isEnableCluster) {
                    SSOWebUtils.changeSession((HttpServletRequest)Authenticator.getRequest());
                }
            }
        }

        // 登录失败清空租户信息
        LesseeContextManager.clearLesseeSysName();
        // Runs for every failure, including the skipped ones, so a tenant context set by
        // FrameUserService.getAuthenticatingInfo before the failure does not stay on the thread.
        LesseeContextManager.clearThreadLocal();
    }

    public void logout(PrincipalCollection principals) {
        // Opens the framework data-source scope before any lookup. Commit runs only when the whole
        // body succeeds; any exception is rolled back and logged rather than rethrown, and close
        // runs in every case.
        EpointFrameDsManager.begin(null);

        boolean needDeleteOnline = true;

        try {
            IUserServiceInternal userService = (IUserServiceInternal) ContainerFactory.getContainInfo()
                    .getComponent(IUserService.class);
            FrameUser user = userService.getUserByUserField("loginId", principals.getPrimaryPrincipal().toString());

            String loginIp = SSOWebUtils.getClientIP((HttpServletRequest)Authenticator.getRequest());

            if ("1".equals(SSOConfigEnvironment.SESSION_CONTROL)) {
                Object kickOutKey = Authenticator.getSession().getAttribute("session_control_kickout_key");
                if (StringUtil.isNotBlank(kickOutKey)) {
                    // Boolean.parseBoolean accepts only the text "true", in any letter case, as a
                    // kick-out; then needDeleteOnline becomes false and the logout visit log is
                    // skipped.
                    if (Boolean.parseBoolean(kickOutKey.toString())) {
                        // 如果该值为true，表示本次是被踢出登出的，不需要删除数据库登录表
                        needDeleteOnline = false;
                    }
                }
            }
            // 退出记录日志
            String visitLogConfigValue = ConfigUtil.getFrameConfigPropertiesPrior("log_visitlog");
            if (needDeleteOnline && "1".equals(visitLogConfigValue)) {
                FrameLogUtil.Visit.info(loginIp, user.getLoginId(), user.getUserGuid(), user.getDisplayName(),
                        user.getOuGuid(), null, null, "系统登出", null, null, null, new Date());
            }
            EpointFrameDsManager.commit();
        }
        catch (Exception e) {
            EpointFrameDsManager.rollback();
            logger.error("登出异常", e);
        }
        finally {
            EpointFrameDsManager.close();
        }
    }
}
