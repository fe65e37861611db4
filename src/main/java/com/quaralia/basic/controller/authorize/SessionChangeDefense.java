/*
 * Guards against a request carrying a different user's identity than the one the server has
 * authenticated. For a logged-in request it compares the server's current identity with two
 * client-supplied values. One is the login ID after the @epoint_user_loginid= marker in the
 * decoded frameUrlSecretParam parameter. The other is the encrypted login ID in the common view
 * data under LOGINID. A mismatch with either throws a SecurityInterceptException. Whenever the
 * server has an identity, it then writes that identity, reversibly encrypted, back under LOGINID,
 * the key read at the start. It returns null.
 */
package com.quaralia.basic.controller.authorize;

import com.quaralia.authenticator.identity.Authenticator;
import com.quaralia.basic.authentication.UserSession;
import com.quaralia.basic.controller.SecurityDefenseLogCode;
import com.quaralia.core.annotation.scan.Authorize;
import com.quaralia.core.dto.Phase;
import com.quaralia.core.dto.RequestContext;
import com.quaralia.core.dto.security.EpointSecurity;
import com.quaralia.core.exception.enums.SecurityDefenseCodeEnum;
import com.quaralia.core.exception.security.SecurityInterceptException;
import com.quaralia.core.utils.code.EncodeUtil;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.security.DataEncryptionUtil;
import com.quaralia.core.utils.security.api.IReversibleEncryption;
import com.quaralia.core.utils.security.crypto.DESUtils;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.core.utils.web.WebUtil;
import com.quaralia.frame.security.util.SecurityUrlUtil;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

/**
 * session更换，例如在b站点修改session使a站点登陆后获取到b站点用户相关
 */
@Authorize
public class SessionChangeDefense implements IAuthorize
{

    /**
     * Key under which the encrypted login ID is read from and written to the common view data. Its
     * text also forms the marker searched for in the decoded URL parameter.
     */
    public static final String LOGINID = "epoint_user_loginid";

    @Override
    public String defense(RequestContext requestContext, UserSession userSession, Object action, String pageUrl) {
        // One reversible encryption instance decrypts the incoming login IDs and encrypts the
        // outgoing one.
        DataEncryptionUtil impl = DataEncryptionUtil.getInstanceReversible();
        String loginIDServer = Authenticator.getCurrentIdentity();
        boolean logined = Authenticator.isAuthenticated(requestContext.getReq());
        if (logined) {
            // Read here, before the final step overwrites this key with the server's identity.
            String loginID = (String) requestContext.getCommonViewdata(LOGINID);

            String enableEncodeParam = ConfigUtil.getFrameConfigPropertiesPrior("security_urlparam_encode_enable");
            String enableEncodeWithLoginId = ConfigUtil.getFrameConfigPropertiesPrior("security_urlparam_encode_with_loginid"); 
            // The URL check runs unless either setting is exactly "0". A missing setting is null
            // and counts as enabled.
            if (!"0".equals(enableEncodeParam) && !"0".equals(enableEncodeWithLoginId))
            {
                if(StringUtil.isNotBlank(loginIDServer)) 
                {
                    String frameUrlParam = WebUtil.getRequestParameterStr(requestContext.getReq(), "frameUrlSecretParam");
                    if (StringUtil.isNotBlank(frameUrlParam)) {
                        IReversibleEncryption encryptimpl = EpointSecurity.getEncryptImpl();
                        // The decoding and split run only when no custom encryption implementation
                        // is configured. With one configured, the URL parameter is not checked
                        // here.
                        if (encryptimpl == null) {
                            String encryptData = EpointSecurity.getDefaultDecodeData(frameUrlParam);
                            if (log.isDebugEnabled()) {
                                log.debug(
                                        SecurityDefenseLogCode.getInstance().format("当前解密后的地址信息："
                                                .concat(encryptData).concat(",解密前的地址信息：").concat(frameUrlParam)));
                            }
                            // A decoded value without the marker fails with E100023.
                            if (!encryptData.contains("@epoint_user_loginid=")) {
                                throw new SecurityInterceptException(SecurityDefenseCodeEnum.ESD100017,
                                        SecurityDefenseLogCode.getInstance().getMsg("E100023",
                                                new Object[] { WebUtil.getRequestURI(requestContext.getReq()) }));
                            }
                            String[] encryptDataArray = encryptData.split("@epoint_user_loginid=");
                            // Exactly one marker with text after it is required. Text like
                            // path@epoint_user_loginid=xyz splits into two parts. A second marker
                            // gives three parts, and nothing after the marker gives one, and both
                            // fail with E100022.
                            if (encryptDataArray == null || encryptDataArray.length != 2) {
                                throw new SecurityInterceptException(SecurityDefenseCodeEnum.ESD100017,
                                        SecurityDefenseLogCode.getInstance().getMsg("E100022",
                                                new Object[] { WebUtil.getRequestURI(requestContext.getReq()) }));
                            }
                            // 先用可逆加密实现解密地址中的登录名
                           String urlLoginID = impl.decryption(encryptDataArray[1]);
                            if(!urlLoginID.equalsIgnoreCase(loginIDServer)) {
                                // 不一致时根据Referer判断请求是否来自其他地址（如经过网关）
                                String requestReferer = null;
                                // With several Referer headers, the last one is kept.
                                Enumeration<String> headerValues = requestContext.getReq().getHeaders("Referer");
                                while(headerValues.hasMoreElements()) {
                                    requestReferer = headerValues.nextElement();  
                                }
                                if(StringUtil.isNotBlank(requestReferer)) {
                                    String[] refererUrl = requestReferer.split("/");
                                    /*
                                    * 例如http://ip:port/ctx/##按/拆分后：0是http、1是空、2是ip:port、3是ctx
                                    * 取ip:port/第一级路径
                                    */
                                    if(refererUrl.length > 4) {
                                        requestReferer = refererUrl[2] + "/" + refererUrl[3];
                                    }
                                }
                                // Built from the lowercased domain of the request URL, the server
                                // port and the context path, e.g. host:8080/ctx, the same shape as
                                // the shortened referer.
                                String requestHost = (StringUtil.toLowerCase(SecurityUrlUtil.getDomainName(requestContext.getReq().getRequestURL().toString()))) + ":" + requestContext.getReq().getServerPort() + requestContext.getReq().getContextPath();
                                // 同站或无Referer时不做DES解密，登录名不一致即拒绝
                                String urlLoginIDDes = "";
                                // Only a referer from another host gets a second try. The same URL
                                // value is DES-decrypted as GBK and then decoded. A decryption
                                // error leaves the value empty.
                                if(StringUtil.isNotBlank(requestReferer) && StringUtil.isNotBlank(requestHost) && !requestReferer.equalsIgnoreCase(requestHost)) {
                                    try {
                                        urlLoginIDDes = EncodeUtil.decode(DESUtils.cbcEncodingDecrypt(encryptDataArray[1], "GBK"));
                                    } catch (Exception e) {
                                        if (log.isDebugEnabled()) {
                                            log.debug("DES解密异常,encryptDataArray[1]为" + encryptDataArray[1], e);
                                        }
                                    }
                                }
                                // An empty urlLoginIDDes never equals the non-blank server
                                // identity. So a same-site or missing-referer request with a
                                // mismatched ID always fails with E100021.
                                if(!urlLoginIDDes.equalsIgnoreCase(loginIDServer)) {
                                    throw new SecurityInterceptException(SecurityDefenseCodeEnum.ESD100017,
                                            SecurityDefenseLogCode.getInstance().getMsg("E100021",
                                                    new Object[] { WebUtil.getRequestURI(requestContext.getReq()), loginIDServer, urlLoginID }));
                                }
                            }
                        }
                    }
                }        
            }
            
            // Blank values and the literal "undefined" skip the view-data comparison.
            if (StringUtil.isNotBlank(loginID) && !"undefined".equals(loginID)) {
                loginID = impl.decryption(loginID);
                if (!loginID.equalsIgnoreCase(loginIDServer)) {
                    throw new SecurityInterceptException(SecurityDefenseCodeEnum.ESD100017,
                            SecurityDefenseLogCode.getInstance()
                                    .getMsg("E100024", new Object[] { loginID, loginIDServer }));
                }
            }
        }
        // Runs for any request where an identity exists, logged in or not, and refreshes LOGINID
        // with the encrypted server identity.
        if (StringUtil.isNotBlank(loginIDServer)) {
            loginIDServer = impl.encryption(loginIDServer);
            requestContext.addCommonViewdata(LOGINID, loginIDServer);
        }
        return null;
    }

    @Override
    public Phase getPhase() {
        return Phase.RESTOREVIEW_AFTER;
    }
}
