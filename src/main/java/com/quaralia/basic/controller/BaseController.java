/*
 * Serves as the abstract base for page controllers running under the DtoWebRouter request cycle,
 * adding authorization, parameter access, redirects, file responses, three-role administration
 * checks and logging. doHandler runs the registered IAuthorize checks for each phase, and at the
 * encode phase it turns the request result into JSON and encodes it before returning it. create
 * runs the subclass's pageLoad and then writes a visit log unless a redirect or
 * setNeedWriteVisitLog turned logging off. The visited page URL is worked out once per request,
 * stored in the request context and kept across postbacks as encrypted view data. It drives module
 * lookup for the visit, data-access and operation logs.
 */
package com.quaralia.basic.controller;

import com.quaralia.authenticator.clustered.shiro.SessionDaoManager;
import com.quaralia.authenticator.identity.Authenticator;
import com.quaralia.authenticator.session.SSoDelegatingSession;
import com.quaralia.authenticator.utils.SubjectUtils;
import com.quaralia.basic.EpointKeyNames9;
import com.quaralia.basic.authentication.UserSession;
import com.quaralia.basic.controller.authorize.IAuthorize;
import com.quaralia.basic.controller.authorize.IgnoreCMDDefense;
import com.quaralia.basic.faces.fileupload.AttachStorage;
import com.quaralia.basic.faces.util.DataUtil;
import com.quaralia.basic.controller.orga.threemanage.ThreeManageConst;
import com.quaralia.core.EpointFrameDsManager;
import com.quaralia.core.dto.CoreUtil;
import com.quaralia.core.dto.DtoWebRouter;
import com.quaralia.core.dto.Phase;
import com.quaralia.core.dto.RequestContext;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.dto.security.EpointSecurity;
import com.quaralia.core.dto.security.URLCopyDefense;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.log.LogUtil;
import com.quaralia.core.utils.reflect.ReflectUtil;
import com.quaralia.core.utils.security.crypto.AESUtils;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.core.utils.web.WebUtil;
import com.quaralia.frame.service.log.FrameLogUtil;
import com.quaralia.frame.service.log.entity.FrameLog;
import com.quaralia.frame.service.metadata.code.api.ICodeItemsService;
import com.quaralia.frame.service.metadata.code.entity.CodeItems;
import com.quaralia.frame.service.metadata.mis.tableinfo.api.ITableStructService;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableStruct;
import com.quaralia.frame.service.metadata.mis.util.CodeModalFactory;
import com.quaralia.frame.service.metadata.systemparameters.api.IConfigService;
import com.quaralia.frame.service.organ.role.api.IRoleServiceInternal;
import com.quaralia.frame.service.organ.secret.secretlevel.api.ISecretLevelService;
import com.quaralia.frame.service.organ.secret.secretlevel.entity.FrameSecretLevel;
import com.quaralia.frame.service.organ.user.api.IUserServiceInternal;
import com.quaralia.frame.service.organ.user.entity.FrameUser;
import com.quaralia.frame.service.organ.userrole.api.IUserRoleRelationService;
import com.quaralia.frame.service.organ.userrole.entity.FrameUserRoleRelation;
import com.quaralia.frame.service.ui.frameservcie.api.IServiceServiceInternal;
import com.quaralia.frame.service.ui.uiset.module.api.IModuleServiceInternal;
import com.quaralia.frame.service.ui.uiset.module.entity.FrameModule;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Subclasses implement pageLoad and inherit helpers that all read the current request through
 * getRequestContext(). The userSession instance is shared by the IP, MAC, role and logging
 * helpers.
 */
public abstract class BaseController extends DtoWebRouter
{

    /** 性能考虑，是否需要访问日志 */
    private Boolean needWriteVisitLog = null;

    /** 当前执行阶段 */
    private Phase phase = null;

    /** 当前类日志 */
    protected static final transient Logger log = LogUtil.getSLF4JLog(BaseController.class);

    /** 当前用户会话 */
    protected transient UserSession userSession = UserSession.getInstance();
    /** 模块服务 */
    @Autowired
    protected IModuleServiceInternal moduleService;


    /**
     * Service facade returned by getServiceService.
     */
    @Autowired
    protected IServiceServiceInternal serviceService;

    /** 配置服务 */
    @Autowired
    protected IConfigService configService;

    /** 操作日志类型 */
    public static final String LOG_OPERATOR_TYPE_ADD = "增加";
    public static final String LOG_OPERATOR_TYPE_DELETE = "删除";
    public static final String LOG_OPERATOR_TYPE_MODIFY = "修改";
    public static final String LOG_OPERATOR_TYPE_Select = "查询";
    public static final String LOG_OPERATOR_TYPE_EXPORT = "导出";
    public static final String LOG_OPERATOR_TYPE_IMPORT = "导入";

    @Deprecated
    public static final String PARAM_UNDEFINED = "undefined";

    /**
     * 需要事务控制
     *
     * @param cmd
     * @return
     */
    public boolean needTransaction(String cmd)
    {
        return true;
    }

    /**
     * 事务控制
     *
     * @param cmd
     */
    public void dealTransaction(String cmd)
    {
        // needTransaction returns true unless a subclass overrides it, so by default nothing
        // happens here. Only an override returning false makes this commit the frame data source
        // early for the given cmd.
        boolean need = needTransaction(cmd);
        if (!need) {
            EpointFrameDsManager.commit();
        }
    }

    /**
     * Returning null or blank lets the request go on, and a non-blank string is passed back to the
     * router. At ENCODE_AFTER that string is the encoded result instead of a refusal.
     */
    @Override
    public String doHandler(Phase phase)
    {
        this.phase = phase;
        String result = null;

        // The restore-view phase goes through authorize so that subclasses can replace only that
        // check. Every other phase calls authorizeAll directly.
        if (Phase.RESTOREVIEW_AFTER == phase) {
            result = authorize(requestContext.getCmd());
        }
        else {
            result = authorizeAll(requestContext.getCmd());
        }

        // Encoding happens only after authorization passed. A refusal message at ENCODE_AFTER is
        // returned as is and is never encoded.
        if (StringUtil.isBlank(result) && Phase.ENCODE_AFTER == phase) {
            // 防篡改
            result = requestContext.getResult().toJson();
            result = URLCopyDefense.encode(result);
        }

        return result;
    }

    /**
     * 验证
     *
     * @param cmd
     * @return
     */
    public String authorize(String cmd)
    {
        // Overridable hook for the RESTOREVIEW_AFTER phase. It defaults to the same checks as
        // every other phase.
        return authorizeAll(cmd);
    }

    /**
     * 用于控制点击页面元素时候的权限
     *
     * @param cmd
     * @return 为null表示给过，不为null有提示信息
     */
    public String authorizeAll(String cmd)
    {
        // Runs the registered authorizers in list order and stops at the first one that gives a
        // decision. "true" means allowed, so null is returned. Any other non-blank text is the
        // refusal message. A blank result falls through to the next authorizer.
        String result = null;
        List<IAuthorize> au = IAuthorize.listAuthorize();
        String pageUrl = getVisitUrl();
        for (IAuthorize item : au) {
            // 检查那个阶段需要校验
            if (!item.getPhases().contains(requestContext.getPhaseID())) {
                continue;
            }
            // The defense hook can take over a check by returning text that ends with the marker
            // "epoint_personalized_epoint". For example, "No accessepoint_personalized_epoint"
            // becomes "No access". Any other hook result, including non-blank text without the
            // marker, is discarded and the authorizer's own defense decides.
            result = defense(item, requestContext, pageUrl);
            if (!StringUtil.isBlank(result) && result.endsWith("epoint_personalized_epoint")) {
                result = result.substring(0, result.indexOf("epoint_personalized_epoint"));
            }
            else {
                result = item.defense(requestContext, userSession, this, pageUrl);
            }
            // A "true" answer from any authorizer ends the loop at once, so later authorizers
            // cannot refuse the request.
            if ("true".equalsIgnoreCase(result)) {
                result = null;
                break;
            }
            if (StringUtil.isNotBlank(result)) {
                break;
            }
        }
        // The page URL is kept as AES-encrypted view data. On a postback getVisitUrl decrypts it
        // from there instead of trusting a plain client value.
        if (StringUtil.isNotBlank(pageUrl)) {
            addViewData("pageUrl", AESUtils.ecbEncrypt(pageUrl));
        }
        return result;
    }

    /**
     * 针对个性化
     *
     * @param requestContext
     * @return
     */
    public String defense(IAuthorize handler, RequestContext requestContext, String pageUrl)
    {
        // Customisation hook for each authorizer. Returning null or text without the marker leaves
        // the decision to the authorizer.
        return null;
    }

    /**
     * pageLoad must run first: a redirect inside it sets needWriteVisitLog to false, and
     * writeVisitLog then writes no visit log for that load.
     */
    public void create()
    {
        pageLoad();
        writeVisitLog();
    }

    /**
     * 页面加载
     */
    @IgnoreCMDDefense
    public abstract void pageLoad();

    /**
     * 是否回发
     *
     * @return
     */
    public boolean isPostback()
    {
        return getRequestContext().isPostBack();
    }

    /**
     * 参数化多语言格式化函数
     *
     * @param chinese 中文
     * @param params 参数
     * @return 翻译名称
     */
    public String l(String chinese, String... params)
    {
        return EpointKeyNames9.lp(chinese, params);
    }

    /**
     * Sets needWriteVisitLog to false after redirecting, so a page that redirects during pageLoad
     * does not also write a visit log.
     */
    public void redirect(String url)
    {
        redirect(url, getRequestContext());
        needWriteVisitLog = false;
    }

    /**
     * 页面跳转
     */
    public static void redirect(String url, RequestContext context)
    {
        // Ajax requests are not redirected by HTTP. The target goes into the result status for the
        // client to follow. Normal requests get a real sendRedirect.
        try {
            url = WebUtil.getRequestCompleteUrl(context.getReq(), url);
            if (WebUtil.isAjax(context.getReq())) {
                // Status 307 in the result body tells the client script that the url field holds a
                // redirect target.
                context.getResult().getStatus().setCode(HttpServletResponse.SC_TEMPORARY_REDIRECT);
                // Turns HTML-escaped ampersands back into plain "&" before the URL is encoded for
                // the client. For example, "a?x=1&amp;y=2" becomes "a?x=1&y=2".
                url = url.replaceAll("&amp;", "&");
                url = EpointSecurity.encodeUrl(url);
                context.getResult().getStatus().setUrl(url);
            }
            else {
                // Marks the request complete so the router does not write its own response after
                // sendRedirect.
                context.setRequestComplete(true);
                // In cluster mode the current session is written to the session store through
                // SessionDaoManager before redirecting, so the next request can read the latest
                // state. The cast assumes the delegating session is an SSoDelegatingSession. No
                // session exists when getSession(false) returns null, and then nothing is written.
                if (ConfigUtil.isEnableCluster()) {
                    HttpSession session = Authenticator.getSession(false);
                    if (session != null) {
                        // 开启集群，redirect时写session
                        SessionDaoManager sessionDao = new SessionDaoManager();
                        sessionDao.update(((SSoDelegatingSession) SubjectUtils.getDelegatingSession(session))
                                .getSimpleSession());
                    }
                }
                context.getRes().sendRedirect(url);
            }
        }
        catch (IOException e) {
            // An IOException from sendRedirect is only printed. The caller gets no signal, and the
            // request stays marked complete.
            e.printStackTrace();
        }
    }

    /**
     *
     * 功能描述: 从Web office的保存按钮中获取文件
     *
     * @return: com.quaralia.basic.faces.fileupload.AttachStorage
     */
    public AttachStorage getWebOfficeFile()
    {
        // Builds an AttachStorage from a Web office save post. The file name, GUID, content type
        // and save type come from the fileName, para, filedot and savetype parameters, and each is
        // taken only when present. The file body is read from the DocContent item.
        HttpServletRequest request = getRequestContext().getReq();
        String filename = null;
        try {
            /**
             * 获取filename,使用URLDecoder解码
             */
            String[] paramater = request.getParameterValues("fileName");
            // Only the first fileName value is used, URL-decoded as UTF-8. For example,
            // "a%20b.doc" becomes "a b.doc".
            if (paramater != null && paramater.length > 0) {
                filename = request.getParameterValues("fileName")[0];
                filename = URLDecoder.decode(filename, "UTF-8");
            }
        }
        catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        // get parameter-para
        String guid = null;
        // The "para" parameter becomes the attachment GUID and stays null when absent.
        String[] paramater = request.getParameterValues("para");
        if (paramater != null && paramater.length > 0) {
            guid = paramater[0];
        }

        // get file
        FileItem item = (FileItem) ReflectUtil.invokeMethodWithObjHasParame(request, "getFileItem",
                new Object[] { "DocContent" });

        // new attachFileDetail and into
        AttachStorage attach = new AttachStorage();
        // The file item comes from calling getFileItem("DocContent") by reflection on the request,
        // so the request object must provide that method.
        attach.setAttachFileName(filename);
        try {
            // If reading the stream fails, the error is printed and the attachment is returned
            // without content.
            attach.setIn(item.getInputStream());
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        attach.setAttachGuid(guid);

        // get parameter-contentType
        String[] filedot = request.getParameterValues("filedot");
        if (filedot != null && filedot.length > 0) {
            attach.setContentType(filedot[0]);
        }

        // get parameter-towhere
        String[] saveType = request.getParameterValues("savetype");
        if (saveType != null && saveType.length > 0) {
            attach.setToType(saveType[0]);
        }

        return attach;
    }

    /**
     * 获取 Cookie
     */
    public Object getCookie(String name)
    {
        return WebUtil.getCookie(getRequestContext().getReq(), name);
    }

    /**
     * 添加 cookie
     *
     * @param name
     * @param value
     * @param age
     */
    public void addCookie(String name, String value, int age)
    {
        WebUtil.addCookie(getRequestContext().getRes(), name, value, age);
    }

    /**
     * 获取当前用户的IP地址
     *
     * @return
     */

    public String getClientIP()
    {
        return userSession.getIp();
    }

    /**
     * 获取mac地址
     */
    public String getMacaddress()
    {
        return userSession.getMac();
    }

    /**
     * 获取请求参数
     *
     * @return
     */
    public Map<String, Object> getRequestParameterMap()
    {
        return WebUtil.getRequestParameterMap(getRequestContext().getReq());
    }

    /**
     * 获取请求参数
     *
     * @return
     */
    public Map<String, String> getRequestParametersMap()
    {
        return WebUtil.getRequestParametersMap(getRequestContext().getReq());
    }

    /**
     * 获取参数
     *
     * @param paramName
     * @return
     */
    public String getParameter(String paramName)
    {
        // Always returns a non-null string, "" when nothing is found.
        String result = null;
        // "cmd" is always read straight from the request and never cached in view data.
        if ("cmd".equals(paramName)) {
            result = WebUtil.getParameter(getRequestContext().getReq(), paramName);
        }
        else {
            boolean postBack = isPostback();

            // On the first load a non-blank value is copied into view data. Postbacks that no
            // longer carry the parameter can then still read it. For example, ?id=5 on load lets a
            // later postback without id get "5".
            if (!postBack) {
                result = WebUtil.getParameter(getRequestContext().getReq(), paramName);
                if (StringUtil.isNotBlank(result)) {
                    addViewData(paramName, result);
                }
            }
            else {
                // On a postback a non-blank request value wins. Only a blank or missing one falls
                // back to the value saved in view data.
                Object paramValue = WebUtil.getParameter(getRequestContext().getReq(), paramName);
                if (StringUtil.isBlank(paramValue)) {
                    result = getViewData(paramName);
                }
                else {
                    result = paramValue.toString();
                }

            }
        }
        // Turns a missing value into "" so callers can compare without null checks.
        if (result == null) {
            result = "";
        }
        return result;
    }

    /**
     * 获取参数
     *
     * @param paramName
     * @return
     */
    public String getRequestParameter(String paramName)
    {
        // Follows the same first-load and postback caching rules as getParameter, but reads values
        // through WebUtil.getRequestParameterStr. Missing values also become "".
        String result = null;
        if ("cmd".equals(paramName)) {
            result = WebUtil.getRequestParameterStr(getRequestContext().getReq(), paramName);
        }
        else {
            boolean postBack = isPostback();

            if (!postBack) {
                result = WebUtil.getRequestParameterStr(getRequestContext().getReq(), paramName);
                if (StringUtil.isNotBlank(result)) {
                    addViewData(paramName, result);
                }
            }
            else {
                Object paramValue = WebUtil.getRequestParameterStr(getRequestContext().getReq(), paramName);
                if (StringUtil.isBlank(paramValue)) {
                    result = getViewData(paramName);
                }
                else {
                    result = paramValue.toString();
                }

            }
        }
        if (result == null) {
            result = "";
        }
        return result;
    }

    public String getRequestContextPath()
    {
        return WebUtil.getRequestContextPath(getRequestContext().getReq());
    }

    /**
     * 根据request获取URI
     *
     * @return
     */
    public String getRequestURI()
    {
        return WebUtil.getRequestURI(getRequestContext().getReq());
    }

    /**
     * 根据request获取URI with Parameter
     *
     * @return
     */
    public String getRequestURIWithParam()
    {
        return WebUtil.getRequestURIWithParam(getRequestContext().getReq());
    }

    /**
     * 根据request获取URL
     *
     * @return
     */
    public String getRequestURL()
    {
        return WebUtil.getRequestURL(getRequestContext().getReq());
    }

    /**
     * 根据reuqest获取URL with Parameter
     *
     * @return
     */
    public String getRequestURLWithParam()
    {
        return WebUtil.getRequestURLWithParam(getRequestContext().getReq());
    }

    /**
     * 前台获取存放的值
     *
     * @param key
     * @param obj
     */
    public void addViewData(String key, String obj)
    {
        getRequestContext().addCommonViewdata(key, obj);

    }

    /**
     * 前台传值，查询值
     *
     * @param key
     */
    public String getViewData(String key)
    {
        // View data values are cast to String, so a key holding another type would fail here. A
        // missing key returns "".
        String result = (String) getRequestContext().getCommonViewdata(key);
        if (result == null) {
            result = "";
        }
        return result;
    }

    /**
     * 前端传值建值对
     *
     * @param key
     * @param value
     */
    public void addCallbackParam(String key, Object value)
    {
        // Values added here go into the custom data of the request result. doHandler serialises
        // that data at ENCODE_AFTER.
        getRequestContext().getResult().customData().put(key, value);
    }

    /**
     * 对中文传入到前台进行URLEncode编码
     *
     * @param key
     * @param value
     */
    public void addCallbackParamEncode(String key, String value)
    {
        // Blank values are passed on unencoded. If encoding fails, the original value is sent.
        if (StringUtil.isNotBlank(value)) {
            try {
                value = URLEncoder.encode(value, "utf-8");
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        addCallbackParam(key, value);
    }

    /**
     * io流response下载
     *
     * @param content io流
     */
    public void sendRespose(InputStream content)
    {
        // Every sendRespose and sendResponseWithHeaders variant fills in defaults (no name, no
        // content type, no gzip, no headers, no status) and ends in the seven-argument version.
        sendRespose(content, null, null, false);
    }

    /**
     * text文本下载
     *
     * @param content 文本
     */
    public void sendRespose(String content)
    {
        sendRespose(content, null, null, false);
    }

    /**
     * byte[]内容以image/jpeg输出
     *
     * @param content 文件内容
     */
    public void sendRespose(byte[] content)
    {
        // Byte arrays are always sent as image/jpeg unless a caller uses an overload that takes a
        // content type.
        sendRespose(content, "image/jpeg");
    }

    /**
     * 文件下载
     *
     * @param content 内容
     * @param contentType 类型
     */
    public void sendRespose(Object content, String contentType)
    {
        sendRespose(content, null, contentType);
    }

    /**
     * 文件下载
     *
     * @param content 内容
     * @param name 下载文件名
     * @param contentType 类型
     */

    public void sendRespose(Object content, String name, String contentType)
    {
        sendRespose(content, name, contentType, false);
    }

    /**
     * 作为文件下载或者图片重定向
     */
    public void sendRespose(Object content, String name, String contentType, boolean compress)
    {
        sendRespose(getRequestContext().getReq(), content, name, contentType, compress);
    }

    /**
     * 作为文件下载或者图片重定向
     */
    public void sendRespose(HttpServletRequest request, Object content, String name, String contentType,
            boolean compress)
    {
        sendRespose(request, content, name, contentType, compress, null);
    }

    /**
     * 作为文件下载或者图片重定向
     */
    public void sendResponseWithHeaders(Object content, String name, Map<String, String> headers)
    {
        sendRespose(getRequestContext().getReq(), content, name, null, false, headers);
    }

    /**
     *
     * @param request
     * @param content
     * @param name
     * @param contentType
     * @param compress gzip
     * @param headers 额外的header
     */
    public void sendRespose(HttpServletRequest request, Object content, String name, String contentType,
            boolean compress, Map<String, String> headers)
    {
        sendRespose(request, content, name, contentType, compress, headers, null);
    }

    /**
     * @param request
     * @param content
     * @param name
     * @param contentType
     * @param compress gzip
     * @param headers 额外的header
     * @param statusCode 状态码
     */
    public void sendRespose(HttpServletRequest request, Object content, String name, String contentType,
            boolean compress, Map<String, String> headers, Integer statusCode)
    {
        // The data source is committed and closed before the body is written. Any database work
        // after this call runs outside that transaction. The request is marked complete so the
        // router adds no output.
        EpointFrameDsManager.commit();
        EpointFrameDsManager.close();
        getRequestContext().setRequestComplete(true);
        // The attach_specialchar setting is passed to WebUtil.respose together with the download
        // name.
        String specialChar = ConfigUtil.getFrameConfigPropertiesPrior("attach_specialchar");
        WebUtil.respose(request, requestContext.getRes(), content, name, contentType, compress, headers, specialChar,
                statusCode);
    }

    // <editor-fold desc="三员管理">

    /**
     * 判断当前配置中是否开启了三员管理
     *
     * @return
     */
    public boolean isThreeManageMode()
    {
        // 参数isSub为1时不按三员模式处理，否则按照全局的三员模式配置项走
        String isSub = getRequestParameter("isSub");
        // An isSub value of "1" turns three-role mode off for this request, whatever the global
        // setting is.
        if ("1".equals(isSub)) {
            return false;
        }
        // Three-role mode is on only when ThreeManagerStatus is exactly "1".
        String threeManagerStatus = configService.getFrameConfigValue("ThreeManagerStatus");
        return "1".equals(threeManagerStatus);
    }

    /**
     * 获取三员管理用户列表（用于表单回显）
     *
     * @return
     */
    public Map<String, Map<String, String>> getThreeManageUsers()
    {
        // Returns a map keyed by systemAdmin, securityAdmin, securityAuditor and superAdmin. Each
        // value has "ids" and "names" holding the joined GUIDs and display names of users in the
        // matching role.
        Map<String, Map<String, String>> dataMap = new HashMap<>();

        Map<String, String> roleMap = new HashMap<>();
        roleMap.put("配置管理员", "systemAdmin");
        roleMap.put("安全管理员", "securityAdmin");
        roleMap.put("安全审计员", "securityAuditor");
        roleMap.put("三员管理员", "superAdmin");
        for (Map.Entry<String, String> entry : roleMap.entrySet()) {
            String roleName = entry.getKey();
            IRoleServiceInternal roleService = (IRoleServiceInternal) ContainerFactory.getContainInfo()
                    .getComponent(IRoleServiceInternal.class);
            // Each role is looked up by its display name with a fixed second argument of 3.
            String roleGuid = roleService.getRoleGuidByRoleName(roleName, 3);
            Map<String, String> userMap = new HashMap<>();
            // If the role is not found, the inner map stays empty, so the key exists with no ids
            // or names.
            if (StringUtil.isNotBlank(roleGuid)) {
                IUserRoleRelationService userRoleRelationService = (IUserRoleRelationService) ContainerFactory
                        .getContainInfo().getComponent(IUserRoleRelationService.class);
                List<FrameUserRoleRelation> relist = userRoleRelationService.getRelationListByField("roleGuid", roleGuid,
                        null, null);
                List<String> idList = new ArrayList<>();
                List<String> nameList = new ArrayList<>();
                IUserServiceInternal userService = (IUserServiceInternal) ContainerFactory.getContainInfo()
                        .getComponent(IUserServiceInternal.class);
                // Relations whose user no longer resolves are skipped. ids and names then stay the
                // same length and in the same order.
                for (FrameUserRoleRelation userRole : relist) {
                    FrameUser user = userService.getUserByUserField("userGuid", userRole.getUserGuid());
                    if (user != null) {
                        idList.add(user.getUserGuid());
                        nameList.add(user.getDisplayName());
                    }
                }
                // The joins use StringUtil.join's default separator, so the ids and names values
                // line up position by position.
                userMap.put("ids", StringUtil.join(idList));
                userMap.put("names", StringUtil.join(nameList));
            }
            dataMap.put(entry.getValue(), userMap);
        }
        return dataMap;

    }

    /**
     * Tells whether the current user's actions should go to the three-role operation log. This
     * needs ThreeManagerStatus "1" and a role of the user matching a three-role role other than
     * SuperAdmin. Unlike isThreeManageMode, isSub is not checked here.
     */
    public boolean isThreeManageLog()
    {
        String threeManagerStatus = configService.getFrameConfigValue("ThreeManagerStatus");
        boolean isThreeManageMode = "1".equals(threeManagerStatus);
        if (isThreeManageMode) {
            String userRoles = userSession.getUserRoles();
            Map<String, String> threeManageRoles = ThreeManageConst.threeManageRoleMap;
            for (Map.Entry<String, String> entry : threeManageRoles.entrySet()) {
                String key = entry.getKey();
                // The SuperAdmin entry is skipped, so holding only that role gives false.
                if (!"SuperAdmin".equals(key)) {
                    IRoleServiceInternal roleService = (IRoleServiceInternal) ContainerFactory.getContainInfo()
                            .getComponent(IRoleServiceInternal.class);
                    // The role name is the value in ThreeManageConst.threeManageRoleMap, and the
                    // key only decides which entries to skip.
                    String roleGuid = roleService.getRoleGuidByRoleName(threeManageRoles.get(key), 3);
                    // The user's roles are one string, and contains is a substring test against
                    // the role GUID. Any match returns true at once.
                    if (roleGuid != null && userRoles.contains(roleGuid)) {
                        return true;
                    }
                }
            }
            return false;
        }
        else {
            return false;
        }

    }

    /**
     * 是否三员管理模式下隐藏组织管理员
     *
     * @return
     */
    public boolean isThreeManageHideOuAdmin()
    {
        return "1".equals(configService.getFrameConfigValue("ThreeManagerHideOuAdmin"));
    }

    /**
     * 是否启用管理员删除权限
     * 
     * @param isSub
     * @return
     */
    public boolean isEnableAdminDelRight(String isSub)
    {
        // When the usermanage_admindelright_enable setting is not "true", deletion is always
        // allowed.
        boolean result = true;
        String enableAdminDelRight = ConfigUtil.getFrameConfigPropertiesPrior("usermanage_admindelright_enable");
        // With the setting on, three-role mode allows deletion only to holders of the
        // configuration administrator role. Otherwise isSub "1" needs an organisation admin, and
        // any other value needs a system admin.
        if ("true".equalsIgnoreCase(enableAdminDelRight)) {
            // 启用【管理员删除权限】
            if (isThreeManageMode()) {
                // 三员管理模式
                IRoleServiceInternal roleService = (IRoleServiceInternal) ContainerFactory.getContainInfo()
                        .getComponent(IRoleServiceInternal.class);
                // isThreeManageMode reads isSub from the request itself, not from the isSub
                // argument. The argument only matters outside three-role mode.
                String systemAdminRoleGuid = roleService.getRoleGuidByRoleName("配置管理员", 3);
                // 三员管理模式下只有拥有配置管理员角色的用户才能删除用户
                result = userSession.getUserRoleList().contains(systemAdminRoleGuid);
            }
            else {
                // 非三员管理模式
                if ("1".equals(isSub)) {
                    // 组织管理员
                    result = userSession.isOuAdmin();
                }
                else {
                    // 系统管理员
                    result = userSession.isAdmin();
                }
            }
        }
        return result;
    }

    // </editor-fold>

    // <editor-fold desc="操作日志记录">

    /**
     * 记录操作日志
     *
     * @param OPERATOR_TYPE 业务模块里的操作类型（即增加、修改、删除等操作）
     * @param SUBSYSTEM_TYPE 业务小类，（一级菜单名，二级菜单名称）
     * @param content 操作内容
     */
    public void insertOperateLog(String OPERATOR_TYPE, String SUBSYSTEM_TYPE, Object content)
    {
        // FrameLogUtil.Operation.parse splits the content into two parts: index 0 is the log text
        // and index 1 is the table name.
        String[] cont = FrameLogUtil.Operation.parse(OPERATOR_TYPE, content);
        insertOperateLog(OPERATOR_TYPE, SUBSYSTEM_TYPE, cont[0], cont[1]);
    }

    /**
     * 记录操作日志
     *
     * @param OPERATOR_TYPE 业务模块里的操作类型（即增加、修改、删除等操作）
     * @param SUBSYSTEM_TYPE 业务小类，（一级菜单名，二级菜单名称）
     * @param content 操作内容
     * @param OperateTable 操作的数据表
     */
    public void insertOperateLog(String OPERATOR_TYPE, String SUBSYSTEM_TYPE, String content, String OperateTable)
    {
        insertOperateLog(OPERATOR_TYPE, SUBSYSTEM_TYPE, content, OperateTable, "", "", "");
    }

    /**
     * 记录操作日志
     *
     * @param OPERATOR_TYPE 操作类型：增加、修改、删除
     * @param SUBSYSTEM_TYPE 操作所在模块。
     * @param content 操作内容
     * @param OperateTable 操作数据表
     * @param operatecontentbefore 操作的内容段--前
     * @param modulename 操作的模块名
     * @param moduleurl 模块的url
     */
    public void insertOperateLog(String OPERATOR_TYPE, String SUBSYSTEM_TYPE, String content, String OperateTable,
            String operatecontentbefore, String modulename, String moduleurl)
    {
        // Ordinary operation logs always go to the normal operation log, even for three-role
        // users.
        insertLog(OPERATOR_TYPE, SUBSYSTEM_TYPE, content, OperateTable, operatecontentbefore, modulename, moduleurl,
                false);
    }

    /**
     * 记录操作日志
     *
     * @param OPERATOR_TYPE 业务模块里的操作类型（即增加、修改、删除等操作）
     * @param SUBSYSTEM_TYPE 业务小类，（一级菜单名，二级菜单名称）
     * @param content 操作内容
     */
    public void insertSystemLog(String OPERATOR_TYPE, String SUBSYSTEM_TYPE, Object content)
    {
        // Parses the content the same way as insertOperateLog, but the result is routed as a
        // system log.
        String[] cont = FrameLogUtil.Operation.parse(OPERATOR_TYPE, content);
        insertSystemLog(OPERATOR_TYPE, SUBSYSTEM_TYPE, cont[0], cont[1]);
    }

    /**
     * 插入系统操作日志
     *
     * @param OPERATOR_TYPE 业务模块里的操作类型（即增加、修改、删除等操作）
     * @param SUBSYSTEM_TYPE 业务小类，（一级菜单名，二级菜单名称）
     * @param content 操作内容
     * @param OperateTable 操作数据表
     */
    public void insertSystemLog(String OPERATOR_TYPE, String SUBSYSTEM_TYPE, String content, String OperateTable)
    {
        insertSystemLog(OPERATOR_TYPE, SUBSYSTEM_TYPE, content, OperateTable, "", "", "");
    }

    /**
     * 插入系统操作日志
     *
     * @param OPERATOR_TYPE 操作类型：增加、修改、删除
     * @param SUBSYSTEM_TYPE 操作所在模块。
     * @param content 操作内容
     * @param OperateTable 操作数据表
     * @param operatecontentbefore 操作的内容段--前
     * @param modulename 操作的模块名
     * @param moduleurl 模块的url
     */
    public void insertSystemLog(String OPERATOR_TYPE, String SUBSYSTEM_TYPE, String content, String OperateTable,
            String operatecontentbefore, String modulename, String moduleurl)
    {
        // System logs are passed with isSystemLog true, so insertLog sends them to the three-role
        // log when isThreeManageLog holds.
        insertLog(OPERATOR_TYPE, SUBSYSTEM_TYPE, content, OperateTable, operatecontentbefore, modulename, moduleurl,
                true);
    }

    public void insertThreeManageOperateLog(String OPERATOR_TYPE, String SUBSYSTEM_TYPE, String content)
    {
        insertThreeManageOperateLog(OPERATOR_TYPE, SUBSYSTEM_TYPE, content, "");
    }

    public void insertThreeManageOperateLog(String OPERATOR_TYPE, String SUBSYSTEM_TYPE, String content,
            String OperateTable)
    {
        insertThreeManageOperateLog(OPERATOR_TYPE, SUBSYSTEM_TYPE, content, OperateTable, "", "", "");
    }

    public void insertThreeManageOperateLog(String OPERATOR_TYPE, String SUBSYSTEM_TYPE, String content,
            String OperateTable, String operatecontentbefore, String modulename, String moduleurl)
    {
        // Writes straight to the three-role log with the IP and MAC taken from the session. The
        // content argument is passed twice and an empty string is passed after the operator type,
        // matching the normal operation log call in insertLog.
        FrameLogUtil.ThreeManageOperation.info(getClientIP(), userSession.getLoginID(), userSession.getUserGuid(),
                userSession.getDisplayName(), OPERATOR_TYPE, "", SUBSYSTEM_TYPE, content, operatecontentbefore,
                OperateTable, userSession.getBaseOUGuid(), userSession.getOuGuid(), getMacaddress(), content,
                new Date(), modulename, moduleurl);
    }

    // </editor-fold>

    /**
     *
     * 禁用访问日志
     *
     * @param needWriteVisitLog
     */
    public void setNeedWriteVisitLog(boolean needWriteVisitLog)
    {
        // Setting a value here stops writeVisitLog from reading the log_visitlog setting. false
        // disables the visit log for this request, and true forces it on.
        this.needWriteVisitLog = needWriteVisitLog;
    }

    /**
     * 数据访问
     *
     * @param tablename
     * @param content
     */
    public void writeDataVisitLog(String tablename, String content)
    {
        FrameLog frameLog = new FrameLog();
        frameLog.setTableName(tablename);
        frameLog.setContent(content);
        writeDataVisitLog(frameLog);
    }

    /**
     * 数据访问
     *
     * @param log
     */
    public void writeDataVisitLog(FrameLog log)
    {

        // Module fields stay "" when the visited URL matches no module or the module has no GUID.
        // The log is still written in that case.
        FrameModule module = getVisitModule();
        String moduleName = "";
        String moduleGuid = "";
        String moduleCode = "";
        String moduleUrl = "";
        if (module != null && StringUtil.isNotBlank(module.getModuleGuid())) {
            moduleName = moduleService.getFullUrl(module);
            moduleGuid = module.getModuleGuid();
            moduleCode = module.getModuleCode();
            moduleUrl = module.getModuleUrl();
        }

        log.setFromip(getClientIP());
        log.setBaseouguid(userSession.getBaseOUGuid());
        log.setModuleguid(moduleGuid);
        log.setModulecode(moduleCode);
        log.setModulename(moduleName);
        log.setModuleurl(moduleUrl);
        log.setLoginid(userSession.getLoginID());
        log.setUserguid(userSession.getUserGuid());
        log.setUserdisplayname(userSession.getDisplayName());
        log.setOuguid(userSession.getOuGuid());
        log.setMacaddress(getMacaddress());
        log.setOperatedate(new Date());

        // The parameter named log hides the static logger inside this method. All the filled
        // fields go out through DataVisit.info.
        FrameLogUtil.DataVisit.info(log);
    }

    /**
     * 获取访问URL
     *
     * @return
     */
    public String getVisitUrl()
    {
        // Works out the page URL at most once per request and caches it in the request context. A
        // blank cached value makes the next call compute it again. The result is never null.
        String url = null;

        if (StringUtil.isBlank(getRequestContext().getPageUrl())) {
            String pageUrlName = "pageUrl";
            // On the first load the URL comes from the pageUrl entry of the cmd parameters JSON.
            // It is mapped through WebUtil.getRequestURIByPageUrl and then decoded with
            // EpointSecurity.
            if (!isPostback()) {
                String cmdparams = CoreUtil.getCmdParams(getRequestContext());
                Object pageUrlObj = JsonUtil.jsonToMap(cmdparams).get(pageUrlName);
                if (StringUtil.isNotBlank(pageUrlObj)) {
                    url = pageUrlObj.toString();
                    url = WebUtil.getRequestURIByPageUrl(request, url);
                    url = EpointSecurity.decodeUrl(url);
                }
            }
            else {
                // On a postback the URL comes from the encrypted view data that authorizeAll
                // stored, and it is decrypted with AES ECB.
                url = getViewData(pageUrlName);
                if (StringUtil.isNotBlank(url)) {
                    url = AESUtils.ecbDecrypt(url);
                }
            }
            if (StringUtil.isBlank(url)) {
                // If nothing was found, the plain request URI is used. URIs containing "rest/" or
                // ".action" are left blank, so service calls match no module and get no
                // module-based logs.
                String requesturl = WebUtil.getRequestURI(request);
                // 屏蔽rest
                if (StringUtil.isNotBlank(requesturl) && !requesturl.contains("rest/")
                        && !requesturl.contains(".action")) {
                    url = requesturl;
                }
            }
            // The result is cached even when null. getVisitModule and the logging helpers call
            // this repeatedly, and the cache avoids parsing again.
            getRequestContext().setPageUrl(url);
        }
        else {
            url = getRequestContext().getPageUrl();
        }
        if (url == null) {
            url = "";
        }
        return url;
    }

    /**
     * 获取访问的模块
     *
     * @return
     */
    public FrameModule getVisitModule()
    {
        // A blank URL gives null without asking the module service. Callers must handle null.
        String url = getVisitUrl();
        FrameModule module = null;
        if (StringUtil.isNotBlank(url)) {
            module = moduleService.getFrameModuleByModelUrl(url);
        }
        return module;
    }

    /**
     * 返回模块服务；
     *
     * @return
     */
    public IModuleServiceInternal getModuleService()
    {
        return moduleService;
    }

    /**
     * 获取配置服务
     *
     * @return
     */
    public IConfigService getConfigService()
    {
        return configService;
    }

    /**
     * 返回服务服务
     *
     * @return
     */
    public IServiceServiceInternal getServiceService()
    {
        return serviceService;
    }

    @IgnoreCMDDefense
    public List<SelectItem> getSecretLevel()
    {
        // Builds the secrecy-level options. A user with a level gets the levels from
        // getLessThanSecretLevel for that value, and a user without one gets every level.
        List<SelectItem> list = new ArrayList<SelectItem>();
        List<FrameSecretLevel> listSecretLevel = null;
        Integer userSecret = userSession.getUserSecret();
        ISecretLevelService levelService = (ISecretLevelService) ContainerFactory.getContainInfo()
                .getComponent(ISecretLevelService.class);
        // A null user level means no limit, and the whole level list is offered.
        if (userSecret != null) {
            listSecretLevel = levelService.getLessThanSecretLevel(userSecret);
        }
        else {
            listSecretLevel = levelService.listSecretLevel();
        }
        ArrayList<Integer> arrayList = new ArrayList<>();
        if (listSecretLevel != null && !listSecretLevel.isEmpty()) {
            for (FrameSecretLevel item : listSecretLevel) {
                arrayList.add(item.getSecretLevel());
                list.add(new SelectItem(item.getSecretLevel(), item.getLevelName()));
            }
            // A "not set" option with value 0 is added when the list has no level 0. This happens
            // only when the service returned at least one level, so an empty service result gives
            // an empty list.
            if (!arrayList.contains(0)) {
                list.add(new SelectItem(Integer.valueOf(0), "未设置密级"));
            }
            return list;
        }
        else {
            return list;
        }
    }

    @IgnoreCMDDefense
    public List<SelectItem> getComboxModel(String codeName)
    {
        return getComboxModel(codeName, false);
    }

    /**
     * 获取代码项
     *
     * @param codeName
     * @param isNeedEmptyValue 是否需要空值
     */
    @IgnoreCMDDefense
    public List<SelectItem> getComboxModel(String codeName, boolean isNeedEmptyValue)
    {
        // The factory result is cast to a list of string maps without a check. It asks for the
        // dropdown-list code model for codeName, with an empty entry first when isNeedEmptyValue
        // is true.
        List<Map<String, String>> model = (List<Map<String, String>>) CodeModalFactory.factory("下拉列表", codeName, null,
                isNeedEmptyValue);
        return DataUtil.convertMap2ComboBox(model);
    }

    /**
     * 业务表选择变更动作--显示
     */
    @IgnoreCMDDefense
    public Map<String, Object> dataTableValueChange(String tableId)
    {
        // The type "empty" means the result holds only "fieldslist" and no "type" key.
        return dataTableValueChangeByType(tableId, "empty");
    }

    /**
     * 业务表选择变更动作--没有显示
     */
    @IgnoreCMDDefense
    public Map<String, Object> dataTableValueChangeByType(String tableId, String type)
    {
        return dataTableValueChangeByTypeWithFilter(tableId, type, null);
    }

    /**
     * 业务表选择变更动作--没有显示，带排除fieldId
     *
     */
    @IgnoreCMDDefense
    public Map<String, Object> dataTableValueChangeByTypeWithFilter(String tableId, String type,
            Set<String> filterField)
    {
        // A blank tableId returns a map with an empty fieldslist.
        HashMap<String, Object> map = new HashMap<>();
        List<Map<String, String>> fieldslist = new ArrayList<>();
        if (StringUtil.isNotBlank(tableId)) {
            ITableStructService tableStructService = (ITableStructService) ContainerFactory.getContainInfo()
                    .getComponent(ITableStructService.class);
            List<TableStruct> structList = tableStructService.listTableStruct(tableId);
            for (TableStruct struct : structList) {
                // A field is listed when the filter is null or empty, or when the filter does not
                // contain its field ID as a string. For example, a filter of {"12"} drops only
                // field 12. Each item shows as "chinese name(field name)".
                if (filterField == null || filterField.isEmpty()
                        || (filterField.isEmpty() || !filterField.contains(String.valueOf(struct.getFieldid())))) {
                    Map<String, String> mapitem = new HashMap<>();
                    mapitem.put("id", struct.getFieldid().toString());
                    mapitem.put("text", struct.getFieldchinesename() + "(" + struct.getFieldname() + ")");
                    fieldslist.add(mapitem);
                }
            }

        }
        map.put("fieldslist", fieldslist);
        // Any type other than "empty", compared without case, is echoed back. For example, "grid"
        // adds type "grid" to the map.
        if (!"empty".equalsIgnoreCase(type)) {
            map.put("type", type);
        }
        return map;
    }

    /**
     * 刷新用户信息
     *
     * @param userGuid
     * @param isAdmin
     * @param baseOUGuid
     * @param ouGuid
     * @param isOuAdmin
     */
    @Deprecated
    public void refreshHttpSession(String userGuid, boolean isAdmin, String baseOUGuid, String ouGuid,
            boolean isOuAdmin)
    {
    }

    @IgnoreCMDDefense
    public Map<String, Object> fieldValueChange(String fieldId)
    {
        // Returns codeItemsList holding id and text pairs from the code list bound to the field.
        // The list is empty when the field is not found or has no data source code name.
        HashMap<String, Object> map = new HashMap<>();
        List<Map<String, String>> itemslist = new ArrayList<>();
        ITableStructService tableStructService = (ITableStructService) ContainerFactory.getContainInfo()
                .getComponent(ITableStructService.class);
        TableStruct struct = tableStructService.getDetail(fieldId);
        if (struct != null && StringUtil.isNotBlank(struct.getDatasourceCodename())) {
            ICodeItemsService codeItemsService = (ICodeItemsService) ContainerFactory.getContainInfo()
                    .getComponent(ICodeItemsService.class);
            List<CodeItems> data = codeItemsService.listCodeItemsByCodeName(struct.getDatasourceCodename());
            for (CodeItems item : data) {
                Map<String, String> mapitem = new HashMap<String, String>();
                mapitem.put("id", item.getItemValue());
                mapitem.put("text", item.getItemText());
                itemslist.add(mapitem);
            }

        }
        map.put("codeItemsList", itemslist);
        return map;
    }

    /**
     * 服务器自动记录访问日志
     */
    private void writeVisitLog()
    {
        // Only first loads are logged, never postbacks. The config value is read at most once, and
        // only while no decision has been made.
        if (!isPostback()) {
            if (needWriteVisitLog == null) {
                String need = ConfigUtil.getFrameConfigPropertiesPrior("log_visitlog");
                if (StringUtil.isNotBlank(need) && "1".equals(need)) {
                    needWriteVisitLog = true;
                }
                else {
                    needWriteVisitLog = false;
                }
            }
            if (needWriteVisitLog) {
                FrameModule module = getVisitModule();
                // A visit log is written only when the page URL matches a module with a non-blank
                // GUID. Unmatched pages are skipped silently.
                if (module != null && StringUtil.isNotBlank(module.getModuleGuid())) {
                    FrameLogUtil.Visit.info(getClientIP(), userSession.getLoginID(), userSession.getUserGuid(),
                            userSession.getDisplayName(), userSession.getOuGuid(), module.getModuleGuid(),
                            module.getModuleCode(), moduleService.getFullUrl(module), module.getModuleUrl(),
                            getMacaddress(), "", new Date());
                }
            }
        }
    }

    /**
     * Shared writer behind insertOperateLog and insertSystemLog. The isSystemLog flag is the only
     * difference between those two paths.
     */
    private void insertLog(String OPERATOR_TYPE, String SUBSYSTEM_TYPE, String content, String OperateTable,
            String operatecontentbefore, String modulename, String moduleurl, boolean isSystemLog)
    {
        // The current module's full name and URL fill in the module fields only when the caller
        // gave both blank. If either was given, the caller's values are kept as they are.
        if (StringUtil.isBlank(modulename) && StringUtil.isBlank(moduleurl)) {
            FrameModule module = getVisitModule();
            if (module != null) {
                modulename = moduleService.getFullUrl(module);
                moduleurl = module.getModuleUrl();
            }
        }
        if (isSystemLog) {
            // System logs of users holding a three-role role go to the three-role log instead of
            // the normal operation log.
            if (isThreeManageLog()) {
                insertThreeManageOperateLog(OPERATOR_TYPE, SUBSYSTEM_TYPE, content, OperateTable, operatecontentbefore,
                        modulename, moduleurl);
            }
            else {
                FrameLogUtil.Operation.info(getClientIP(), userSession.getLoginID(), userSession.getUserGuid(),
                        userSession.getDisplayName(), OPERATOR_TYPE, "", SUBSYSTEM_TYPE, content, operatecontentbefore,
                        OperateTable, userSession.getBaseOUGuid(), userSession.getOuGuid(), getMacaddress(), content,
                        new Date(), modulename, moduleurl);
            }
        }
        else {
            // The non-system path ignores three-role mode and uses the same argument layout as the
            // three-role log call.
            FrameLogUtil.Operation.info(getClientIP(), userSession.getLoginID(), userSession.getUserGuid(),
                    userSession.getDisplayName(), OPERATOR_TYPE, "", SUBSYSTEM_TYPE, content, operatecontentbefore,
                    OperateTable, userSession.getBaseOUGuid(), userSession.getOuGuid(), getMacaddress(), content,
                    new Date(), modulename, moduleurl);
        }
    }

}
