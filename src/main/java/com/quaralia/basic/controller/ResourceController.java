/*
 * Serves a generated JavaScript resource. It builds an `EpFrameSysParams` object literal of system
 * parameters and, unless the request is for mobile, appends the static jsboot.js file after it.
 * `renderJs` emits database-listed entries first. It then emits the static `jsConfig` entries,
 * each resolved by `getConfigValue` through a lookup chain before falling back to its default.
 * `getJsConfigValue` renders each entry as `name: value`, quoting and escaping the value unless
 * `hold` keeps it raw. `getFileContent` caches the script text in EHCache and keys the cache on
 * the file's last-modified time.
 */
package com.quaralia.basic.controller;

import com.quaralia.authenticator.identity.Authenticator;
import com.quaralia.basic.authentication.UserSession;
import com.quaralia.basic.bizlogic.orga.sync.snapshot.util.ConfigNameExchangeUtil;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.memory.EHCacheUtil;
import com.quaralia.core.utils.reflect.ReflectUtil;
import com.quaralia.core.utils.regex.RegexValidateUtil;
import com.quaralia.core.utils.security.DataEncryptionUtil;
import com.quaralia.core.utils.security.crypto.sm.sm2.SM2ClientUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.core.utils.web.WebUtil;
import com.quaralia.database.jdbc.config.DataSourceFactory;
import com.quaralia.frame.service.metadata.systemparameters.api.IConfigService;
import com.quaralia.frame.service.metadata.systemparameters.api.IUserConfigService;
import com.quaralia.frame.service.metadata.systemparameters.entity.FrameConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/resource")
public class ResourceController {
    /**
     * Lists the database-defined JS entries and resolves system-level values. `getConfigValue`
     * skips the system lookup when this is null.
     */
    @Autowired
    private IConfigService configService;
    /**
     * Holds per-user overrides, consulted only for user-scoped entries when a user GUID is
     * present.
     */
    @Autowired
    private IUserConfigService userConfigService;
    /**
     * Marks a default as a session placeholder. The prefix and the trailing brace are stripped,
     * and what remains is a method name invoked on `UserSession`.
     */
    private static final String SESSION_PRE = "{session.";
    /**
     * Only the starting size of the buffer; it grows as entries are appended.
     */
    private static final int CONTENT_INITIAL_CAPACITY = 200;
    /**
     * Converts megabytes to kilobytes for entries whose default is "M", so a configured 5 becomes
     * 5120.
     */
    private static final int SIZE_CONVERT = 1024;

    /**
     * jsboot中暴露给前端的属性配置
     */
    private static List<FrameConfig> jsConfig = new ArrayList<>();

    static {
        // Defaults also act as type markers for `getConfigValue`: "true"/"false" cause stored 1/0
        // to become booleans, and "M" means a megabyte size with no literal fallback.
        jsConfig.add(new FrameConfig("ui_tab_refresh_onactive", "", "标签激活是否自动刷新", false));
        jsConfig.add(new FrameConfig("taskbar_mode", "", "任务栏标签展示方式", false));
        jsConfig.add(new FrameConfig("taskbar_position", "", "任务栏显示位置", false));
        jsConfig.add(new FrameConfig("ui_exun_enable", "0", "是否开启exun", false));
        // With "M" as default, a configured value of 10 is emitted as 10240, and an unset value is
        // emitted as an empty string.
        jsConfig.add(new FrameConfig("file_limit_size", "M", "上传控件限制最大上传附件大小", false));
        jsConfig.add(new FrameConfig("file_single_limit_size", "M", "上传控件限制上传单个最大附件大小", false));
        jsConfig.add(new FrameConfig("file_limit_type",
                "iso,flv,doc,txt,rar,jpg,jpeg,pdf,mp3,xls,gif,ppt,xlsx,vob,swf,zip,pptx,mpp,docx,rtf,chm,tif,7z,xml,mht,wmv,lic,mp4,bmp,rp,ceb,vsd,vsdx,png,svg,avi,mpg,p12",
                "上传控件限制上传类型", false));
        jsConfig.add(new FrameConfig("message_sound", "true", "消息提醒是否需要声音提示", true));
        jsConfig.add(new FrameConfig("grid_allow_unselect", "false", "表格点击某行后，不将其他行的选中状态清除", false));
        jsConfig.add(new FrameConfig("ui_customsort_enable", "false", "顶级模块是否支持自定义排序", false));
        jsConfig.add(new FrameConfig("special_character_replace", "false", "前端遇到特殊字符时是否进行替换", false));
        jsConfig.add(new FrameConfig("ui_use_tabsnav", "false", "菜单是否不启用多任务模式", false));
        jsConfig.add(new FrameConfig("grid_adjust_pagesize", "false", "表格控件是否自动撑满整个屏幕", true));
        jsConfig.add(new FrameConfig("ui_grid_pagesize", "10", "表格控件一页显示多少条", true));
        jsConfig.add(new FrameConfig("ui_fontsize", "1.0", "用户字体大小", true));
        jsConfig.add(new FrameConfig("editor_model", "ueditor", "富文本编辑器的类型，可取值为'ewebeditor'和'ueditor'", false));
        jsConfig.add(new FrameConfig("upload_preview_url", "", "文档在线预览地址", false));
        jsConfig.add(new FrameConfig("upload_preview_text", "", "文档在线预览支持的类型,例如doc,docx,ppt,pptx,xls,xlsx", false));
        jsConfig.add(new FrameConfig("alert_to_tips", "false", "alert弹出框是否支持tip模式", false));
        jsConfig.add(new FrameConfig("file_limit_namelength", "255", "前端限制上传文件名长度，默认255", false));
        // Resolved on each request to the current user's value from `UserSession`, or to empty
        // when no user GUID exists.
        jsConfig.add(new FrameConfig("defaultSecrecyLevel", "{session.getUserSecret}", "用户默认密级", true));
        jsConfig.add(new FrameConfig("jquery_version_hide", "true", "隐藏jquery版本信息", false));
        // 参数加密相关
        jsConfig.add(new FrameConfig("security_urlparam_encode_enable", "1", "是否开启参数加密功能", false, true));
        jsConfig.add(new FrameConfig("security_urlparam_encode_with_loginid", "1", "是否参数加密附带身份信息", false, true));
        jsConfig.add(new FrameConfig("security_urlparam_encode_skipurl", "", "跳过参数加密功能的地址,多个以;分割", false, true));
        jsConfig.add(new FrameConfig("security_vtype_positive", "0", "vtype正数开关", true));
        jsConfig.add(new FrameConfig("security_vtype_length_accurate_enable", "0", "长度精确模式", false));
    }

    /**
     * 加载jsboot文件，动态加载后台参数到前端中
     * 
     * @param response
     * @param request
     * @throws Exception
     */
    @RequestMapping(value = "/jsboot", method = RequestMethod.GET)
    public void renderJs(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Read once per request; used both for session placeholders and for user-scoped lookups,
        // and blank when there is no session user.
        String userGuid = UserSession.getInstance().getUserGuid();
        response.setContentType("application/javascript;charset=UTF-8");
        StringBuffer content = new StringBuffer(CONTENT_INITIAL_CAPACITY);
        // Entries are separated by commas. Without a frame data source the literal closes right
        // after the `onConfmanage` entry's trailing comma, which object-literal syntax accepts.
        content.append("var EpFrameSysParams = { \n");

        // 是否存在配置数据适配器
        String value = "";
        // Emits 1 or 0, which `hold` treats as a number and writes unquoted.
        if (ReflectUtil.exist("com.quaralia.confdata.api.IFrameConfDataAdapter")) {
            value = "1";
        }
        else {
            value = "0";
        }
        // `getJsConfigValue` ignores the description, so passing null is harmless.
        content.append(getJsConfigValue("onConfmanage", null, false, value));

        // 存在框架数据源时才输出配置项
        if (DataSourceFactory.existFrameDS()) {
            // 输出jsConfig
            List<FrameConfig> allConfig = configService.listJsConfig();
            // A null list skips every database entry but still emits the key, login and forced
            // entries below.
            if (allConfig != null) {
                for (FrameConfig item : allConfig) {
                    boolean forceItem = false;
                    // 跳过强制项中已有的配置项
                    for (FrameConfig config : jsConfig) {
                        // Compared case-insensitively, so a database entry named like a forced one
                        // is dropped here. The key is then emitted once, later, through the full
                        // lookup chain.
                        if (config.getConfigName().equalsIgnoreCase(item.getConfigName())) {
                            forceItem = true;
                            break;
                        }
                    }
                    if (!forceItem) {
                        // Database entries are written with their stored value as-is; no
                        // default-based conversion applies to them.
                        content.append(getJsConfigValue(item.getConfigName(), item.getDescription(), false,
                                item.getConfigValue()));
                    }
                }
            }

            // sm2encode_pubk
            SM2ClientUtil util = SM2ClientUtil.getInstance();
            // The key is emitted as a quoted, escaped string because it is neither boolean nor
            // numeric.
            FrameConfig sm2config = new FrameConfig("security_sm2encode_pubk", util.getSm2PubKey(), "sm2加密公钥", false);
            content.append(getJsConfigValue(sm2config.getConfigName(), sm2config.getDescription(), false,
                    sm2config.getConfigValue()));

            // epoint_user_loginid-登录时侯才能用
            if (Authenticator.isAuthenticated(WebUtil.getRequest())) {
                DataEncryptionUtil impl = DataEncryptionUtil.getInstanceReversible();
                String loginIDServer = Authenticator.getCurrentIdentity();
                // The login id is reversibly encrypted before being exposed to the page.
                loginIDServer = impl.encryption(loginIDServer);
                FrameConfig loginConfig = new FrameConfig("epoint_user_loginid", loginIDServer, "登录身份信息", false);
                content.append(getJsConfigValue(loginConfig.getConfigName(), loginConfig.getDescription(), false,
                        loginConfig.getConfigValue()));
            }

            // 强制项,最后一项不追加逗号
            int length = jsConfig.size();
            // Forced entries are written last so the final one can omit its comma and close the
            // literal cleanly.
            for (int i = 0; i < length; i++) {
                FrameConfig config = jsConfig.get(i);
                String configValue = config.getConfigValue();
                if (StringUtil.isNotBlank(configValue) && configValue.startsWith(SESSION_PRE)) {
                    if (StringUtil.isNotBlank(userGuid)) {
                        // 通过反射调用UserSession上的同名方法取值
                        configValue = String.valueOf(ReflectUtil.invokeMethodWithObj(UserSession.getInstance(),
                                configValue.substring(SESSION_PRE.length(), configValue.length() - 1)));
                    }
                    else {
                        // Without a logged-in user the placeholder resolves to empty and is
                        // emitted as ''.
                        configValue = "";
                    }
                }
                // User-scoped entries pass the GUID, others pass null so the user lookup is
                // skipped. The resolved placeholder or literal becomes the fallback default.
                content.append(getConfigValue(config.getUserConfig() ? userGuid : null, config.getConfigName(),
                        configValue, config.getDescription(), config.getFileConfig(), i == length - 1));
            }
        }
        content.append("}; \n");

        // 如果传递了mobile参数，则不追加jsboot.js的内容
        if (StringUtil.isBlank(WebUtil.getRequestParameter(request, "mobile"))) {
            String jscontent = getFileContent();
            content.append(jscontent);
        }
        // The whole payload is built in memory first and then written in one call.
        response.getWriter().write(content.toString());
    }

    /**
     * 获取配置内容值
     * 
     * @param userGuid
     *            用户主键
     * @param configName
     *            配置参数名称
     * @param defaultValue
     *            配置参数默认值
     * @param description
     *            配置描述
     * @param fileConfig
     *            是否配置文件配置
     * @return 配置内容值
     */
    private String getConfigValue(String userGuid, String configName, String defaultValue, String description,
            boolean fileConfig, boolean last) {
        // Lookup order is file config, then user config, then system config, then the legacy
        // system name, then the default; each step runs only while the value is still blank.
        String configValue = "";
        if (fileConfig) {
            configValue = ConfigUtil.getConfigValue(configName);
        }

        // A user override applies only when no file value was found and the entry is user-scoped.
        if (StringUtil.isBlank(configValue) && StringUtil.isNotBlank(userGuid) && userConfigService != null) {
            configValue = userConfigService.getConfigValue(userGuid, configName);
        }
        if (StringUtil.isBlank(configValue) && configService != null) {
            configValue = configService.getFrameConfigValue(configName);
            if (StringUtil.isBlank(configValue)) {
                // Maps the current name to an older one so values stored under previous names
                // still resolve.
                String configNameSys = ConfigNameExchangeUtil.getOldConfigName(configName);
                if (StringUtil.isNotBlank(configNameSys)) {
                    configValue = configService.getFrameConfigValue(configNameSys);
                }
            }
        }
        if (StringUtil.isBlank(configValue)) {
            // 找不到配置从配置项默认值
            if ("M".equalsIgnoreCase(defaultValue)) {
                defaultValue = "";
            }
            configValue = defaultValue;
        }
        else if ("true".equalsIgnoreCase(defaultValue) || "false".equalsIgnoreCase(defaultValue)) {
            // 布尔值转换
            if ("1".equals(configValue)) {
                configValue = "true";
            }
            else if ("0".equals(configValue)) {
                configValue = "false";
            }
        }
        else if ("M".equalsIgnoreCase(defaultValue)) {
            // 默认值为M标识单位是M,单位转化为KB；无法解析为整数时按未配置处理
            try {
                // A configured "20" becomes "20480"; the result is numeric and so is emitted
                // unquoted.
                configValue = String.valueOf(Integer.parseInt(configValue) * SIZE_CONVERT);
            }
            catch (NumberFormatException e) {
                // A non-integer value such as "2.5" is treated as unset and emitted as ''.
                configValue = "";
            }
        }
        else if ("grace".equalsIgnoreCase(defaultValue)) {
            // grace,取最后一个/之后的内容
            configValue = configValue.substring(configValue.lastIndexOf('/') + 1, configValue.length());
        }
        // Applies after every other step, so even a configured list is blanked while the check is
        // off.
        if ("file_limit_type".equals(configName) && !ConfigUtil.isEnableFileNumLimitCheck()) {
            // 未启用文件限制校验时，忽略此配置项
            configValue = "";
        }
        configValue = getJsConfigValue(configName, description, last, configValue);
        return configValue;
    }

    /**
     * 输出js格式配置项
     * 
     * @param configName
     *            配置名
     * @param description
     *            配置描述
     * @param last
     *            是否为最后一项
     * @param configValue
     *            配置内容
     */
    private String getJsConfigValue(String configName, String description, boolean last, String configValue) {
        // The config name is placed directly in the format, while the value is passed as an
        // argument so any '%' inside it is printed literally.
        String format = " " + configName + ": ";
        configValue = configValue.trim();
        // Booleans and numbers stay raw JS literals; everything else becomes a single-quoted
        // string.
        if (hold(configValue)) {
            format += "%s";
        }
        else {
            format += "'%s'";
            // Escaping happens before formatting so the value cannot close the quote or the
            // surrounding script.
            configValue = escapeJs(configValue);
        }
        if (!last) {
            format += ",";
        }
        configValue = String.format(format, configValue);
        return configValue;
    }

    /**
     * 转义字符串，使其可安全放入单引号js字符串中
     */
    private String escapeJs(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (c == '\\' || c == '\'' || c == '"') {
                // Backslash and both quote kinds get a backslash prefix, so it's becomes it\'s.
                sb.append('\\').append(c);
            }
            else if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '<' || c == '>') {
                sb.append(String.format("\\u%04x", (int) c));
            }
            else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * 是否保持原来值
     * 
     * @param configValue
     * @return
     */
    private boolean hold(String configValue) {
        boolean hold = false;
        // "TRUE" and "False" also count, and any text `RegexValidateUtil.isNumber` accepts is kept
        // unquoted.
        if ("true".equalsIgnoreCase(configValue) || "false".equalsIgnoreCase(configValue)
                || RegexValidateUtil.isNumber(configValue)) {
            hold = true;
        }
        return hold;
    }

    private String getFileContent() {
        // Read from the deployed WAR directory, not from the classpath.
        String filepath = ClassPathUtil.getDeployWarPath() + "/frame/fui/js/jsboot.js";
        String fileContent = "";
        File file = com.quaralia.core.utils.file.FileManagerUtil.createFile(filepath);
        // `File.lastModified` returns 0 for a missing file, and that 0 is cached like any other
        // timestamp.
        long last = file.lastModified();
        Long lastModifiedCache = (Long) EHCacheUtil.get("jsboot_lastmodified");
        // A first call or a changed timestamp rereads the file and refreshes both cache keys
        // together.
        if (lastModifiedCache == null || (lastModifiedCache.longValue() != last)) {
            fileContent = com.quaralia.core.utils.file.FileManagerUtil.getContentFromSystemByReader(filepath);
            EHCacheUtil.put("jsboot_lastmodified", last);
            EHCacheUtil.put("jsboot_content", fileContent);
        }
        else {
            if (last == lastModifiedCache.longValue()) {
                // Timestamps match, so the cached text is served without reading the disk.
                fileContent = (String) EHCacheUtil.get("jsboot_content");
            }
        }
        return fileContent;
    }
}
