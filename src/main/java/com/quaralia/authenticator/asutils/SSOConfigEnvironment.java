/*
 * Loads sso.properties from the classpath once, when the class initializes, and publishes its
 * settings as public static fields that login and single sign-on code reads directly. Missing
 * keys, blank values and a missing or unreadable file all fall back to built-in defaults, so
 * loading leaves none of these fields null. getConfigValue and getSSOConfigPropertiesPrior read
 * raw keys at call time, and the latter falls back to framework system parameters. getLoginFlow
 * and getLogoutFlow derive flow names from the loaded fields.
 */
package com.quaralia.authenticator.asutils;

import com.quaralia.authenticator.concurrent.VerificationType;
import com.quaralia.core.utils.config.ConfigUtil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 单点登录及登录相关配置，读取类路径下的 sso.properties
 */
public class SSOConfigEnvironment
{
    private static final Logger log = LoggerFactory.getLogger(SSOConfigEnvironment.class);

    public static final String CONFIG_FILE = "sso.properties";

    private static final Properties PROPS = new Properties();

    public static boolean isEnableCluster;

    public static String OPENVERIFYCODE;

    public static String SESSION_CONTROL;

    public static String ALLOWIP;

    public static boolean IsCasEnabled;

    public static String CAS_SERVERURL_PREFIX;

    public static String CAS_SERVER_LOGINURL;

    public static String CAS_SERVICE;

    public static String SUCCESS_URL;

    public static String FAILURE_URL;

    /**
     * OAuth登出后回到的地址
     */
    public static String LOGOUT_URL;

    public static String CLIENT_ID;

    public static String CLIENT_SECRET;

    /**
     * OAuth2服务端地址（authorize、token、checktoken、logout 的前缀）
     */
    public static String OAUTH_SERVER_URL;

    public static String REDIRECT_URL;

    public static String DISPLAY;

    public static boolean USE_TOKEN_RECOVER_SESSION;

    public static String SEND_SHORTMESSAGE_OUT_CLASS;

    public static String MOBILE_PASSWORD_IRREVERSIBLE;

    public static VerificationType VERIFICATION_TYPE;

    /**
     * 登录过滤器地址（登录表单提交地址）、登出地址、登录页
     */
    public static String LOGIN_ACTION_URL;

    public static String LOGOUT_ACTION_URL;

    public static String LOGIN_PAGE;

    /**
     * 保护登录地址的流程名；为空时按 IsCasEnabled / VERIFICATION_TYPE 选择
     */
    public static String LOGIN_FLOW;

    static {
        try (InputStream in = SSOConfigEnvironment.class.getClassLoader().getResourceAsStream(CONFIG_FILE)) {
            if (in != null) {
                // Read as UTF-8 so non-ASCII values survive; Properties.load on a bare InputStream
                // would assume ISO-8859-1.
                PROPS.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        }
        catch (Exception e) {
            // A read failure is only logged and PROPS stays empty or partly filled, so missing
            // keys take their defaults instead of class initialization aborting.
            log.error("读取 " + CONFIG_FILE + " 失败", e);
        }
        try {
            isEnableCluster = ConfigUtil.isEnableCluster();
        }
        catch (RuntimeException | LinkageError e) {
            isEnableCluster = false;
        }
        OPENVERIFYCODE = get("OPENVERIFYCODE", "1");
        SESSION_CONTROL = get("SESSION_CONTROL", "0");
        ALLOWIP = get("ALLOWIP", "");
        IsCasEnabled = Boolean.parseBoolean(get("IsCasEnabled", "false"));
        CAS_SERVERURL_PREFIX = get("CAS_SERVERURL_PREFIX", "");
        CAS_SERVER_LOGINURL = get("CAS_SERVER_LOGINURL", "");
        CAS_SERVICE = get("CAS_SERVICE", "");
        SUCCESS_URL = get("SUCCESS_URL", "");
        FAILURE_URL = get("FAILURE_URL", "");
        LOGOUT_URL = get("LOGOUT_URL", "");
        CLIENT_ID = get("CLIENT_ID", "");
        CLIENT_SECRET = get("CLIENT_SECRET", "");
        OAUTH_SERVER_URL = get("OAUTH_SERVER_URL", "");
        REDIRECT_URL = get("REDIRECT_URL", "");
        DISPLAY = get("DISPLAY", "");
        USE_TOKEN_RECOVER_SESSION = Boolean.parseBoolean(get("USE_TOKEN_RECOVER_SESSION", "false"));
        SEND_SHORTMESSAGE_OUT_CLASS = get("SEND_SHORTMESSAGE_OUT_CLASS", "");
        MOBILE_PASSWORD_IRREVERSIBLE = get("MOBILE_PASSWORD_IRREVERSIBLE", "mobile_password_irreversible");
        // Any value other than LOCAL, ignoring case, selects OAUTH, so "oauth" and a misspelling
        // both end up as OAUTH.
        VERIFICATION_TYPE = "LOCAL".equalsIgnoreCase(get("VERIFICATION_TYPE", "LOCAL")) ? VerificationType.LOCAL
                : VerificationType.OAUTH;
        LOGIN_ACTION_URL = get("LOGIN_ACTION_URL", "/login");
        LOGOUT_ACTION_URL = get("LOGOUT_ACTION_URL", "/logout");
        LOGIN_PAGE = get("LOGIN_PAGE", "frame/pages/login/login");
        LOGIN_FLOW = get("LOGIN_FLOW", "");
    }

    private static String get(String key, String def)
    {
        String value = PROPS.getProperty(key);
        // A blank value counts as unset, so "   " yields def; any other value is returned trimmed.
        return value == null || value.trim().isEmpty() ? def : value.trim();
    }

    /**
     * 配置文件中的值，未配置时为null
     */
    public static String getConfigValue(String key)
    {
        // Unlike get, an empty value comes back as "" rather than being replaced, and no default
        // applies.
        String value = PROPS.getProperty(key);
        return value == null ? null : value.trim();
    }

    /**
     * 优先取配置文件中的值，未配置时取框架系统参数
     */
    public static String getSSOConfigPropertiesPrior(String key)
    {
        String value = getConfigValue(key);
        // An empty configured value is treated as unset and falls through to the framework
        // parameters.
        if (value != null && !value.isEmpty()) {
            return value;
        }
        try {
            return ConfigUtil.getFrameConfigPropertiesPrior(key);
        }
        catch (RuntimeException e) {
            log.warn("读取系统参数 {} 失败: {}", key, e.toString());
            return null;
        }
    }

    /**
     * 当前保护登录地址的流程名
     */
    public static String getLoginFlow()
    {
        // An explicit LOGIN_FLOW wins over both the CAS and the verification-type settings.
        if (!LOGIN_FLOW.isEmpty()) {
            return LOGIN_FLOW;
        }
        if (IsCasEnabled) {
            return "loginbycas";
        }
        // Example: IsCasEnabled false with VERIFICATION_TYPE OAUTH gives "loginbyoauth"; with
        // LOCAL it gives "login".
        return VERIFICATION_TYPE != VerificationType.LOCAL ? "loginbyoauth" : "login";
    }

    /**
     * 与登录流程对应的登出流程名；本地登录无登出构建器时为null
     */
    public static String getLogoutFlow()
    {
        String flow = getLoginFlow();
        // Swaps the login prefix for logout, so "loginbycas" maps to "logoutbycas". Plain "login"
        // is excluded here and ends in null.
        if (flow.startsWith("login") && !"login".equals(flow)) {
            return "logout" + flow.substring("login".length());
        }
        // thirdlogin does not start with login, so it needs its own mapping.
        if ("thirdlogin".equals(flow)) {
            return "thirdlogout";
        }
        return null;
    }
}
