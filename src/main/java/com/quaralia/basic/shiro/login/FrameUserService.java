/*
 * Resolves the framework user behind a login identity and returns its login id and stored password
 * for the credentials check. When tenant mode is on, a principal of the form loginid@tenant is
 * split, the tenant is verified and set as the thread's tenant context, and the bare login id is
 * written back. A custom user service may then answer instead. Otherwise the load type decides how
 * the principal is read: USB key, mobile number, identity card, QR code, user guid, OAuth token or
 * plain login id. An unmatched user yields an empty AuthenticationMapInfo, while tenant rejections
 * throw UnknownAccountException.
 */
package com.quaralia.basic.shiro.login;

import com.quaralia.authenticator.api.domain.request.OAuthRpcRequest;
import com.quaralia.authenticator.api.domain.response.OAuthRpcResponse;
import com.quaralia.authenticator.handler.checktoken.CheckTokenHandler;
import com.quaralia.authenticator.handler.checktoken.CheckTokenType;
import com.quaralia.authenticator.identity.AuthenticationMapInfo;
import com.quaralia.authenticator.identity.Identity;
import com.quaralia.authenticator.loginflow.userservice.NamedUserService;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.lessee.LesseeContextManager;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.metadata.saas.lessee.api.ILesseeService;
import com.quaralia.frame.service.metadata.saas.lessee.entity.FrameLessee;
import com.quaralia.frame.service.organ.user.api.IUserService;
import com.quaralia.frame.service.organ.user.api.IUserServiceInternal;
import com.quaralia.frame.service.organ.user.entity.FrameUser;
import com.quaralia.frame.service.organ.user.entity.FrameUserExtendInfo;
import com.quaralia.frame.service.qrcode.api.IQrCodeService;
import com.quaralia.frame.service.qrcode.entity.QrCode;

import java.util.HashMap;
import java.util.Map;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.UnknownAccountException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 框架用户信息获取
 * 
 */
public class FrameUserService extends NamedUserService
{
    private final static Logger logger = LoggerFactory.getLogger(FrameUserService.class);

    /**
     * 租户须存在且有效，否则以 UnknownAccountException 拒绝登录
     */
    private void checkLessee(String tenantSysName) {
        ILesseeService lesseeService = ContainerFactory.getContainInfo().getComponent(ILesseeService.class);
        FrameLessee frameLessee = lesseeService.findFrameLesseeByLesseeSysName(tenantSysName);
        if (frameLessee == null || frameLessee.isEmpty()) {
            // This message and the stopped-tenant one below are matched word for word by
            // FrameAuthenticationListener.onFailureLogin, which then does not count them as failed
            // logins.
            String message = "该租户不存在，请联系主平台管理员询问情况！";
            throw new UnknownAccountException(message);
        }
        int status = frameLessee.getStatus();
        // 10 is the only accepted status; for example, a tenant found with status 20 is rejected
        // as stopped.
        if (status != 10) {
            // 无效状态
            String message = "该租户已被停用，请联系主平台管理员询问情况！";
            throw new UnknownAccountException(message);
        }
    }

    /**
     * 获取用户信息，返回用户的身份标识和密码
     * 
     * @param identity
     *            登录身份
     * @return 认证信息，未找到用户时为空的认证信息
     * @throws AuthenticationException
     *             租户不存在或已被停用时抛出
     */
    public AuthenticationInfo getAuthenticatingInfo(Identity identity)
            throws AuthenticationException {

        String loginid = identity.getPrincipal().toString();
        // Only a principal containing @ is split. With tenant mode off, an error is logged, the @
        // is kept and the whole string is used as the login id below.
        if (loginid.contains("@")) {
            if (!ConfigUtil.isOpenTenantMode()) {
                logger.error(">>>>>>> FrameUserService.java >>>>>请检查是否开启多租户模式！");
            }
            else {
                // The -1 limit keeps trailing empty parts: "alice@acme" gives login id "alice" and
                // tenant "acme", "alice@" sends an empty tenant name to checkLessee, and in
                // "a@b@c" only "a" and "b" are used.
                String[] information = loginid.split("@", -1);
                loginid = information[0];
                String tenantSysName = information[1];

                // checkLessee runs first, so a rejected tenant throws before the principal is
                // rewritten or the tenant context is set; on success every later branch reads the
                // stripped principal.
                checkLessee(tenantSysName);
                identity.setPrincipal(loginid);
                LesseeContextManager.initContext(tenantSysName);
            }
        }

        // Custom user services, selected by identity name, run after the tenant split and see the
        // stripped principal and tenant context; a non-null result skips all built-in lookups.
        AuthenticationInfo authenticationInfo = doCustomUserService(identity, identity.getName());
        // 当自定义方式登录校验成功时，直接返回
        if (authenticationInfo != null) {
            return authenticationInfo;
        }

        IUserServiceInternal userService = (IUserServiceInternal) ContainerFactory.getContainInfo()
                .getComponent(IUserService.class);

        // 用户获取
        String loadType = StringUtil.isBlank(identity.getLoadType()) ? "0" : identity.getLoadType();
        // A blank login id is only warned about; the lookup still runs.
        if (StringUtil.isBlank(loginid)) {
            logger.warn(new StringBuilder().append(">>> 登录调试告警 > [message : 未能获取到用户身份标识，请确认输入了正确的")
                    .append("参数！, logintype : ").append(loadType).append("] >>>").toString());
        }

        FrameUser user = null;
        if ("1".equals(loadType)
                || "10".equals(loadType)) {
            // loginType为1或10,USB-Key登录
            String usbUserGuid = userService.checkUsbIsExist(loginid);
            if (StringUtil.isNotBlank(usbUserGuid)) {
                user = userService.getUserByUserField("userGuid", usbUserGuid);
            }
            if (logger.isDebugEnabled()) {
                logger.debug(">>>>>>> FrameUserService.java >>>>> CA登录或者CA+密码登录 >>>>>>>>loginid:{}>>>>> user : {} >>> ",
                        loginid, user);
            }
        }
        else if ("30".equals(loadType)
                || "31".equals(loadType)
                || "32".equals(loadType)) {
            // Load types 30, 31 and 32 all read the principal as a mobile number.
            user = userService.getUserByUserField("mobile", loginid);
            // 手机号+短信验证码登录方式
            if (logger.isDebugEnabled()) {
                logger.debug(">>>>>>> FrameUserService.java >>>>> " + "手机号+短信验证码"
                        + " 和 手机号+密码+短信验证码" + "登录方式 >>>>>>>>" + "loginid:{}>>>>> user : {} >>> ", loginid, user);
            }
        }
        else if ("40".equals(loadType)) {
            // The principal is read as an identity card number; with no extend info found, user
            // stays null.
            FrameUserExtendInfo userExtendInfo = userService
                    .getUserExtendInfoByIdentityCard(identity.getPrincipal().toString());
            if (userExtendInfo != null) {
                String userguid = userExtendInfo.getUserGuid();
                user = userService.getUserByUserField("userguid", userguid);
                if (logger.isDebugEnabled()) {
                    logger.debug(">>>>>>> FrameUserService.java >>>>> " + "身份证+密码登录方式" + "  >>>>>>>>"
                            + "IdentityCard:{}>>>userguid:{}>> user : {} >>> ", identity.getPrincipal().toString(),
                            userguid, user);
                }
            }
        }
        else if ("3".equals(loadType)) {
            IQrCodeService qrCodeService = ContainerFactory.getContainInfo().getComponent(IQrCodeService.class);
            // For QR code logins the principal is the code. An unknown code returns an empty info
            // at once, and a known code's token is used as the login id, possibly with a @tenant
            // suffix.
            QrCode qrCodeByCode = qrCodeService.getQrCodeByCode(identity.getPrincipal().toString());
            if (qrCodeByCode == null) {
                return new AuthenticationMapInfo();
            }
            String searchLoginid = qrCodeByCode.getToken();
            // Like the principal path above, the tenant's existence and status are checked before
            // the tenant context is set.
            if (ConfigUtil.isOpenTenantMode() && searchLoginid.contains("@")) {
                String[] information = searchLoginid.split("@");
                searchLoginid = information[0];
                String tenantSysName = information[1];

                checkLessee(tenantSysName);
                LesseeContextManager.initContext(tenantSysName);
            }
            user = userService.getUserByUserField("loginId", searchLoginid);
            if (logger.isDebugEnabled()) {
                logger.debug(">>>>>>> FrameUserService.java >>>>> " + "二维码登录" + "  >>>>" + "qrCodeByCode:{}>>>>"
                        + "loginid:{}>>>>> user : {} >>> ", qrCodeByCode, qrCodeByCode.getToken(), user);
            }
        }
        else if ("56".equals(loadType)) {
            // Load type 56 reads the principal as a user guid.
            user = userService.getUserByUserField("userGuid", identity.getPrincipal().toString());
            if (logger.isDebugEnabled()) {
                logger.debug(">>>>>>> FrameUserService.java >>>>> " + "远端登录,userguid+时间戳登录" + "  >>>>" + "userGuid:{}>>>>>>> "
                        + "user : {} >>> ", identity.getPrincipal().toString(), user);
            }
        }
        else if ("777".equals(loadType)) {
            // For load type 777 the principal is an OAuth token, checked through CheckTokenHandler
            // with the DTO check type; the login id and client id come from the response, not from
            // the identity.
            OAuthRpcRequest rpcRequest = OAuthRpcRequest.checkTokenRequest()
                    .token(identity.getPrincipal().toString()).checkType(CheckTokenType.DTO).buildRequest();
            OAuthRpcResponse rpcResponse = new CheckTokenHandler().doHandlerInternal(rpcRequest);

            if (logger.isDebugEnabled()) {
                logger.debug(">>>>>>> FrameUserService.java >>>>> " + "777(服务端自动登录授权，token验证) >>>>>>>>"
                        + "rpcResponse : {} >>> ", rpcResponse.success());
            }

            Map<String, String> map = new HashMap<String, String>();
            if (rpcResponse.success() == true) {
                if (logger.isDebugEnabled()) {
                    logger.debug(">>>>>>> FrameUserService.java >>>>> " + "777(服务端自动登录授权，token验证)  >>>>> " + "LoginId : {} >>>"
                            + "ClientId : {} >>> ", rpcResponse.getLoginId(), rpcResponse.getClientId());
                }

                if (ConfigUtil.isOpenTenantMode() && StringUtil.isNotBlank(rpcResponse.getLesseeSysName())) {
                    // The tenant context comes from the token response's lessee name, and is set
                    // only when tenant mode is on and the name is not blank.
                    LesseeContextManager.initContext(rpcResponse.getLesseeSysName());
                }

                user = userService.getUserByUserField("loginId", rpcResponse.getLoginId());

                if (user == null) {
                    logger.error(new StringBuilder().append(">>>>>>> FrameUserService.java >>>>> "
                            + "777(服务端自动登录授权，token验证)  >>>>> user is null >>> " + "LoginId : {} >>>" + "ClientId : {} >>")
                            .append(rpcResponse.getLoginId()).toString(), rpcResponse.getClientId());
                }

                map.put("clientid", rpcResponse.getClientId());
            }
            else {
                map.put("oauth2_errormsg", rpcResponse.getErrorDescription());
                logger.error(">>>>>>> FrameUserService.java >>>>> " + "777(服务端自动登录授权，token验证)  >>>>> " + "Error : {} >>>"
                        + "ErrorMsg : {} >>>" + "code : {} >>>", rpcResponse.getError(),
                        rpcResponse.getErrorDescription(), rpcResponse.getCode());
            }
            // The map replaces the identity's extvalue on both outcomes. On success it holds
            // clientid, which FrameAuthenticationListener reads for mobile sessions; on failure it
            // holds oauth2_errormsg, and user stays null.
            identity.setExtvalue(map);
        }
        else {
            // Any other load type, including the default "0", looks the principal up as a login
            // id.
            user = userService.getUserByUserField("loginId", identity.getPrincipal().toString());
        }

        // 返回认证信息由token中的身份标识和登录用户的密码
        AuthenticationMapInfo info = new AuthenticationMapInfo();
        if (user != null) {
            // A found user gives an info with its login id as principal and its stored password as
            // credentials, tagged with the identity's name, and the FrameUser itself under
            // "frameuser"; otherwise the empty info is returned.
            info = new AuthenticationMapInfo(user.getLoginId(), user.getPassword(), identity.getName());
            info.put("frameuser", user);
        }
        return info;
    }
}
