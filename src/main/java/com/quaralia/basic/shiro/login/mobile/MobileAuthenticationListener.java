/*
 * Handles what follows a mobile-channel login attempt. On success it writes an access log entry,
 * clears the stored failure count and, for logins from the "im" platform, looks up the user's
 * integer id and puts it into the extended session. On failure it logs the attempt and raises the
 * failure count, except when the failure is one of the two lock messages. A custom handler
 * registered under "mobilepasswordtokenhandler" can replace the whole success path. The static
 * helpers pick a CommonDao from the config entries or the frame data source, and existsTable opens
 * a DataDefineService only to test for a table, closing it afterwards.
 */
package com.quaralia.basic.shiro.login.mobile;

import com.quaralia.authenticator.datamgt.ILogManager;
import com.quaralia.authenticator.datamgt.ILoginSecurityManager;
import com.quaralia.authenticator.factory.ContextBeanFactory;
import com.quaralia.authenticator.identity.Identity;
import com.quaralia.authenticator.loginflow.authenticationlistener.NamedAuthenticationListener;
import com.quaralia.authenticator.utils.OAuth2ExtendUtil;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.log.LogUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.jdbc.config.DataSourceFactory;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.database.peisistence.datadefine.DataDefineService;
import com.quaralia.frame.service.organ.user.api.IUserService;
import com.quaralia.frame.service.organ.user.api.IUserServiceInternal;
import com.quaralia.frame.service.organ.user.entity.FrameUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.subject.PrincipalCollection;
import org.slf4j.Logger;

/**
 * 移动端登录验证成功或失败后要作的事情
 */
public class MobileAuthenticationListener extends NamedAuthenticationListener
{
    /**
     * Failure bookkeeping shared by both callbacks, fetched once per listener instance from the
     * context bean factory.
     */
    protected ILoginSecurityManager securityManger = ContextBeanFactory.getInstance().getLoginSecurityManager();
    protected static Logger log = LogUtil.getSLF4JLog(MobileAuthenticationListener.class);

    public MobileAuthenticationListener() {
        super();
    }

    /**
     * Steps run in a fixed order: access log, then failure-count reset, then the IM lookup; when
     * the custom handler returns true, none of them run.
     */
    @Override
    public void onSuccessLogin(AuthenticationToken token, AuthenticationInfo info) {
        // 若自定义处理已执行，则不再执行系统默认逻辑
        if (doCustomAuthenticationListener(token, info, "mobilepasswordtokenhandler")) {
            return;
        }

        IUserServiceInternal userService = (IUserServiceInternal) ContainerFactory.getContainInfo()
                .getComponent(IUserService.class);
        // The string form of the principal collection is used as the login id for the user lookup.
        FrameUser user = userService.getUserByUserField("loginId", info.getPrincipals().toString());
        // The token is cast to Identity, so any other token type ends in a ClassCastException
        // here.
        Identity identity = (Identity) token;
        ILogManager logManager = ContextBeanFactory.getInstance().getLogManager();

        // A success entry has an empty message, the success flag set to true and channel "mobile".
        logManager.recordLoginAccessLog(info.getPrincipals().toString(), null, identity.getClientIp(), "",
                new Date(), true, "mobile");
        // 将数据库保存的登录错误信息清空
        securityManger.afterCheckLoginFailed(identity.getPrincipal().toString(), "mobile");
        // Runs last, so the failure count is already cleared before any database lookup for the IM
        // id.
        zhiYuCustom(user, identity);
    }

    @Override
    public void onFailureLogin(AuthenticationToken token, AuthenticationException ae) {
        // 这几种登录情况下不执行后续逻辑
        if ("您登录过于频繁，您的账号已暂时被锁定，请稍后再试！".equals(ae.getMessage())
                || "您连续登录失败过多，您的账号已暂时被锁定，请稍后再试！".equals(ae.getMessage())) {
            // Both texts are thrown by MobileCredentialsMatcher while an account is locked, so a
            // blocked attempt is neither logged nor counted as another failure.
            return;
        }
        Identity identity = (Identity) token;
        ILogManager logManager = ContextBeanFactory.getInstance().getLogManager();

        // A failure entry stores the exception message as its reason, with the success flag set to
        // false.
        logManager.recordLoginAccessLog(identity.getPrincipal().toString(), null, identity.getClientIp(), ae.getMessage(),
                new Date(), false, "mobile");

        // 将数据库保存的登录错误信息加一
        securityManger.afterLoginFailed(identity.getPrincipal().toString(), "mobile");

    }

    /**
     * Logout does nothing for the mobile channel.
     */
    @Override
    public void logout(PrincipalCollection principals) {
    }

    /**
     * Acts only when the identity's extended values carry platform "im". It reads userguidint from
     * the first matching row of ccwork_frame_user_int and stores it as the extended session value
     * "username", storing an empty string when no row matches.
     */
    private void zhiYuCustom(FrameUser user, Identity identity) {
        Map<String, String> extvalue = identity.getExtvalue();
        String platform = extvalue.get("platform");
        if (StringUtil.isNotBlank(platform) && platform.equals("im")) {
            String uid = "";
            String sql = "";
            List<Object> params = new ArrayList<>();
            CommonDao curd = null;
            String soaAddress = ConfigUtil.getConfigValue("SOAAddress");
            // DAO choice: with a non-blank SOAAddress the DAO is built from the
            // url/username/password entries; otherwise the default CommonDao is used if the frame
            // data source has the table, else getDao; a null result ends the method without
            // touching the session.
            if (StringUtil.isNotBlank(soaAddress)) {
                curd = getSoaDao();
            }
            else {
                curd = existsTable("ccwork_frame_user_int", null) ? CommonDao.getInstance() : getDao();
            }
            if (curd == null) {
                return;
            }
            // Without a user guid the query has no filter, so the first row of the whole table is
            // taken.
            if (StringUtil.isBlank(user.getUserGuid())) {
                sql = "select * from ccwork_frame_user_int";
            }
            else {
                params.add(user.getUserGuid());
                sql = "select * from ccwork_frame_user_int where userguid = ?";
            }
            // The table is checked again against the chosen DAO's data source; if it is absent,
            // the session value is left unchanged.
            if (existsTable("ccwork_frame_user_int", curd.getDataSource())) {
                List<Record> result = curd.findList(sql, Record.class, params.toArray());
                if (result != null && !result.isEmpty()) {
                    // Only the first row is read, so further rows for the same guid are ignored.
                    uid = (String) result.get(0).get("userguidint");
                }
                else {
                    uid = "";
                }
                OAuth2ExtendUtil.setExtendSession("username", uid);
            }
        }
    }

    /**
     * 按配置的url、username、password获取数据源对应的CommonDao，配置不全时返回null
     * @return CommonDao
     */
    protected static CommonDao getSoaDao() {
        String url = ConfigUtil.getConfigValue("url");
        String userName = ConfigUtil.getConfigValue("username");
        String password = ConfigUtil.getConfigValue("password");
        // All three entries must be non-blank; for example, a set url with an empty password
        // returns null.
        if (!StringUtil.isBlank(url) && !StringUtil.isBlank(userName)
                && !StringUtil.isBlank(password)) {
            DataSourceConfig dsConfig = new DataSourceConfig(url, userName, password);
            return CommonDao.getInstance(dsConfig);
        }else {
            return null;
        }
    }

    /**
     * A null dsConfig means the frame data source. Any exception during the check is logged and
     * treated as "table absent", and the service is closed in finally whether or not the check
     * succeeded.
     */
    private static boolean existsTable(String tableName, DataSourceConfig dsConfig) {
        boolean isExists = false;
        if (dsConfig == null) {
            dsConfig = DataSourceFactory.getFrameDs();
        }
        DataDefineService dfService = null;
        try {
            dfService = new DataDefineService(dsConfig);
            isExists = dfService.isExistTable(tableName);
        }
        catch (Exception e) {
            log.error("未启用即时通讯", e);
        }
        finally {
            if (dfService != null) {
                dfService.closeDataSource();
            }
        }
        return isExists;
    }

    // 按配置获取数据源，存在frame_user_int表时返回对应的CommonDao，否则返回null
    protected static CommonDao getDao() {
        String url = ConfigUtil.getConfigValue("url");
        String userName = ConfigUtil.getConfigValue("username");
        String password = ConfigUtil.getConfigValue("password");
        if (!StringUtil.isBlank(url) && !StringUtil.isBlank(userName)
                && !StringUtil.isBlank(password)) {
            DataSourceConfig dsConfig = new DataSourceConfig(url, userName, password);
            // Returns null both when the config is incomplete and when frame_user_int is missing
            // from the configured source.
            boolean isExists = existsTable("frame_user_int", dsConfig);
            if (isExists) {
                return CommonDao.getInstance(dsConfig);
            }
        }
        else {
            return null;
        }
        return null;
    }
}
