/*
 * Builds and caches the logged-in user's session state: login identity, department, roles, admin
 * flags, language, client address and security level. getInstance finds the current object, either
 * in the session object map keyed from the request's token info or in the thread context. When
 * none is cached, init loads the user by login id and refreshSessionFromUserGuid fills the fields
 * from the user, department and role services, then storeSession saves it. The
 * conversationalCohesion flag, copied from the token info, decides the lifecycle. When true,
 * department and role data are loaded once at refresh and mirrored into the HttpSession. When
 * false, they are skipped at refresh and many getters query the services again on each call.
 */
package com.quaralia.basic.authentication;

import com.quaralia.authenticator.identity.Authenticator;
import com.quaralia.authenticator.module.OAuthCheckTokenInfo;
import com.quaralia.authenticator.utils.CheckTokenUtil;
import com.quaralia.core.dao.EpointSMConfigUtil;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.log.LogUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.core.utils.thread.ThreadContextUtil;
import com.quaralia.core.utils.web.ISession;
import com.quaralia.core.utils.web.WebUtil;
import com.quaralia.frame.service.metadata.systemparameters.api.IConfigService;
import com.quaralia.frame.service.metadata.systemparameters.api.IUserConfigService;
import com.quaralia.frame.service.metadata.systemparameters.entity.FrameUserConfig;
import com.quaralia.frame.service.organ.job.api.IJobService;
import com.quaralia.frame.service.organ.job.entity.FrameJob;
import com.quaralia.frame.service.organ.ou.api.IOuService;
import com.quaralia.frame.service.organ.ou.entity.FrameOu;
import com.quaralia.frame.service.organ.role.api.IRoleService;
import com.quaralia.frame.service.organ.secret.secretlevel.api.ISecretLevelService;
import com.quaralia.frame.service.organ.secret.secretlevel.entity.FrameSecretLevel;
import com.quaralia.frame.service.organ.user.api.IUserService;
import com.quaralia.frame.service.organ.user.api.IUserServiceInternal;
import com.quaralia.frame.service.organ.user.entity.FrameAccountRelation;
import com.quaralia.frame.service.organ.user.entity.FrameUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;

/**
 *
 * 已登录用户会话信息对象
 *
 */
public class UserSession implements ISession
{
    /**
     * Keeps the serialized form identifier fixed for instances written out together with the
     * session.
     */
    private static final long serialVersionUID = 2532639239273840094L;

    /**
     * 签名
     */
    private String signature;
    /**
     * ip地址
     */
    private String ip;
    /**
     * Client MAC address, filled lazily by getMac from the "clientmac" session attribute or
     * written through setMac, which also stores it in that attribute.
     */
    private String mac;

    /**
     * 修改密码标志
     */
    private boolean isPwdModify = true;

    // 网页桌面的应用与元素是否已为本会话同步
    private boolean initImac;

    /**
     * Lazily built copy of all the user's config name/value pairs; null means not yet loaded, so
     * getFrameUserConfigMsg queries once and reuses the map afterwards.
     */
    private Map<String, String> frameUserConfigMsg = null;

    /**
     * Static, so it is never part of the serialized session object; used to report a base
     * department guid whose department lookup returned null.
     */
    protected static final transient Logger log = LogUtil.getSLF4JLog(UserSession.class);
    /**
     * 登录用户登录帐号
     */
    protected String loginID;
    /**
     * 登录用户guid
     */
    protected String userGuid;
    /**
     * 登录用户所在人员名称
     */
    protected String displayName;
    /**
     * 登录用户所在部门Guid
     */
    protected String ouGuid;
    /**
     * 登录用户所在部门名称
     */
    protected String ouName;

    /**
     * 登录用户所在部门简称
     */
    protected String ouShortName;

    /**
     * 登录用户所在部门Guid
     */
    protected String subWebFlowOuGuid = null;
    /**
     * 登录用户所在部门名称
     */
    protected String subWebFlowOuName = null;

    /**
     * 登录用户所在部门简称
     */
    protected String subWebFlowOuShorName = null;

    /**
     * 此次会话登录用户对应的基准部门Guid
     */
    protected String baseOUGuid;
    /**
     * 此次会话登录用户对应的基准部门名称
     */
    protected String baseOUName;

    /**
     * 此次会话登录用户对应的部门code
     */
    protected String ouCode;

    /**
     * 此次会话登录用户是否系统管理员
     */
    protected boolean isAdmin;

    /**
     * 此次会话登录用户是否系统最高管理员
     */
    protected boolean isSuperAdmin;

    /**
     * 此次会话登录用户的密级
     */
    protected Integer userSecret = -1;
    /**
     * 职位
     */
    protected String title;
    /**
     * 直属领导
     */
    protected String leaderGuid;
    /**
     * 办公电话
     */
    protected String telephoneOffice;
    /**
     * 手机
     */
    protected String mobile;
    /**
     * email
     */
    protected String email;
    /**
     * 住宅电话
     */
    protected String telephoneHome;
    /**
     * 传真
     */
    protected String fax;
    /**
     * 性别
     */
    protected String sex;
    /**
     * 顺序号
     */
    protected Integer userOrderNumber;

    /**
     * 角色列表，使用分号分隔多个角色Guid
     */
    private String userRoles = null;

    /**
     * Organisation-admin flag loaded at refresh; isOuAdmin() returns it directly only when
     * conversationalCohesion is true, otherwise it asks the role service each time.
     */
    protected boolean isOuAdmin;

    // 登录用户本部门及其下属部门Guid使用分号分隔
    protected String dependenceOuGuid = null;

    // 登录用户担任的岗位Guid使用分号分隔
    protected String jobLst = null;

    // 存放登录用户对应的loginoption中的loginurl
    protected String loginUrl;

    //token
    protected String token = null;

    /**
     * Preferred language such as "zh_CN", resolved by initLocal from the user's prelang, then the
     * "local" config value, then the built-in "zh_CN".
     */
    protected String local;

    /**
     * Start as empty strings and nothing in this class assigns them, so their getters return empty
     * unless a subclass sets them.
     */
    protected String tenantSysName = "";
    protected String tenantGuid = "";

    /**
     * Overwritten by their getters from the session object map while a user is present and tenant
     * mode is on; otherwise the last value set, empty by default.
     */
    protected String lesseeSysName = "";
    protected String lesseeGuid = "";

    // 用户信息是否会话保持
    protected boolean conversationalCohesion = true;

    /**
     * Joined with "_session" to form the key under which storeSession puts this object in the
     * session object map and getInstance looks it up, both there and in the thread context.
     */
    public static final String SESSIONOBJ_PREFIX = "sessionobj_prefix";

    /**
     * Starts from a fresh instance with every field unloaded and replaces it with a cached or
     * newly loaded one where possible. With a real request, token info supplies the cohesion flag
     * and the login id. A blank login id, or a cohesive session whose caller is not authenticated,
     * returns the fresh instance unchanged.
     */
    public static UserSession getInstance() {
        UserSession session = new UserSession();
        String sessionKey = SESSIONOBJ_PREFIX + "_session";
        HttpServletRequest req = ContainerFactory.getContainInfo().getCurrentRequest();
        // A request whose class is simply named MockHttpServletRequest takes the thread-context
        // branch below, exactly like having no current request.
        if (req != null && !"MockHttpServletRequest".equalsIgnoreCase(req.getClass().getSimpleName())) {
            OAuthCheckTokenInfo info = CheckTokenUtil.getCheckTokenInfo(req);
            // 会话是否保持
            session.conversationalCohesion = info.isConversationalCohesion();
            // A blank login id means the token names no user, and the fresh, empty instance is
            // returned.
            String loginId = info.getLoginid();
            if (StringUtil.isNotBlank(loginId)) {
                // The map is fetched with the same cohesion flag that storeSession later passes,
                // so the lookup and the store use the same call.
                HashMap<String, Object> sessionObj = ContainerFactory.getContainInfo()
                        .getSessionObj(session.conversationalCohesion);
                // A cached instance replaces the fresh one wholesale, including the cohesion flag
                // it was stored with; the flag just read from the token is discarded.
                if (sessionObj.containsKey(sessionKey)) {
                    session = (UserSession) sessionObj.get(sessionKey);
                }
                else if (session.conversationalCohesion) {
                    // In cohesive mode a missing entry is filled only after Authenticator confirms
                    // the caller. Otherwise the empty instance is returned and nothing is stored.
                    if (Authenticator.isAuthenticated()) {
                        session.init(loginId);
                    }
                }
                else {
                    // Without cohesion the object is loaded from the login id whenever the map has
                    // no entry, with no authentication check at this point.
                    session.init(loginId);
                }
            }
        }
        else {
            // Without a usable request, only an object already placed in the thread context under
            // the same key can be returned; otherwise the empty instance is.
            if (ThreadContextUtil.getObj(sessionKey) != null) {
                session = (UserSession) ThreadContextUtil.getObj(sessionKey);
            }
        }
        return session;
    }

    /**
     * 初始化自定义实现的Session对象<br/>
     * 1.使用分号分隔多个自定义Session类<br/>
     * 2.获取用户Session前必须调用此方法
     *
     */
    public static void initUserCustomSession() {
        // Reads the "userCustomSession" frame config, splits it on ";" and calls refreshSession on
        // each named UserSessionInterface9 component in list order; for "a;b", a is refreshed
        // before b. storeSession calls this after every save, so custom sessions follow each
        // refresh of this object.
        IConfigService configService = ContainerFactory.getContainInfo().getComponent(IConfigService.class);
        String componentName = configService.getFrameConfigValue("userCustomSession");
        if (StringUtil.isNotBlank(componentName)) {
            String[] components = componentName.split(";");
            for (String component : components) {
                // A null lookup result is skipped, and the loop moves on to the next name.
                UserSessionInterface9 diyUserSession = ContainerFactory.getContainInfo().getComponent(component);
                if (diyUserSession != null) {
                    diyUserSession.refreshSession();
                }
            }
        }
    }

    /**
     * Looks the user up by the "loginId" field and loads this object as a non-super-admin; if no
     * user is found, nothing is loaded or stored.
     */
    public void init(String loginId) {
        IUserService userService = ContainerFactory.getContainInfo().getComponent(IUserService.class);
        FrameUser user = userService.getUserByUserField("loginId", loginId);
        refreshSessionFromUserGuid(user, false, null);
    }

    /**
     * 根据登录信息初始化Session对象中各属性
     *
     * @param user
     *            登录信息
     * @param IsSuperAdmin
     *            是否是超级管理员
     * @param clientIp
     *            客户端ip
     * @return 用户相关信息
     */
    public String refreshSessionFromUserGuid(FrameUser user, boolean IsSuperAdmin, String clientIp) {
        // Returns the current fields joined as "userGuid;isAdmin;baseOUGuid;ouGuid;isOuAdmin",
        // e.g. "u1;true;b1;o1;false". A null user skips all loading and storing, so a fresh object
        // yields "null;false;null;null;false". In non-cohesive mode the admin flags and base
        // department are not loaded here, so they keep their earlier values in the string.
        if (user != null) {
            IUserServiceInternal userService = ContainerFactory.getContainInfo()
                    .getComponent(IUserServiceInternal.class);
            // The super-admin flag comes only from this argument; no service is asked, and no
            // getter recomputes it later.
            isSuperAdmin = IsSuperAdmin;
            userGuid = user.getUserGuid();
            displayName = user.getDisplayName();
            loginID = user.getLoginId();

            title = user.getTitle();
            leaderGuid = user.getLeaderGuid();
            telephoneOffice = user.getTelephoneOffice();
            mobile = user.getMobile();
            email = user.getEmail();
            telephoneHome = user.getTelephoneHome();
            fax = user.getFax();
            sex = user.getSex();
            userOrderNumber = user.getOrderNumber();
            // The signature is taken from the user's description field.
            signature = user.getDescription();
            // Starts as the user's own department; in cohesive mode initOuGuid may replace it with
            // the configured default department before any lookup below.
            ouGuid = user.getOuGuid();
            // 会话不保持时，用到个人信息的方法会发起远程调用，刷先也要调用远程，没必要在此多出一次远程调用
            if (conversationalCohesion) {
                // Runs before the department lookup, so the name, code, short name and base
                // department all belong to the department finally chosen.
                initOuGuid(userService);
                // 单位名称初始化
                IOuService ouService = ContainerFactory.getContainInfo().getComponent(IOuService.class);
                FrameOu muOu = ouService.getOuByOuGuid(ouGuid);
                ouName = muOu.getOuname();
                ouCode = muOu.getOucode();
                ouShortName = muOu.getOushortName();

                // A base department whose lookup returns null is logged, and baseOUName keeps
                // whatever value it had before.
                baseOUGuid = muOu.getBaseOuguid();
                if (StringUtil.isNotBlank(baseOUGuid)) {
                    FrameOu baseOu = ouService.getOuByOuGuid(baseOUGuid);
                    if (baseOu != null) {
                        baseOUName = baseOu.getOuname();
                    }
                    else {
                        log.error("当前登录用户：" + displayName + "， userguid:" + userGuid + "的baseouguid：" + baseOUGuid
                                + "所对应的部门在缓存中不存在，请检查数据库的数据，如配置了soa，则检查soa的数据库。");
                    }
                }
                // 角色Guid列表初始化

                IRoleService roleService = ContainerFactory.getContainInfo().getComponent(IRoleService.class);
                List<String> userRoleList = roleService.listRoleGuidByUserGuid(userGuid);

                // Each role guid is followed by ";", so roles r1 and r2 give "r1;r2;" and no roles
                // give an empty string; getUserRoleList strips the trailing separator.
                StringBuffer sbRole = new StringBuffer();
                for (Object obj : userRoleList) {
                    sbRole.append(obj + ";");
                }
                userRoles = sbRole.toString();

                // 是否系统管理员初始化
                isAdmin = roleService.isAdmin(userGuid);
                // 是否机构系统管理员初始化
                isOuAdmin = roleService.isOuAdmin(userGuid);

                // 部门guid初始化
                subWebFlowOuGuid = ouService.getSubWebFlowOu(ouGuid);
                // When the guid is blank or its department is not found, the name and short name
                // keep their previous values.
                if (StringUtil.isNotBlank(subWebFlowOuGuid)) {
                    FrameOu subWebFlowOu = ouService.getOuByOuGuid(subWebFlowOuGuid);
                    if (subWebFlowOu != null) {
                        subWebFlowOuName = subWebFlowOu.getOuname();
                        subWebFlowOuShorName = subWebFlowOu.getOushortName();
                    }
                }

                // setLocal then assigns the same value again and, because this branch is cohesive,
                // also writes the language cookie to the current response.
                initLocal(user);
                setLocal(local);
            }

            // Stored in both modes; in non-cohesive mode the department, role and language fields
            // stay unloaded here, and the getters fetch them when asked.
            storeSession();
        }

        return userGuid + ";" + isAdmin + ";" + baseOUGuid + ";" + ouGuid + ";" + isOuAdmin;
    }

    /**
     * A non-blank prelang always wins. Otherwise an already non-blank local is kept, and only a
     * blank one falls back to the "local" config, then "zh_CN". Example: prelang blank, local
     * null, config blank gives "zh_CN".
     */
    private void initLocal(FrameUser user) {
        if (StringUtil.isNotBlank(user.getPrelang())) {
            local = user.getPrelang();
        }
        if (StringUtil.isBlank(local)) {
            local = ConfigUtil.getConfigValue("local");
            if (StringUtil.isBlank(local)) {
                local = "zh_CN";
            }
        }
    }

    /**
     * 按用户配置的默认部门（IsDefaultOU）切换当前部门Guid
     *
     * @param userService
     */
    private void initOuGuid(IUserServiceInternal userService) {
        // Switches ouGuid to the user's "IsDefaultOU" config value only when that department is
        // among those allowed for the user; otherwise ouGuid is left unchanged. When the frame
        // property "usermanage_multiaccountmode_enable" is "1", the allowed set is the current
        // ouGuid plus the department of each related account whose user resolves. In any other
        // case it is the list from listUserRelation.
        IUserConfigService userConfigService = ContainerFactory.getContainInfo()
                .getComponent(IUserConfigService.class);
        String isDefaultOU = userConfigService.getConfigValue(userGuid, "IsDefaultOU");
        if (StringUtil.isNotBlank(isDefaultOU)) {
            String isMultiAccountMode = ConfigUtil.getFrameConfigPropertiesPrior("usermanage_multiaccountmode_enable");
            if ("1".equals(isMultiAccountMode)) {
                // With no account relations the list stays empty, so the configured default is not
                // applied even when it equals the current ouGuid.
                List<String> lstOuGuid = new ArrayList<>();
                List<FrameAccountRelation> lstAccountRelation = userService.getAccountRelation(userGuid);
                if (lstAccountRelation != null && !lstAccountRelation.isEmpty()) {
                    // The current department is included, so a default equal to the home
                    // department, or to one chosen by an earlier call, keeps it selected.
                    lstOuGuid.add(ouGuid);
                    for (FrameAccountRelation frameAccountRelation : lstAccountRelation) {
                        FrameUser frameUser = userService.getUserByUserField("userguid",
                                frameAccountRelation.getRelativeUserGuid());
                        if (frameUser != null) {
                            lstOuGuid.add(frameUser.getOuGuid());
                        }
                    }
                }
                if (lstOuGuid.contains(isDefaultOU)) {
                    ouGuid = isDefaultOU;
                }
            }
            else {
                // Each listed department guid is compared directly with the configured default; an
                // empty list leaves ouGuid as it is.
                List<String> lstSecondOu = userService.listUserRelation(userGuid);
                if (!lstSecondOu.isEmpty()) {
                    if (lstSecondOu.contains(isDefaultOU)) {
                        ouGuid = isDefaultOU;
                    }
                }
            }
        }
    }

    /**
     * 根据登录信息初始化基本Session对象
     *
     * @param loginID
     *            登录用户id
     * @return 登录用户id
     */
    public String refreshSimpleSession(String loginID) {
        // Builds a minimal session in which the login id also serves as the display name. No
        // service is queried, but storeSession still runs, so the object is cached and custom
        // sessions are refreshed.
        this.loginID = loginID;
        displayName = loginID;
        storeSession();
        return loginID;
    }

    public void clearSession(String loginID) {
    }

    /**
     * 获取用户登录名
     *
     * @return 登录名
     */
    public String getLoginID() {
        return loginID;
    }

    /**
     * 获取用户guid
     *
     * @return 用户guid
     */
    @Override
    public String getUserGuid() {
        return userGuid;
    }

    /**
     * 获取用户guid<br/>
     * 推荐使用<code>getUserGuid()</code>
     *
     * @param session
     * @return 用户guid
     */
    @Override
    public String getUserGuid(HttpSession session) {
        // The HttpSession argument is not consulted; the value comes from this object alone.
        return this.getUserGuid();
    }

    /**
     * 获取用户显示名
     *
     * @return 用户显示名
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * 获取用户所属机构guid
     *
     * @return 用户所属机构guid
     */
    public String getOuGuid() {
        // 如果stateless保持，可能存在session还没更新，在这里同步一下
        if (StringUtil.isNotBlank(userGuid)) {
            // In non-cohesive mode the default-department rule is reapplied on every call, which
            // may move ouGuid from the user's own department to the configured one. Cohesive
            // sessions return the value chosen at refresh.
            if (!conversationalCohesion) {
                IUserServiceInternal userService = ContainerFactory.getContainInfo()
                        .getComponent(IUserServiceInternal.class);
                initOuGuid(userService);
            }
        }
        return ouGuid;
    }

    /**
     * 获取用户所属机构guid（已废弃）<br/>
     * 推荐使用<code>getOuGuid()</code>
     *
     * @param session
     * @return 用户所属机构guid
     */
    @Deprecated
    public String getOuGuid(HttpSession session) {
        return this.getOuGuid();
    }

    /**
     * 获取用户所属机构名称
     *
     * @return 用户所属机构名称
     */
    public String getOuName() {
        if (StringUtil.isNotBlank(userGuid)) {
            if (!conversationalCohesion) {
                IOuService ouService = ContainerFactory.getContainInfo().getComponent(IOuService.class);
                // Goes through getOuGuid, so the name follows the department picked by the
                // default-department rule, and the cached name is overwritten.
                FrameOu muOu = ouService.getOuByOuGuid(this.getOuGuid());
                ouName = muOu.getOuname();
            }
        }
        return ouName;
    }

    /**
     * 获取用户所属机构简称
     *
     * @return 用户所属机构简称
     */
    public String getOuShortName() {
        if (StringUtil.isNotBlank(userGuid)) {
            if (!conversationalCohesion) {
                IOuService ouService = ContainerFactory.getContainInfo().getComponent(IOuService.class);
                FrameOu muOu = ouService.getOuByOuGuid(this.getOuGuid());
                ouShortName = muOu.getOushortName();
            }
        }
        return ouShortName;
    }

    /**
     * 获取用户所属机构CODE
     *
     * @return 用户所属机构CODE
     */
    public String getOuCode() {
        if (StringUtil.isNotBlank(userGuid)) {
            if (!conversationalCohesion) {
                IOuService ouService = ContainerFactory.getContainInfo().getComponent(IOuService.class);
                // Same pattern as the name and short name getters: non-cohesive calls query the
                // department chosen by getOuGuid and overwrite the cached code.
                FrameOu muOu = ouService.getOuByOuGuid(this.getOuGuid());
                ouCode = muOu.getOucode();
            }
        }
        return ouCode;
    }

    /**
     * 获取用户基准机构guid(已废弃)<br/>
     * 推荐使用<code>getBaseOUGuid()</code>
     *
     * @param session
     * @return 用户基准机构guid
     */
    @Deprecated
    public String getBaseOUGuid(HttpSession session) {
        return this.getBaseOUGuid();
    }

    /**
     * 获取用户基准机构guid
     *
     * @return 用户基准机构guid
     */
    public String getBaseOUGuid() {
        if (StringUtil.isNotBlank(userGuid)) {
            if (!conversationalCohesion) {
                IOuService ouService = ContainerFactory.getContainInfo().getComponent(IOuService.class);
                FrameOu muOu = ouService.getOuByOuGuid(this.getOuGuid());
                // The base guid is re-read from the current department each time in non-cohesive
                // mode; cohesive sessions keep the refresh-time value.
                baseOUGuid = muOu.getBaseOuguid();
            }
        }
        return baseOUGuid;
    }

    /**
     * 获取用户基准机构名称
     *
     * @return 用户基准机构名称
     */
    public String getBaseOUName() {
        // Calls getBaseOUGuid first, which may query the service in non-cohesive mode. The name
        // lookup below then runs in both modes, so even cohesive sessions fetch the base
        // department's current name on every call.
        baseOUGuid = this.getBaseOUGuid();
        if (StringUtil.isNotBlank(baseOUGuid)) {
            IOuService ouService = ContainerFactory.getContainInfo().getComponent(IOuService.class);
            FrameOu baseOu = ouService.getOuByOuGuid(baseOUGuid);
            if (baseOu != null) {
                baseOUName = baseOu.getOuname();
            }
            else {
                log.error("当前登录用户：" + displayName + "， userguid:" + userGuid + "的baseouguid：" + baseOUGuid
                        + "所对应的部门在缓存中不存在，请检查数据库的数据，如配置了soa，则检查soa的数据库。");
            }
        }
        return baseOUName;
    }

    /**
     * 获取用户河内系统所属机构guid
     *
     * @return 用户河内系统所属机构guid，没有时返回空字符串
     */
    public String getSubWebFlowOuGuid() {
        if (StringUtil.isNotBlank(userGuid)) {
            if (!conversationalCohesion) {
                IOuService ouService = ContainerFactory.getContainInfo().getComponent(IOuService.class);
                // Re-read on every non-cohesive call from the department that getOuGuid currently
                // reports.
                subWebFlowOuGuid = ouService.getSubWebFlowOu(this.getOuGuid());
            }
        }
        // Null becomes "" here and in the two getters below, and the field itself is changed, so
        // callers see an empty string rather than null.
        if (subWebFlowOuGuid == null) {
            subWebFlowOuGuid = "";
        }
        return subWebFlowOuGuid;
    }

    /**
     * 获取用户河内系统所属机构名称
     *
     * @return 用户河内系统所属机构名称，没有时返回空字符串
     */
    public String getSubWebFlowOuName() {
        if (StringUtil.isNotBlank(userGuid)) {
            if (!conversationalCohesion) {
                IOuService ouService = ContainerFactory.getContainInfo().getComponent(IOuService.class);
                // The guid is cached as a side effect; the name changes only when the sub
                // department is found, otherwise the previous name stays.
                subWebFlowOuGuid = ouService.getSubWebFlowOu(this.getOuGuid());
                if (StringUtil.isNotBlank(subWebFlowOuGuid)) {
                    FrameOu subWebFlowOu = ouService.getOuByOuGuid(subWebFlowOuGuid);
                    if (subWebFlowOu != null) {
                        subWebFlowOuName = subWebFlowOu.getOuname();
                    }
                }
            }
        }
        if (subWebFlowOuName == null) {
            subWebFlowOuName = "";
        }
        return subWebFlowOuName;
    }

    /**
     * 获取用户河内系统所属机构简称
     *
     * @return 用户河内系统所属机构简称，没有时返回空字符串
     */
    public String getSubWebFlowOuShorName() {
        if (StringUtil.isNotBlank(userGuid)) {
            if (!conversationalCohesion) {
                IOuService ouService = ContainerFactory.getContainInfo().getComponent(IOuService.class);
                // Re-reads the sub department from the current department and overwrites the
                // cached guid, as the name getter does.
                subWebFlowOuGuid = ouService.getSubWebFlowOu(this.getOuGuid());
                if (StringUtil.isNotBlank(subWebFlowOuGuid)) {
                    FrameOu subWebFlowOu = ouService.getOuByOuGuid(subWebFlowOuGuid);
                    if (subWebFlowOu != null) {
                        subWebFlowOuShorName = subWebFlowOu.getOushortName();
                    }
                }
            }
        }
        if (subWebFlowOuShorName == null) {
            subWebFlowOuShorName = "";
        }
        return subWebFlowOuShorName;
    }

    /**
     * 判断该用户是否管理员
     *
     * @return 是否管理员标志
     */
    public boolean isAdmin() {
        if (StringUtil.isNotBlank(userGuid)) {
            if (!conversationalCohesion) {
                IRoleService roleService = ContainerFactory.getContainInfo().getComponent(IRoleService.class);
                // The fresh result is written back to the field, so a later cohesive read would
                // see it too.
                isAdmin = roleService.isAdmin(userGuid);
            }
        }
        return isAdmin;
    }

    /**
     * 判断该用户是否管理员<br/>
     * 推荐使用<code>isAdmin()</code>
     *
     * @param session
     * @return 是否管理员标志
     */
    public boolean isAdmin(HttpSession session) {
        return this.isAdmin();
    }

    /**
     * 判断该用户是否系统最高管理员
     *
     * @return 是否系统最高管理员
     */
    public boolean isSuperAdmin() {
        // Set only by refreshSessionFromUserGuid from its caller's argument, and never queried
        // again.
        return isSuperAdmin;
    }

    /**
     * 获取用户职位
     *
     * @return 用户职位
     */
    public String getTitle() {
        return title;
    }

    /**
     * 获取用户直属领导guid
     *
     * @return 用户直属领导guid
     */
    public String getLeaderGuid() {
        return leaderGuid;
    }

    /**
     * 获取用户办公电话
     *
     * @return 用户办公电话
     */
    public String getTelephoneOffice() {
        return telephoneOffice;
    }

    /**
     * 获取用户手机号
     *
     * @return 用户手机号
     */
    public String getMobile() {
        return mobile;
    }

    /**
     * 获取用户邮箱
     *
     * @return 用户邮箱
     */
    public String getEmail() {
        return email;
    }

    /**
     * 获取用户住宅电话
     *
     * @return 用户住宅电话
     */
    public String getTelephoneHome() {
        return telephoneHome;
    }

    /**
     * 获取传真
     *
     * @return 传真
     */
    public String getFax() {
        return fax;
    }

    /**
     * 获取性别
     *
     * @return 性别
     */
    public String getSex() {
        return sex;
    }

    /**
     * 获取用户在人员列表中的排序号
     *
     * @return 同一部门中用户的排序编号
     */
    public Integer getUserOrderNumber() {
        return userOrderNumber;
    }

    /**
     * 获取角色列表
     *
     * @return 角色列表
     */
    public List<String> getUserRoleList() {
        // Strips one trailing ";" before splitting, so "r1;r2;" gives [r1, r2]. That list comes
        // from Arrays.asList and is fixed-size: add and remove throw
        // UnsupportedOperationException. The empty result for blank roles is a modifiable
        // ArrayList.
        List<String> list = null;
        String temp = getUserRoles();
        if (StringUtil.isNotBlank(temp)) {
            if (temp.endsWith(";")) {
                list = Arrays.asList(temp.substring(0, temp.length() - 1).split(";"));
            }
            else {
                list = Arrays.asList(temp.split(";"));
            }
        }
        else {
            list = new ArrayList<String>();
        }
        return list;
    }

    /**
     * 获取角色列表（Guid，使用分号分割）
     *
     * @return 角色列表（Guid）
     */
    public String getUserRoles() {
        // Whenever a user guid is present, roles are re-queried and the cached string overwritten
        // on every call in both modes. A value given to setUserRoles survives only while userGuid
        // is blank.
        if (StringUtil.isNotBlank(userGuid)) {
            IRoleService roleService = ContainerFactory.getContainInfo().getComponent(IRoleService.class);
            List<String> userRoleList = roleService.listRoleGuidByUserGuid(userGuid);

            StringBuffer sbRole = new StringBuffer();
            for (Object obj : userRoleList) {
                sbRole.append(obj + ";");
            }
            userRoles = sbRole.toString();
        }
        return userRoles;
    }

    public void setUserRoles(String userRoles) {
        this.userRoles = userRoles;
    }

    /**
     * 设置用户guid
     *
     * @param userGuid
     *            用户guid
     */
    public void setUserGuid(String userGuid) {
        this.userGuid = userGuid;
    }

    /**
     * 设置部门guid
     *
     * @param ouGuid
     */
    public void setOuGuid(String ouGuid) {
        this.ouGuid = ouGuid;
    }

    /**
     * 判断此次会话登录用户是否为机构系统管理员
     *
     * @return 是否为机构系统管理员
     */
    public boolean isOuAdmin() {
        // Unlike isAdmin, the non-cohesive result here is returned without being written back to
        // the field.
        if (conversationalCohesion) {
            return this.isOuAdmin;
        }
        else {
            if (StringUtil.isNotBlank(userGuid)) {
                IRoleService roleService = ContainerFactory.getContainInfo().getComponent(IRoleService.class);
                return roleService.isOuAdmin(userGuid);
            }
            // With no user guid, non-cohesive sessions report no organisation-admin rights.
            return false;
        }
    }

    /**
     * 判断此次会话登录用户是否为机构系统管理员<br/>
     * 推荐使用<code>isOuAdmin</code>
     *
     * @param session
     * @return 是否为机构系统管理员
     */
    public boolean isOuAdmin(HttpSession session) {
        return this.isOuAdmin();
    }

    /**
     * 获取登录用户本部门及其下属部门Guid使用分号分隔
     *
     * @return 用户本部门及下属部门
     */
    public String getDependenceOuGuid() {
        return dependenceOuGuid;
    }

    /**
     * 获得所有的岗位Guid （岗位数据包括本人所兼岗位）,使用分号分隔
     *
     * @return 岗位Guid
     */
    public String getJobLst() {
        // 岗位列表只加载一次
        if (jobLst == null && StringUtil.isNotBlank(userGuid)) {
            // Only null triggers the query, so after the first call with a user the result is
            // kept, even an empty "". Jobs j1 and j2 give "j1;j2;".
            IJobService jobService = ContainerFactory.getContainInfo().getComponent(IJobService.class);
            List<FrameJob> dvJobLst = jobService.listJobByBelongUserGuid(userGuid);
            StringBuffer JobLst = new StringBuffer();
            for (int i = 0; i < dvJobLst.size(); i++) {
                JobLst.append(dvJobLst.get(i).getJobGuid() + ";");
            }
            jobLst = JobLst.toString();
        }
        return jobLst;
    }

    /**
     * 获取用户登录对应的loginUrl
     */
    public String getLoginUrl() {
        // 重定向中使用，添加登录状态验证
        if (StringUtil.isNotBlank(userGuid)) {
            // While a user is present, "loginurl" is re-read from the session object map on every
            // call and overwrites any value from setLoginUrl; with no user the stored field is
            // returned.
            Map<String, Object> sessionObj = ContainerFactory.getContainInfo().getSessionObj(conversationalCohesion);
            loginUrl = (String) sessionObj.get("loginurl");
        }
        return loginUrl;
    }

    public void setLoginUrl(String loginUrl) {
        this.loginUrl = loginUrl;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * 获取用户偏好语言
     */
    public String getLocal() {
        // In non-cohesive mode the user is fetched again by loginID and the language re-resolved.
        // Because initLocal keeps a non-blank local when prelang is blank, an earlier value
        // persists in that case.
        if (StringUtil.isNotBlank(userGuid)) {
            if (!conversationalCohesion) {
                IUserService userService = ContainerFactory.getContainInfo().getComponent(IUserService.class);
                FrameUser user = userService.getUserByUserField("loginId", loginID);
                initLocal(user);
            }
        }
        return local;
    }

    /**
     * 设置用户偏好语言
     */
    public void setLocal(String local) {
        // The field is always updated. In cohesive mode the value is also written as a cookie on
        // the current response, with -1 as the final argument.
        this.local = local;
        if (conversationalCohesion) {
            WebUtil.addCookie(ContainerFactory.getContainInfo().getCurrentResponse(), "epoint_local", local, -1);
        }
    }

    /**
     * 获取签名
     *
     * @return 签名
     */
    public String getSignature() {
        return signature;
    }

    /**
     * 设置签名
     *
     * @param signature
     *            签名
     */
    public void setSignature(String signature) {
        this.signature = signature;
    }

    /**
     * 获取租户系统名称
     *
     * @return 租户系统名称
     */
    public String getTenantSysName() {
        return tenantSysName;
    }

    /**
     * 获取租户guid
     *
     * @return 租户guid
     */
    public String getTenantGuid() {
        return tenantGuid;
    }

    /**
     * 获取用户表中的自定义属性
     *
     * @param key
     *            自定义属性key
     *
     * @return 自定义属性value
     */
    public String getFrameUserConfigValue(String key) {
        // Queried on every call with no caching, independent of the map built by
        // getFrameUserConfigMsg.
        IUserConfigService userConfigService = ContainerFactory.getContainInfo()
                .getComponent(IUserConfigService.class);
        return userConfigService.getConfigValue(userGuid, key);
    }

    /**
     * 获取IP
     *
     * @return ip地址
     */
    public String getIp() {
        // Resolved only while the field is blank: first from the "clientip" attribute of an
        // existing session, else from the request itself. Later calls return the stored value.
        if (StringUtil.isBlank(ip)) {
            HttpServletRequest req = ContainerFactory.getContainInfo().getCurrentRequest();
            if (req != null) {
                Object clientIp = WebUtil.getSessionAttribute(req.getSession(false), "clientip");
                if (clientIp != null) {
                    ip = clientIp.toString();
                }
                else {
                    ip = WebUtil.getClientIP(req);
                }
            }
        }
        return ip;
    }

    /**
     * 设置ip
     *
     * @param ip
     *            ip地址
     */
    public void setIp(String ip) {
        this.ip = ip;
        // Also copies the value into an existing HttpSession (getSession(false) never creates
        // one), so another instance can recover it through getIp.
        HttpServletRequest req = ContainerFactory.getContainInfo().getCurrentRequest();
        if (req != null) {
            WebUtil.setSessionAttribute(req.getSession(false), "clientip", ip);
            WebUtil.changeSession(req);
        }
    }

    /**
     * 获取mac地址
     *
     * @return mac地址
     */
    public String getMac() {
        // Unlike getIp there is no fallback to the request, so without a "clientmac" session
        // attribute the value stays as it was.
        if (StringUtil.isBlank(mac)) {
            HttpServletRequest req = ContainerFactory.getContainInfo().getCurrentRequest();
            if (req != null) {
                Object macItem = WebUtil.getSessionAttribute(req.getSession(false), "clientmac");
                if (macItem != null) {
                    mac = macItem.toString();
                }
            }

        }
        return mac;
    }

    /**
     * 设置mac地址
     *
     * @param mac
     *            mac地址
     */
    public void setMac(String mac) {
        this.mac = mac;
        HttpServletRequest req = ContainerFactory.getContainInfo().getCurrentRequest();
        if (req != null) {
            WebUtil.setSessionAttribute(req.getSession(false), "clientmac", mac);
            WebUtil.changeSession(req);
        }
    }

    /**
     * 判断密码是否过期
     *
     * @return 密码是否过期
     */
    public boolean isPwdModify() {
        return isPwdModify;
    }

    /**
     * 设置密码是否过期
     *
     * @param isPwdModify
     *            密码是否过期
     */
    public void setPwdModify(boolean isPwdModify) {
        this.isPwdModify = isPwdModify;
    }

    /**
     * 获取用户表中所有自定义属性及其值
     *
     * @return 自定义属性及值
     */
    public Map<String, String> getFrameUserConfigMsg() {
        // Built only once. A blank user guid still caches an empty map, so a user guid assigned
        // later does not trigger a reload unless the map is reset through the setter.
        if (frameUserConfigMsg == null) {
            frameUserConfigMsg = new HashMap<>();
            if (StringUtil.isNotBlank(userGuid)) {
                IUserConfigService userConfigService = ContainerFactory.getContainInfo()
                        .getComponent(IUserConfigService.class);
                List<FrameUserConfig> userConfigList = userConfigService.getAllConfig(getUserGuid());
                for (FrameUserConfig item : userConfigList) {
                    frameUserConfigMsg.put(item.getConfigName(), item.getConfigValue());
                }
            }
        }
        return frameUserConfigMsg;
    }

    /**
     * 设置用户表中自定义属性
     *
     * @param frameUserConfigMsg
     *            用户表中自定义属性
     */
    public void setFrameUserConfigMsg(Map<String, String> frameUserConfigMsg) {
        // Replaces the cached map; passing null makes the next getFrameUserConfigMsg call query
        // the service again.
        this.frameUserConfigMsg = frameUserConfigMsg;
    }

    /**
     * 得到当前登录用户密级
     *
     * @return 用户密级
     */
    public Integer getUserSecret() {
        // Fetched fresh only when isEnableSheMi returns true and a user is present; otherwise the
        // stored value, -1 unless changed, is returned.
        if (EpointSMConfigUtil.isEnableSheMi() && StringUtil.isNotBlank(userGuid)) {
            IUserService userService = ContainerFactory.getContainInfo().getComponent(IUserService.class);
            Integer secretLevel = userService.getSecretLevelByUserGuid(userGuid);
            userSecret = secretLevel;
        }
        return userSecret;
    }

    /**
     * 获取用户密级列表，此列表中密级包括比用户本身小的密级<br/>
     *
     * @return 用户密级列表
     */
    public List<Map<String, Object>> getSecretLevel() {
        List<Map<String, Object>> levels = new ArrayList<>();
        if (StringUtil.isNotBlank(userGuid)) {
            Integer userSecretItem = this.getUserSecret();
            // A null or negative level yields an empty list. For level 2 the list holds, for each
            // entry getLessThanSecretLevel returns for 2, a map with "id" and "text".
            if (userSecretItem != null && userSecretItem >= 0) {
                ISecretLevelService secretLevelService = ContainerFactory.getContainInfo()
                        .getComponent(ISecretLevelService.class);
                List<FrameSecretLevel> listSecretLevel = secretLevelService.getLessThanSecretLevel(userSecretItem);
                if (listSecretLevel != null) {
                    for (FrameSecretLevel item : listSecretLevel) {
                        Map<String, Object> level = new HashMap<>();
                        level.put("id", item.getSecretLevel());
                        level.put("text", item.getLevelName());
                        levels.add(level);
                    }
                }
            }
        }
        return levels;
    }

    /**
     * 获得用户默认密级
     *
     * @return 信息密级，针对不同的系统设置默认信息密级，比如办件、收据、公文等.
     */
    public Integer getDefaultSecrecyLevel() {
        if (StringUtil.isNotBlank(userGuid)) {
            // The user's own level is the fallback. A "defaultSecrecyLevel" config such as "1"
            // overrides it with 1, and a non-numeric value makes parseInt throw
            // NumberFormatException. With no user, -1 is returned.
            Integer result = getUserSecret();
            IUserConfigService userConfigService = ContainerFactory.getContainInfo()
                    .getComponent(IUserConfigService.class);
            String detail = userConfigService.getConfigValue(userGuid, "defaultSecrecyLevel");
            if (StringUtil.isNotBlank(detail)) {
                result = Integer.parseInt(detail);
            }
            return result;
        }
        return -1;
    }

    public boolean isInitImac() {
        return initImac;
    }

    public void setInitImac(boolean initImac) {
        this.initImac = initImac;
    }

    public String getLesseeSysName() {
        // Outside tenant mode, or with no user, the stored value is returned without touching the
        // session map.
        if (StringUtil.isNotBlank(userGuid) && ConfigUtil.isOpenTenantMode()) {
            Map<String, Object> sessionObj = ContainerFactory.getContainInfo().getSessionObj(conversationalCohesion);
            lesseeSysName = (String) sessionObj.get("lesseeSysName");
        }
        return lesseeSysName;
    }

    public void setLesseeSysName(String lesseeSysName) {
        this.lesseeSysName = lesseeSysName;
    }

    public String getLesseeGuid() {
        if (StringUtil.isNotBlank(userGuid) && ConfigUtil.isOpenTenantMode()) {
            Map<String, Object> sessionObj = ContainerFactory.getContainInfo().getSessionObj(conversationalCohesion);
            lesseeGuid = (String) sessionObj.get("lesseeGuid");
        }
        return lesseeGuid;
    }

    public void setLesseeGuid(String lesseeGuid) {
        this.lesseeGuid = lesseeGuid;
    }

    /**
     * Autoboxed from a boolean, so it is never null; true only when getLesseeGuid, possibly
     * re-read from the session map, is non-blank.
     */
    public Boolean isLessee() {
        return StringUtil.isNotBlank(this.getLesseeGuid());
    }

    /**
     * 存储Session对象至会话中
     */
    private void storeSession() {
        // The put comes first, so this instance is already in the map when custom sessions are
        // refreshed just below.
        ContainerFactory.getContainInfo().getSessionObj(conversationalCohesion).put(SESSIONOBJ_PREFIX + "_session",
                this);
        initUserCustomSession();
        if (conversationalCohesion) {// 会话保持时写入HttpSession
            // Without an HttpSession the mirrored attributes are skipped, but the map entry above
            // remains.
            HttpSession session = WebUtil.getSession();
            if (session != null) {
                WebUtil.setSessionAttribute(session, "userGuid", userGuid);
                WebUtil.setSessionAttribute(session, "isAdmin", isAdmin);
                WebUtil.setSessionAttribute(session, "baseOUGuid", baseOUGuid);
                WebUtil.setSessionAttribute(session, "ouGuid", ouGuid);
                WebUtil.setSessionAttribute(session, "isOuAdmin", isOuAdmin);
                WebUtil.changeSession(session);
            }
        }
    }

    public static void main(String[] args) {
        Authenticator.getCurrentIdentity();
    }
}
