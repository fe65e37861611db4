/*
 * Serves organization data and maintenance calls as POST endpoints under /organization. Most
 * handlers build a new AppOrganizationService, forward their request parameters to it and return
 * its string unchanged. Read endpoints usually resolve the caller's app key through getAppKey,
 * which prefers the request's client id, then the access_token lookup, then the appKey parameter.
 * They pass the client IP from getIp only when NEEDIP is set. getAppSyncFlag also keeps a cached,
 * per-key history of caller context paths and logs an error when several share a key. The photo
 * and signature downloads write to the servlet response themselves and return null.
 */
package com.quaralia.basic.bizlogic.orga.sync;

import com.quaralia.authenticator.utils.CheckTokenUtil;
import com.quaralia.basic.bizlogic.orga.sync.service.AppOrganizationService;
import com.quaralia.basic.bizlogic.orga.sync.service.AppTokenImpl;
import com.quaralia.basic.faces.fileupload.MultipartRequest;
import com.quaralia.core.annotation.MicroService;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.image.ImageUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.log.LogUtil;
import com.quaralia.core.utils.memory.EHCacheUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.core.utils.web.WebUtil;
import com.quaralia.frame.service.attach.api.IAttachService;
import com.quaralia.frame.service.attach.entity.FrameAttachInfo;
import com.quaralia.frame.service.attach.entity.FrameAttachStorage;
import com.quaralia.frame.service.organ.user.api.IUserService;
import com.quaralia.frame.service.organ.user.entity.FrameUser;
import com.quaralia.frame.service.organ.user.entity.FrameUserExtendInfo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST controller mapped under /organization, and every handler here is mapped for POST only.
 * Apart from the logger, its own state is NEEDIP, which is read once when the instance is created.
 * The only cross-request data it touches is the getAppSyncFlag history, which lives in the shared
 * cache rather than in a field.
 */
@MicroService
@Api(tags = "统一组织结构接口")
@RestController
@RequestMapping(value = "/organization")
public class Organization {

    private static final Logger log = LogUtil.getSLF4JLog(Organization.class);
    /**
     * True only when the frame property multiclient_enable is exactly "1"; a missing or any other
     * value gives false. It is evaluated when this instance is built, so a later change to the
     * property is not seen by it. When true, read endpoints hand the resolved client IP to the
     * service as their last argument; when false they pass the empty string there.
     */
    private boolean NEEDIP = "1".equals(ConfigUtil.getFrameConfigPropertiesPrior("multiclient_enable"));

    /**
     * Prefix for the cache key of the per-app-key call history kept by getAppSyncFlag. The full
     * key is this prefix, an underscore and the resolved app key, so app key demo is stored under
     * incrementHistroy_demo.
     */
    private static String INCREMENT_HISTROY = "incrementHistroy";

    /**
     * Unlike the other lookups, this takes the app key only from the JSON carried in params. It
     * never consults access_token or the request's client id, and the key it finds is the only
     * argument the service receives.
     */
    @ApiOperation(value = "获取SOA参数")
    @RequestMapping(value = "/getSoaAttributes", method = RequestMethod.POST)
    public String getSoaAttributes(
            @RequestParam(value = "params", required = false) String params,
            HttpServletRequest request) {
        // A blank or absent params yields a null map instead of a parse attempt, so no app key is
        // found and the service is called with null.
        Map<String, Object> paramMap = StringUtil.isBlank(params) ? null : JsonUtil.jsonToMap(params);
        Object appKeyValue = paramMap == null ? null : paramMap.get("appKey");
        // The value is turned into a string whatever its JSON type, so {"appKey":123} gives "123";
        // a missing appKey entry leaves the key null.
        String app_Key = appKeyValue == null ? null : appKeyValue.toString();
        String ip = getIp(request);
        // Captured once before the service call so the start and finish debug lines carry the same
        // timestamp rather than the moment each was written.
        String time = EpointDateUtil.getCurrentDate("yyyy-MM-dd hh:mm:ss");
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===开始获取soa相关参数设置:" + time);
        }
        String rtnValue = new AppOrganizationService().getSoaAttributes(app_Key);
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===成功获取soa相关参数设置：" + time + ";" + rtnValue);
        }
        return rtnValue;
    }

    /**
     * The resolved app key and client IP are used only in the debug lines. The check itself
     * depends solely on loginId, password and the optional loadType, all passed straight to the
     * service.
     */
    @ApiOperation(value = "校验密码")
    @RequestMapping(value = "/checkPassword", method = RequestMethod.POST)
    public String checkPassword(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey,
            @RequestParam("loginId") String loginId,
            @RequestParam("password") String password,
            @RequestParam(value = "loadType", required = false) String loadType,
            HttpServletRequest request) {
        String app_Key = getAppKey(access_token, appKey, request);
        String ip = getIp(request);
        String time = EpointDateUtil.getCurrentDate("yyyy-MM-dd hh:mm:ss");
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===开始校验密码:" + time);
        }
        // The returned string is also appended to the finish debug line, so enabling debug logging
        // records the check result for each loginId.
        String rtnValue = new AppOrganizationService().checkPassword(loginId, password, loadType);
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===成功校验密码：" + time + ";" + rtnValue);
        }
        return rtnValue;
    }

    /**
     * Full department data for the calling app. The service receives the resolved key and, when
     * NEEDIP is set, the client IP, otherwise an empty string.
     */
    @ApiOperation(value = "获取部门基本信息全量数据")
    @RequestMapping(value = "/getAllOu", method = RequestMethod.POST)
    public String getAllOu(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey,
            HttpServletRequest request) {
        // Key precedence comes from getAppKey, so a client id carried by the request wins over
        // both access_token and the appKey parameter.
        String app_Key = getAppKey(access_token, appKey, request);
        String ip = getIp(request);
        String time = EpointDateUtil.getCurrentDate("yyyy-MM-dd hh:mm:ss");
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===开始获取部门基本信息全量数据：" + time);
        }
        // With NEEDIP false the service sees "" here, not null, so it cannot tell a missing IP
        // from the feature being off.
        String rtnValue = new AppOrganizationService().getAllOu(app_Key, NEEDIP ? ip : "");
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===成功获取部门基本信息全量数据：" + time);
        }
        return rtnValue;
    }

    /**
     * ouGuid is required, so Spring rejects a request without it before this body runs; the lookup
     * is scoped by the resolved key and optional IP.
     */
    @ApiOperation(value = "根据OuGuid查询部门详细信息")
    @RequestMapping(value = "/getOuByOuGuid", method = RequestMethod.POST)
    public String getOuByOuGuid(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey,
            @RequestParam(value = "ouGuid", required = true) String ouGuid,
            HttpServletRequest request) {
        String app_Key = getAppKey(access_token, appKey, request);
        String ip = getIp(request);

        // Unlike the full-data endpoints, the start and finish lines each read the clock when
        // written, so their timestamps differ by the time the service call took. The start line
        // uses the date utility's default pattern, the finish line an explicit 24-hour one.
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===开始根据ouguid查询部门详细信息："
                    + EpointDateUtil.convertDate2String(
                    EpointDateUtil.convertLongToDate(System.currentTimeMillis()))
                    + "=====ouGuid=" + ouGuid);
        }

        String rtnValue = new AppOrganizationService().getOuByOuGuid(app_Key, ouGuid, NEEDIP ? ip : "");
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===成功获取部门详细信息："
                    + EpointDateUtil.convertDate2String(
                    EpointDateUtil.convertLongToDate(System.currentTimeMillis()),
                    "yyyy-MM-dd HH:mm:ss"));
        }
        return rtnValue;
    }

    /**
     * The column to match is named by the filedName parameter and the value to match by
     * fieldValue. Clients must send the first under the exact name filedName, and both are
     * required.
     */
    @ApiOperation(value = "根据OuField查询部门详细信息")
    @RequestMapping(value = "/getOuByOuField", method = RequestMethod.POST)
    public String getOuByOuField(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey,
            @RequestParam(value = "filedName", required = true) String filedName,
            @RequestParam(value = "fieldValue", required = true) String fieldValue,
            HttpServletRequest request) {
        String app_Key = getAppKey(access_token, appKey, request);
        String ip = getIp(request);

        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===开始根据" + filedName + "查询部门详细信息："
                    + EpointDateUtil.convertDate2String(
                    EpointDateUtil.convertLongToDate(System.currentTimeMillis()))
                    + "=====fieldValue=" + fieldValue);
        }

        // Field name and value are forwarded as received, together with the resolved key and the
        // optional IP.
        String rtnValue = new AppOrganizationService().getOuByOuField(app_Key, filedName, fieldValue, NEEDIP ? ip : "");
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===成功获取部门详细信息："
                    + EpointDateUtil.convertDate2String(
                    EpointDateUtil.convertLongToDate(System.currentTimeMillis()),
                    "yyyy-MM-dd HH:mm:ss"));
        }
        return rtnValue;
    }

    /**
     * Forwards the required userGuid with the resolved key and optional IP; which department
     * record comes back for that user is decided by the service.
     */
    @ApiOperation(value = "根据用户UserGuid查询部门详细信息")
    @RequestMapping(value = "/getOuByUserGuid", method = RequestMethod.POST)
    public String getOuByUserGuid(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey,
            @RequestParam(value = "userGuid", required = true) String userGuid,
            HttpServletRequest request) {
        String app_Key = getAppKey(access_token, appKey, request);
        String ip = getIp(request);

        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===开始根据userguid查询部门详细信息："
                    + EpointDateUtil.convertDate2String(
                    EpointDateUtil.convertLongToDate(System.currentTimeMillis()))
                    + "=====userguid=" + userGuid);
        }

        // Same IP rule as the other reads: the client address is passed only under NEEDIP.
        String rtnValue = new AppOrganizationService().getOuByUserGuid(app_Key, userGuid, NEEDIP ? ip : "");
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===成功获取部门详细信息："
                    + EpointDateUtil.convertDate2String(
                    EpointDateUtil.convertLongToDate(System.currentTimeMillis()),
                    "yyyy-MM-dd HH:mm:ss"));
        }
        return rtnValue;
    }

    /**
     * loginId is required; the lookup is scoped by the resolved app key and, when NEEDIP is set,
     * by the client IP.
     */
    @ApiOperation(value = "根据用户LoginID查询用户详细信息")
    @RequestMapping(value = "/getUserByLoginID", method = RequestMethod.POST)
    public String getUserByLoginID(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey,
            @RequestParam(value = "loginId", required = true) String loginId,
            HttpServletRequest request) {
        String app_Key = getAppKey(access_token, appKey, request);
        String ip = getIp(request);

        // One timestamp serves both debug lines, so the finish line shows the start time, not the
        // completion time.
        String time = EpointDateUtil.getCurrentDate("yyyy-MM-dd hh:mm:ss");
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===开始根据用户字段获取用户信息：" + time + "=====loginId=" + loginId);
        }

        String rtnValue = new AppOrganizationService().getUserByLoginID(app_Key, loginId, NEEDIP ? ip : "");
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===成功获取用户信息：" + time);
        }
        return rtnValue;
    }

    /**
     * Same shape as getOuByOuField, applied to users: the column comes from filedName, the match
     * value from fieldValue, and both go to the service unchanged.
     */
    @ApiOperation(value = "根据用户UserField查询用户详细信息")
    @RequestMapping(value = "/getUserByUserField", method = RequestMethod.POST)
    public String getUserByUserField(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey,
            @RequestParam(value = "filedName", required = true) String filedName,
            @RequestParam(value = "fieldValue", required = true) String fieldValue,
            HttpServletRequest request) {
        String app_Key = getAppKey(access_token, appKey, request);
        String ip = getIp(request);

        String time = EpointDateUtil.getCurrentDate("yyyy-MM-dd hh:mm:ss");
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===开始根据" + filedName + "查询用户信息：" + time + "=====fieldValue="
                    + fieldValue);
        }

        String rtnValue = new AppOrganizationService().getUserByUserField(app_Key, filedName, fieldValue, NEEDIP ? ip : "");
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===成功获取用户信息：" + time);
        }
        return rtnValue;
    }

    /**
     * Full user data for the caller's app key, with the same key and IP handling as getAllOu.
     */
    @ApiOperation(value = "获取用户基本信息全量数据")
    @RequestMapping(value = "/getAllUser", method = RequestMethod.POST)
    public String getAllUser(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey,
            HttpServletRequest request) {
        String app_Key = getAppKey(access_token, appKey, request);
        String ip = getIp(request);

        String time = EpointDateUtil.getCurrentDate("yyyy-MM-dd hh:mm:ss");
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===开始获取用户信息全量数据：" + time);
        }
        // The returned payload is not written to the debug log here, unlike the single-record
        // lookups, so large full-data results stay out of the log.
        String rtnValue = new AppOrganizationService().getAllUser(app_Key, NEEDIP ? ip : "");
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===成功获取用户信息全量数据：" + time);
        }

        return rtnValue;
    }

    /**
     * Full user configuration data for the resolved app key, with the client IP passed only under
     * NEEDIP.
     */
    @ApiOperation(value = "获取用户配置信息全量数据")
    @RequestMapping(value = "/getAllUserConfig", method = RequestMethod.POST)
    public String getAllUserConfig(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey,
            HttpServletRequest request) {
        String app_Key = getAppKey(access_token, appKey, request);
        String ip = getIp(request);

        String time = EpointDateUtil.getCurrentDate("yyyy-MM-dd hh:mm:ss");
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===开始获取用户配置信息全量数据：" + time);
        }
        String rtnValue = new AppOrganizationService().getAllUserConfig(app_Key, NEEDIP ? ip : "");
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===成功获取用户配置信息全量数据：" + time);
        }

        return rtnValue;
    }

    /**
     * Forwards to the service's getUserConfigSubscribeInfo with the resolved key and optional IP
     * and returns its string as is.
     */
    @ApiOperation(value = "获取用户配置订阅范围")
    @RequestMapping(value = "/getUserConfigSubscribeInfo", method = RequestMethod.POST)
    public String getUserConfigSubscribeInfo(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey,
            HttpServletRequest request) {
        String app_Key = getAppKey(access_token, appKey, request);
        String ip = getIp(request);
        String time = EpointDateUtil.getCurrentDate("yyyy-MM-dd hh:mm:ss");
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===开始获取获取用户配置订阅范围：" + time);
        }
        String rtnValue = new AppOrganizationService().getUserConfigSubscribeInfo(app_Key, NEEDIP ? ip : "");
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===成功获取获取用户配置订阅范围：" + time);
        }
        return rtnValue;
    }

    /**
     * Counterpart of getUserConfigSubscribeInfo for system parameter configuration, using the same
     * key resolution and IP rule.
     */
    @ApiOperation(value = " 获取系统参数配置订阅范围")
    @RequestMapping(value = "/getFrameConfigSubscribeInfo", method = RequestMethod.POST)
    public String getFrameConfigSubscribeInfo(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey,
            HttpServletRequest request) {
        String app_Key = getAppKey(access_token, appKey, request);
        String ip = getIp(request);

        String time = EpointDateUtil.getCurrentDate("yyyy-MM-dd hh:mm:ss");
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===开始获取系统参数配置订阅范围：" + time);
        }
        String rtnValue = new AppOrganizationService().getFrameConfigSubscribeInfo(app_Key, NEEDIP ? ip : "");
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===成功获取系统参数配置订阅范围：" + time);
        }

        return rtnValue;
    }

    /**
     * Full role category data for the caller; like the other full-data reads it differs from its
     * siblings only in the service method called.
     */
    @ApiOperation(value = "获取角色类别全量数据")
    @RequestMapping(value = "/getAllRoleType", method = RequestMethod.POST)
    public String getAllRoleType(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey,
            HttpServletRequest request) {
        String app_Key = getAppKey(access_token, appKey, request);
        String ip = getIp(request);

        String time = EpointDateUtil.getCurrentDate("yyyy-MM-dd hh:mm:ss");
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===开始获取角色类别全量数据：" + time);
        }
        String rtnValue = new AppOrganizationService().getAllRoleType(app_Key, NEEDIP ? ip : "");
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===成功获取角色类别全量数据：" + time);
        }
        return rtnValue;
    }

    /**
     * Full role data for the resolved app key, with the IP added only when NEEDIP is set.
     */
    @ApiOperation(value = "获取角色信息全量数据")
    @RequestMapping(value = "/getAllRole", method = RequestMethod.POST)
    public String getAllRole(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey,
            HttpServletRequest request) {
        String app_Key = getAppKey(access_token, appKey, request);
        String ip = getIp(request);

        String time = EpointDateUtil.getCurrentDate("yyyy-MM-dd hh:mm:ss");
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===开始获取角色信息全量数据：" + time);
        }
        String rtnValue = new AppOrganizationService().getAllRole(app_Key, NEEDIP ? ip : "");
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===成功获取角色信息全量数据：" + time);
        }
        return rtnValue;
    }

    /**
     * Full address group data for the resolved app key.
     */
    @ApiOperation(value = "获取地址簿全量数据")
    @RequestMapping(value = "/getAllAddressGroup", method = RequestMethod.POST)
    public String getAllAddressGroup(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey,
            HttpServletRequest request) {
        String app_Key = getAppKey(access_token, appKey, request);
        String ip = getIp(request);

        String time = EpointDateUtil.getCurrentDate("yyyy-MM-dd hh:mm:ss");
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===开始获取地址簿全量数据：" + time);
        }
        String rtnValue = new AppOrganizationService().getAllAddressGroup(app_Key, NEEDIP ? ip : "");
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===成功获取地址簿全量数据：" + time);
        }
        return rtnValue;
    }

    /**
     * Full address book data for the resolved app key; the result is returned without inspection.
     */
    @ApiOperation(value = "获取通讯录全量数据")
    @RequestMapping(value = "/getAllAddressBook", method = RequestMethod.POST)
    public String getAllAddressBook(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey,
            HttpServletRequest request) {
        String app_Key = getAppKey(access_token, appKey, request);
        String ip = getIp(request);

        String time = EpointDateUtil.getCurrentDate("yyyy-MM-dd hh:mm:ss");
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===开始获取通讯录全量数据：" + time);
        }
        String rtnValue = new AppOrganizationService().getAllAddressBook(app_Key, NEEDIP ? ip : "");
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===成功获取通讯录全量数据：" + time);
        }
        return rtnValue;
    }

    /**
     * Full user-to-role relation data for the resolved app key.
     */
    @ApiOperation(value = "获取用户角色关系全量数据")
    @RequestMapping(value = "/getAllUserRole", method = RequestMethod.POST)
    public String getAllUserRole(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey,
            HttpServletRequest request) {
        String app_Key = getAppKey(access_token, appKey, request);
        String ip = getIp(request);

        String time = EpointDateUtil.getCurrentDate("yyyy-MM-dd hh:mm:ss");
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===开始获取用户角色关系全量数据：" + time);
        }
        String rtnValue = new AppOrganizationService().getAllUserRole(app_Key, NEEDIP ? ip : "");
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===成功获取用户角色关系全量数据：" + time);
        }
        return rtnValue;
    }

    /**
     * Full part-time department assignment data for the resolved app key.
     */
    @ApiOperation(value = "获取兼职信息全量数据")
    @RequestMapping(value = "/getAllSecondOu", method = RequestMethod.POST)
    public String getAllSecondOu(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey,
            HttpServletRequest request) {
        String app_Key = getAppKey(access_token, appKey, request);
        String ip = getIp(request);

        String time = EpointDateUtil.getCurrentDate("yyyy-MM-dd hh:mm:ss");
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===开始获取兼职信息全量数据：" + time);
        }
        String rtnValue = new AppOrganizationService().getAllSecondOu(app_Key, NEEDIP ? ip : "");
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===成功获取兼职信息全量数据：" + time);
        }
        return rtnValue;
    }

    /**
     * Full secret-level data for the resolved app key.
     */
    @ApiOperation(value = "获取密级Level全量数据")
    @RequestMapping(value = "/getAllFrameSecretLevel", method = RequestMethod.POST)
    public String getAllFrameSecretLevel(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey,
            HttpServletRequest request) {
        String app_Key = getAppKey(access_token, appKey, request);
        String ip = getIp(request);

        String time = EpointDateUtil.getCurrentDate("yyyy-MM-dd hh:mm:ss");
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===开始获取密级level全量数据：" + time);
        }
        String rtnValue = new AppOrganizationService().getAllFrameSecretLevel(app_Key, NEEDIP ? ip : "");
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===成功获取密级level全量数据：" + time);
        }
        return rtnValue;
    }

    /**
     * Returns the app's sync flag from the service. First it records which context path and remote
     * address called with this key, so one key used by several deployments shows up as an error
     * log. The recorded history never changes the value returned.
     */
    @ApiOperation(value = "获取应用标志位")
    @RequestMapping(value = "/getAppSyncFlag", method = RequestMethod.POST)
    public String getAppSyncFlag(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey,
            HttpServletRequest request) {
        String app_Key = getAppKey(access_token, appKey, request);
        if (log.isDebugEnabled()) {
            log.debug("开始获取app标志位=============appKey=" + app_Key);
        }

        //记录调用当前appKey的应用（contextPath与ip）
        Object histroy = EHCacheUtil.get(INCREMENT_HISTROY + "_" + app_Key);
        // Starts empty and is either replaced by the cached list below or filled and stored as the
        // first history for this key.
        List<Map<String, String>> incrementHistroyList = new ArrayList<>();

        // Taken from the servlet API's remote address and context path, not from getIp, so the
        // address recorded here can differ from the one the other endpoints log.
        String currentIp = request.getRemoteAddr();
        String currentContextPath = request.getContextPath();

        if (histroy != null) {
            // Locks on the cached list itself, so threads that receive the same instance update it
            // one at a time. The list is changed in place and not put back, so each update lasts
            // only as long as the cache keeps returning this instance.
            synchronized (histroy) {
            incrementHistroyList = (List<Map<String, String>>) histroy;
            // History is only compared once more than two entries exist. With one or two entries
            // the current caller is just appended, so the list grows to three before any warning
            // can fire.
            if (incrementHistroyList.size() > 2) {
                Map<String, String> historyMap = new HashMap<>();
                Set<String> historySet = new HashSet<>();
                // Merges every entry: historySet collects each context path, and historyMap keeps
                // one address per path, later entries overwriting earlier ones.
                for (Map<String, String> hMap : incrementHistroyList) {
                    historySet.addAll(hMap.keySet());
                    historyMap.putAll(hMap);
                }

                Map<String, String> currentMap = new HashMap<>();
                // A blank context path is not added to the set and leaves currentMap empty, so
                // that call cannot itself trigger the warning.
                if (StringUtil.isNotBlank(currentContextPath)) {
                    historySet.add(currentContextPath);
                    currentMap.put(currentContextPath, currentIp);
                    historyMap.putAll(currentMap);
                }
                //出现多个contextPath时告警
                if (historySet.size() > 1) {
                    // Example: entries {/a=ip1}, {/a=ip1}, {/b=ip2} and a call from /a give two
                    // paths, so the error lists /a(ip1);/b(ip2); in the HashSet's iteration order.
                    StringBuilder histroyBuilder = new StringBuilder();
                    for (String contextPath : historySet) {
                        histroyBuilder.append(contextPath + "(" + historyMap.get(contextPath) + ");");
                    }
                    log.error("=====警告:当前appKey(" + app_Key + ")可能被多台应用接入:" + histroyBuilder.toString() + "=======");

                    //移除第一个，添加当前的
                    incrementHistroyList.remove(0);
                    // After a warning the list stays at three entries, the oldest dropped and the
                    // current one added; when the current context path is blank an empty map is
                    // added. When all paths match, nothing is removed or added and the list stays
                    // as it was.
                    incrementHistroyList.add(currentMap);

                }
            } else {
                if (StringUtil.isNotBlank(currentContextPath)) {
                    Map<String, String> currentMap = new HashMap<>();
                    currentMap.put(currentContextPath, currentIp);
                    incrementHistroyList.add(currentMap);
                }
            }
            }
        } else {
            // First call for this key: the new list holds at most the current entry and is put
            // into the cache. This branch takes no lock.
            if (StringUtil.isNotBlank(currentContextPath)) {
                Map<String, String> currentMap = new HashMap<>();
                currentMap.put(currentContextPath, currentIp);
                incrementHistroyList.add(currentMap);
            }
            EHCacheUtil.put(INCREMENT_HISTROY + "_" + app_Key, incrementHistroyList);
        }

        // The flag lookup uses only the resolved key; no IP is passed here regardless of NEEDIP.
        String rtnValue = new AppOrganizationService().getAppSyncFlag(app_Key);
        if (log.isDebugEnabled()) {
            log.debug("获取标志位成功，标志位=" + rtnValue);
        }
        return rtnValue;
    }

    @ApiOperation(value = "获取所有的增量数据")
    @RequestMapping(value = "/getAllIncrement", method = RequestMethod.POST)
    public String getAllIncrement(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey,
            HttpServletRequest request) {
        String app_Key = getAppKey(access_token, appKey, request);
        String ip = getIp(request);
        String time = EpointDateUtil.getCurrentDate("yyyy-MM-dd hh:mm:ss");
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===开始获取增量数据：" + time);
        }
        // Read through WebUtil by name, so these need no declaration in the method signature. The
        // callBackSupport parameter is carried on as hasCallBack.
        String frameRoleType = WebUtil.getRequestParameterStr(request,
                "frameRoleType");
        String frameRole = WebUtil.getRequestParameterStr(request, "frameRole");
        String frameAddressGroup = WebUtil.getRequestParameterStr(request,
                "frameAddressGroup");
        String frameSecretLevel = WebUtil.getRequestParameterStr(request,
                "frameSecretLevel");
        String frameUserConfig = WebUtil.getRequestParameterStr(request,
                "frameUserConfig");
        String hasCallBack = WebUtil.getRequestParameterStr(request,
                "callBackSupport");
        if (log.isDebugEnabled()) {
            log.debug("获取增量数据附加参数===========frameRoleType=" + frameRoleType + ";frameRole="
                    + frameRole + ";frameAddressGroup" + frameAddressGroup + ";frameSecretLevel"
                    + frameSecretLevel + ";frameUserConfig" + frameUserConfig);
        }
        // Argument order matters: key, the five frame option values, the callback flag, true, then
        // the optional IP; swapping the option strings would send one type's setting under
        // another's name.
        String rtnValue = new AppOrganizationService().getAllIncrement(app_Key,
                frameRoleType, frameRole, frameAddressGroup, frameSecretLevel, frameUserConfig,
                hasCallBack, true, NEEDIP ? ip : "");

        if (log.isDebugEnabled()) {
            log.debug("获取增量数据成功==========增量数据=" + rtnValue);
        }
        return rtnValue;
    }

    /**
     * Same service call as getAllIncrement, but all six option values are null and the eighth
     * argument is false. Per the operation notes, the snapshot is advanced by a separate call to
     * updateIncrementSnapShot.
     */
    @ApiOperation(value = "获取所有的增量数据（不更新快照）", notes = "快照更新由接口updateIncrementSnapShot 来触发（供第三方接入）")
    @RequestMapping(value = "/getAllIncrementNotUpdate", method = RequestMethod.POST)
    public String getAllIncrementNotUpdate(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey,
            HttpServletRequest request) {
        String app_Key = getAppKey(access_token, appKey, request);
        String ip = getIp(request);
        String time = EpointDateUtil.getCurrentDate("yyyy-MM-dd hh:mm:ss");
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===开始获取增量数据(不更新快照)：" + time);
        }
        // No WebUtil reads happen here, so option parameters a caller sends to this endpoint are
        // ignored.
        String rtnValue = new AppOrganizationService().getAllIncrement(app_Key,
                null, null, null, null, null, null, false, NEEDIP ? ip : "");

        if (log.isDebugEnabled()) {
            log.debug("获取增量数据成功==========增量数据=" + rtnValue);
        }
        return rtnValue;
    }

    /**
     * Paired with getAllIncrementNotUpdate according to its notes: the caller fetches the
     * increment first and then calls this with the same key to update the snapshot.
     */
    @ApiOperation(value = "更新增量数据快照", notes = "配合增量数据接口getAllIncrementNotUpdate使用（供第三方接入）")
    @RequestMapping(value = "/updateIncrementSnapShot", method = RequestMethod.POST)
    public String updateIncrementSnapShot(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey,
            HttpServletRequest request) {
        String app_Key = getAppKey(access_token, appKey, request);
        String ip = getIp(request);
        String time = EpointDateUtil.getCurrentDate("yyyy-MM-dd hh:mm:ss");
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===开始更新增量快照：" + time);
        }
        String rtnValue = new AppOrganizationService().updateIncrementSnapShot(app_Key, NEEDIP ? ip : "");
        if (log.isDebugEnabled()) {
            // Only the service's return value is logged here; the start line carries the key, IP
            // and time.
            log.debug(rtnValue);
        }
        return rtnValue;
    }

    /**
     * Passes the user and extended-info JSON strings straight to the service, which does the
     * parsing. No app key or IP is resolved for this write.
     */
    @ApiOperation("更新用户信息（不包含照片）")
    @RequestMapping(value = "/updateFrameUser", method = RequestMethod.POST)
    public String updateFrameUser(
            @RequestParam("userJsonStr") String userJsonStr,
            @RequestParam("userExtendJsonStr") String userExtendJsonStr,
            @RequestParam(value = "access_token", required = false) String access_token) {
        if (log.isDebugEnabled()) {
            log.debug("修改用户" + userJsonStr + "=====" + userExtendJsonStr);
        }
        String rtnValue = new AppOrganizationService().updateFrameUser(userJsonStr,
                userExtendJsonStr);
        if (log.isDebugEnabled()) {
            log.debug("修改成功=========返回数据=====" + rtnValue);
        }
        return rtnValue;
    }

    /**
     * Same inputs as updateFrameUser but routed to the service's insert method; both JSON strings
     * are required parameters.
     */
    @ApiOperation("新增用户（不包含照片）")
    @RequestMapping(value = "/insertFrameUser", method = RequestMethod.POST)
    public String insertFrameUser(@RequestParam("userJsonStr") String userJsonStr,
                                  @RequestParam("userExtendJsonStr") String userExtendJsonStr){
        if (log.isDebugEnabled()) {
            log.debug("新增用户" + userJsonStr + "=====" + userExtendJsonStr);
        }
        String rtnValue = new AppOrganizationService().insertFrameUser(userJsonStr,userExtendJsonStr);
        if (log.isDebugEnabled()) {
            log.debug("新增成功=========返回数据=====" + rtnValue);
        }
        return rtnValue;
    }

    /**
     * Deletes by the required userGuid alone, without app key resolution; the service's result
     * string is returned unchanged.
     */
    @ApiOperation("根据UserGuid删除用户")
    @RequestMapping(value = "/deleteUserByUserGuid", method = RequestMethod.POST)
    public String deleteUserByUserGuid(@RequestParam("userGuid") String userGuid){
        if (log.isDebugEnabled()) {
            log.debug("删除用户" + userGuid + "=====");
        }
        String rtnValue = new AppOrganizationService().deleteUserByUserGuid(userGuid);
        if (log.isDebugEnabled()) {
            log.debug("删除成功=========返回数据=====" + rtnValue);
        }
        return rtnValue;
    }

    /**
     * The JSON parameter must be sent under the exact name userSecoudOuJsonStr; its content is
     * parsed by the service.
     */
    @ApiOperation("新增用户兼职")
    @RequestMapping(value = "/insertFrameUserSecondOU", method = RequestMethod.POST)
    public String insertFrameUserSecondOU(@RequestParam("userSecoudOuJsonStr") String userSecoudOuJsonStr){
        if (log.isDebugEnabled()) {
            log.debug("新增用户兼职" + userSecoudOuJsonStr + "=====");
        }
        String rtnValue = new AppOrganizationService().insertFrameUserSecondOU(userSecoudOuJsonStr);
        if (log.isDebugEnabled()) {
            log.debug("新增成功=========返回数据=====" + rtnValue);
        }
        return rtnValue;
    }

    /**
     * Uses the same userSecoudOuJsonStr parameter as the insert, handed to the service's update
     * method.
     */
    @ApiOperation("更新用户兼职")
    @RequestMapping(value = "/updateFrameUserSecondOU", method = RequestMethod.POST)
    public String updateFrameUserSecondOU(@RequestParam("userSecoudOuJsonStr") String userSecoudOuJsonStr){
        if (log.isDebugEnabled()) {
            log.debug("更新用户兼职" + userSecoudOuJsonStr + "=====");
        }
        String rtnValue = new AppOrganizationService().updateFrameUserSecondOU(userSecoudOuJsonStr);
        if (log.isDebugEnabled()) {
            log.debug("更新成功=========返回数据=====" + rtnValue);
        }
        return rtnValue;
    }

    /**
     * Both userGuid and ouGuid are required; together they pick the single part-time record the
     * service returns.
     */
    @ApiOperation("获取用户兼职")
    @RequestMapping(value = "/getFrameUserSecondOU", method = RequestMethod.POST)
    public String getFrameUserSecondOU(@RequestParam("userGuid") String userGuid,
                                       @RequestParam("ouGuid") String ouGuid){
        if (log.isDebugEnabled()) {
            log.debug("获取单个用户兼职记录" + userGuid + "," + ouGuid + "=====");
        }
        String rtnValue = new AppOrganizationService().getFrameUserSecondOU(userGuid, ouGuid);
        if (log.isDebugEnabled()) {
            log.debug("获取单个用户兼职记录=========返回数据=====" + rtnValue);
        }
        return rtnValue;
    }

    /**
     * Takes the same userSecoudOuJsonStr payload as insert and update and hands it to the
     * service's delete method.
     */
    @ApiOperation("删除用户兼职")
    @RequestMapping(value = "/deleteFrameUserSecondOU", method = RequestMethod.POST)
    public String deleteFrameUserSecondOU(@RequestParam("userSecoudOuJsonStr") String userSecoudOuJsonStr){
        if (log.isDebugEnabled()) {
            log.debug("删除用户兼职" + userSecoudOuJsonStr + "=====");
        }
        String rtnValue = new AppOrganizationService().deleteFrameUserSecondOU(userSecoudOuJsonStr);
        if (log.isDebugEnabled()) {
            log.debug("删除成功=========返回数据=====" + rtnValue);
        }
        return rtnValue;
    }

    /**
     * Removes a user's part-time assignments for several departments at once; ouGuidListJsonStr is
     * a JSON string the service parses into the department list.
     */
    @ApiOperation("删除用户兼职（按用户Guid、用户所兼职部门GuidList删）")
    @RequestMapping(value = "/deleteUserRelation", method = RequestMethod.POST)
    public String deleteUserRelation(@RequestParam("userGuid") String userGuid,
                                     @RequestParam("ouGuidListJsonStr") String ouGuidListJsonStr){
        if (log.isDebugEnabled()) {
            log.debug("删除用户userGuid的兼职" + ouGuidListJsonStr + "=====");
        }
        String rtnValue = new AppOrganizationService().deleteUserRelation(userGuid, ouGuidListJsonStr);
        if (log.isDebugEnabled()) {
            log.debug("删除成功=========返回数据=====" + rtnValue);
        }
        return rtnValue;
    }

    /**
     * 添加用户角色关系.
     *
     * @param frameUserRoleRelationStr
     * @return String
     */
    @ApiOperation("新增用户角色关系")
    @RequestMapping(value = "/insertFrameUserRoleRelation", method = RequestMethod.POST)
    public String insertFrameUserRoleRelation(@RequestParam("frameUserRoleRelationStr") String frameUserRoleRelationStr) {
        if (log.isDebugEnabled()) {
            log.debug("新增用户角色关系" + frameUserRoleRelationStr + "=====");
        }
        // The relation JSON string is passed through unparsed; its format is defined by the
        // service.
        String rtnValue = new AppOrganizationService().insertFrameUserRoleRelation(frameUserRoleRelationStr);
        if (log.isDebugEnabled()) {
            log.debug("新增成功=========返回数据=====" + rtnValue);
        }
        return rtnValue;
    }
    /**
     * Mirror of insertFrameUserRoleRelation using the same frameUserRoleRelationStr parameter
     * name.
     */
    @ApiOperation("删除用户角色关系")
    @RequestMapping(value = "/deleteFrameUserRoleRelation", method = RequestMethod.POST)
    public String deleteFrameUserRoleRelation(@RequestParam("frameUserRoleRelationStr") String frameUserRoleRelationStr) {
        if (log.isDebugEnabled()) {
            log.debug("删除用户角色关系" + frameUserRoleRelationStr + "=====");
        }
        String rtnValue = new AppOrganizationService().deleteFrameUserRoleRelation(frameUserRoleRelationStr);
        if (log.isDebugEnabled()) {
            log.debug("删除成功=========返回数据=====" + rtnValue);
        }
        return rtnValue;
    }

    /**
     * Streams a user's stored picture. When the user or picture is missing it still answers, with
     * an empty body, type image/jpeg and the placeholder file name.
     */
    @ApiOperation("获取用户照片")
    @RequestMapping(value = "/getUserImage", method = RequestMethod.POST)
    public byte[] getUserImage(@RequestParam("userGuid") String userGuid, HttpServletResponse response) {
        if (log.isDebugEnabled()) {
            log.debug("获取某个人的照片流======userguid=" + userGuid);
        }
        // Defaults used when no extended info or no picture exists; each is overridden
        // independently below.
        byte[] content = new byte[0];
        String type = "image/jpeg";
        String fileName = "无照片";
        // The user service is looked up from the container on each call rather than held in a
        // field.
        IUserService frameUserService = (IUserService) ContainerFactory.getContainInfo()
                .getComponent(IUserService.class);
        // Loads the extended info together with the picture bytes. A null result keeps all three
        // defaults.
        FrameUserExtendInfo extendInfo = frameUserService.getUserExtendInfoWithPicContent(userGuid);
        if (extendInfo != null) {
            if (extendInfo.getPicContent() != null) {
                content = extendInfo.getPicContent();
            }
            // A blank stored content type keeps image/jpeg, so the suffix below is then derived
            // from image/jpeg.
            if (StringUtil.isNotBlank(extendInfo.getPicContentType())) {
                type = extendInfo.getPicContentType();
            }
            // The file name is only changed when the user record is found: the display name plus
            // the suffix ImageUtil maps from the content type.
            FrameUser user = frameUserService.getUserByUserField("userGuid", userGuid);
            if (user != null) {
                fileName = user.getDisplayName() + ImageUtil.getImgSuffix(type);
            }
        }
        // WebUtil writes the bytes, name and content type to the response; the final false is
        // passed as given.
        WebUtil.respose(response, content, fileName, type, false);
        return null; // 内容已写入应答
    }

    /**
     * Like getUserImage but reads the stored attachment through getUserPicContentNative. The file
     * name comes from the stored attachment name instead of the display name.
     */
    @ApiOperation("获取用户照片（原始未压缩）")
    @RequestMapping(value = "/getUserImageNative", method = RequestMethod.POST)
    public Object getUserImageNative(@RequestParam("userGuid") String userGuid, HttpServletResponse response) {
        if (log.isDebugEnabled()) {
            log.debug("获取某个人的照片流(原始未压缩值)======userguid=" + userGuid);
        }
        // Declared as Object so it can hold either the empty byte array default or whatever the
        // storage object's getContent returns.
        Object content = new byte[0];
        String type = "image/jpeg";
        String fileName = "无照片.jpg";
        IUserService frameUserService = (IUserService) ContainerFactory.getContainInfo()
                .getComponent(IUserService.class);
        FrameAttachStorage extendInfo = frameUserService.getUserPicContentNative(userGuid);
        if (extendInfo != null) {
            if (extendInfo.getContent() != null) {
                content = extendInfo.getContent();
            }
            if (StringUtil.isNotBlank(extendInfo.getContentType())) {
                type = extendInfo.getContentType();
            }
            // A blank stored attachment name keeps the placeholder, which here already carries a
            // .jpg suffix.
            if (StringUtil.isNotBlank(extendInfo.getAttachFileName())) {
                fileName = extendInfo.getAttachFileName();
            }
        }
        WebUtil.respose(response, content, fileName, type, false);
        return null; // 内容已写入应答
    }

    /**
     * Deletes the stored picture for userGuid through the service and returns its result directly,
     * without a result log line.
     */
    @ApiOperation("删除用户照片")
    @RequestMapping(value = "/deleteUserImage", method = RequestMethod.POST)
    public String deleteUserImage(@RequestParam("userGuid") String userGuid) {
        if (log.isDebugEnabled()) {
            log.debug("删除用户照片======userguid=" + userGuid);
        }
        return new AppOrganizationService().deleteUserImage(userGuid);
    }

    /**
     * Reads the uploaded file from the multipart wrapper of the request and hands its stream, with
     * contentType and userGuid, to the service.
     */
    @ApiOperation("上传用户照片")
    @RequestMapping(value = "/uploadUserImage", method = RequestMethod.POST)
    public String uploadUserImage(HttpServletRequest request,
            @RequestParam("contentType") String contentType,
            @RequestParam("userGuid") String userGuid) {
        if (log.isDebugEnabled()) {
            log.debug("上传用户照片======contentType=" + contentType + "=====userGuid=" + userGuid);
        }

        // The cast expects WebUtil to return a MultipartRequest; the stream opened from it is not
        // closed in this method.
        MultipartRequest req = (MultipartRequest) WebUtil.getMultipartRequest(request);
        InputStream in = req.getFileInputStream();
        return new AppOrganizationService().uploadUserImage(in, contentType, userGuid);
    }

    /**
     * Same flow as uploadUserImage, but both contentType and userGuid are optional, so either may
     * reach the service as null.
     */
    @ApiOperation("上传用户个性签名照片")
    @RequestMapping(value = "/uploadUserSignImage", method = RequestMethod.POST)
    public String uploadUserSignImage(HttpServletRequest request,
            @RequestParam(value = "contentType", required = false) String contentType,
            @RequestParam(value = "userGuid", required = false) String userGuid) {
        if (log.isDebugEnabled()) {
            log.debug("上传用户签名======contentType=" + contentType + "=====userGuid=" + userGuid);
        }

        MultipartRequest req = (MultipartRequest) WebUtil.getMultipartRequest(request);
        InputStream in = req.getFileInputStream();
        return new AppOrganizationService().uploadUserSignImage(in, contentType, userGuid);
    }

    /**
     * Deletes the signature image for the required userGuid through the service.
     */
    @ApiOperation("删除用户个性签名照片")
    @RequestMapping(value = "/deleteUserSignImage", method = RequestMethod.POST)
    public String deleteUserSignImage(@RequestParam("userGuid") String userGuid) {
        if (log.isDebugEnabled()) {
            log.debug("删除用户个性签名照片======userGuid=" + userGuid);
        }
        return new AppOrganizationService().deleteUserSignImage(userGuid);
    }

    /**
     * Finds the user's signature attachment, tagged userSign, and writes its bytes to the response
     * by hand rather than through WebUtil.respose.
     */
    @ApiOperation("获取用户个性签名照片")
    @RequestMapping(value = "/getUserSignImage", method = RequestMethod.POST)
    public byte[] getUserSignImage(@RequestParam("userGuid") String userGuid,
            HttpServletResponse response) {
        if (log.isDebugEnabled()) {
            log.debug("获取某个人的个性签名照片流======userGuid=" + userGuid);
        }
        byte[] content = new byte[0];
        String type = "image/jpeg";
        String fileName = "无照片";
        IAttachService attachService = (IAttachService) ContainerFactory.getContainInfo()
                .getComponent(IAttachService.class);
        // The query object matches attachments whose client guid is the user and whose tag is
        // userSign; the setter names are used as the entity defines them.
        FrameAttachInfo info = new FrameAttachInfo();
        info.setCliengGuid(userGuid);
        info.setCliengTag("userSign");
        // Both null arguments are passed unchanged; the first element of the result is the one
        // served.
        List<FrameAttachStorage> total = attachService.getAttachList(info, null, null);
        if (total != null && !total.isEmpty()) {
            FrameAttachStorage attach = total.get(0);
            // The stored content is read fully into memory by FileManagerUtil before writing. A
            // null content keeps the empty array.
            if (attach.getContent() != null) {
                content = FileManagerUtil.getContentFromInputStream(attach.getContent());
            }
            // The name changes whenever at least one attachment exists, even if its content was
            // null. Example: userGuid u1 gives the signature prefix followed by u1.
            fileName = "用户个性签名" + userGuid;
        }
        // Logs the list size when a list came back and a failure line when it is null; neither
        // path stops the response being written.
        if (total != null) {
            if (log.isDebugEnabled()) {
                log.debug("获取某个人的个性签名照片流list的大小=======" + total.size());
            }
        }
        else {
            if (log.isDebugEnabled()) {
                log.debug("获取某个人的个性签名照片流失败");
            }
        }
        OutputStream os = null;
        try {
            // The output stream is obtained first, then reset clears any status, headers and
            // buffered data before the new headers are set.
            os = response.getOutputStream();
            response.reset();
            // The name is URL-encoded as UTF-8 so non-ASCII characters survive in the header.
            response.setHeader("Content-Disposition", "attachment; filename=" + URLEncoder.encode(fileName, "UTF-8"));
            // The charset suffix is appended to whatever type is used, for example image/jpeg;
            // charset=utf-8.
            response.setContentType(type + "; charset=utf-8");
            os.write(content);
            os.flush();
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        finally {
            // The stream is closed in finally whether or not the write succeeded; a close failure
            // is only logged.
            if (os != null)
                try {
                    os.close();
                }
                catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
        }
        return null; // 内容已写入应答
    }

    /**
     * Only userGuid is logged; newPwd goes to the service and is never written to the log here.
     */
    @ApiOperation("修改用户密码")
    @RequestMapping(value = "/updateUserPassWord", method = RequestMethod.POST)
    public String updateUserPassWord(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey,
            @RequestParam("userGuid") String userGuid, @RequestParam("newPwd") String newPwd) {
        if (log.isDebugEnabled()) {
            log.debug("修改用户密码=======userGuid=" + userGuid);
        }
        String result = new AppOrganizationService().updateUserPassWord(userGuid, newPwd);
        if (log.isDebugEnabled()) {
            log.debug("返回值=" + result);
        }
        return result;
    }

    /**
     * userGuid and ouGuid are both optional and reach the service's getUserRolesByUserguid as null
     * when absent.
     */
    @RequestMapping(value = "/getUserRoles", method = RequestMethod.POST)
    public String getUserRoles(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey,
            @RequestParam(value = "userGuid", required = false) String userGuid,
            @RequestParam(value = "ouGuid", required = false) String ouGuid) {
        if (log.isDebugEnabled()) {
            log.debug("获取用户角色====userGuid=" + userGuid + " ouGuid=" + ouGuid);
        }
        String result = new AppOrganizationService().getUserRolesByUserguid(userGuid, ouGuid);
        if (log.isDebugEnabled()) {
            log.debug("返回值=" + result);
        }
        return result;
    }

    /**
     * Reports, for one user or for every user of a department, the MD5 id of the first userPicture
     * attachment. The map is keyed by user guid.
     */
    @SuppressWarnings("unchecked")
    @ApiOperation("判断用户是否有自己上传头像")
    @RequestMapping(value = "/judgeUserPic", method = RequestMethod.POST)
    public String judgeUserPic(@RequestParam(value = "userGuid", required = false) String userguid,
            @RequestParam(value = "ouGuid", required = false) String ouguid,
            HttpServletRequest request) {
        // A raw HashMap, hence the unchecked suppression; keys are user guids and values MD5 ids
        // or "error".
        Map resultMap = new HashMap();
        IUserService frameUserService = (IUserService) ContainerFactory.getContainInfo()
                .getComponent(IUserService.class);
        // A non-blank ouguid switches to the department listing, and userGuid is then ignored.
        if (StringUtil.isNotBlank(ouguid)) {
            // The listing arguments are passed as fixed values; each listed user is checked for a
            // picture.
            List<FrameUser> list = frameUserService.getUserListByOuGuidWithNotEnabled(ouguid, null, null,
                    null, false, true, false, 1);
            List<FrameAttachInfo> frameAttachlist;
            if (list != null) {
                for (FrameUser user : list) {
                    frameAttachlist = getListWithPhoto(user.getUserGuid());
                    // Users with no userPicture attachment get no entry, so the result contains
                    // only users who have one.
                    if (!frameAttachlist.isEmpty()) {
                        // A blank MD5 id on the first attachment is reported as "error" instead of
                        // being left out.
                        String md5 = StringUtil.isNotBlank(frameAttachlist.get(0).getMd5ID()) ? frameAttachlist
                                .get(0).getMd5ID() : "error";

                        resultMap.put(user.getUserGuid(), md5);
                    }
                }
            }
        }
        else {
            List<FrameAttachInfo> frameAttachlist = getListWithPhoto(userguid);
            if (!frameAttachlist.isEmpty()) {
                String md5 = StringUtil.isNotBlank(frameAttachlist.get(0).getMd5ID()) ? frameAttachlist
                        .get(0).getMd5ID() : "error";
                // With a blank ouguid the single userguid is checked; if it is absent it is passed
                // on as null.
                resultMap.put(userguid, md5);
            }
        }
        // Braces are stripped from HashMap.toString, so {u1=abc, u2=error} becomes u1=abc,
        // u2=error, and an empty map gives the empty string.
        return resultMap.toString().replace("{", "").replace("}", "");
    }

    /**
     * The required carNum is matched by the service for the resolved key. The client IP is only
     * logged and is not passed, even under NEEDIP.
     */
    @ApiOperation(value = "根据车牌号获取用户信息")
    @RequestMapping(value = "/listUserByCarNum", method = RequestMethod.POST)
    public String listUserByCarNum(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey,
            @RequestParam(value = "carNum", required = true) String carNum,
            HttpServletRequest request) {
        String app_Key = getAppKey(access_token, appKey, request);
        String ip = getIp(request);

        String time = EpointDateUtil.getCurrentDate("yyyy-MM-dd hh:mm:ss");
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===开始根据用户车牌号获取用户信息：" + time + "=====carNum=" + carNum);
        }

        String rtnValue = new AppOrganizationService().listUserByCarNum(app_Key, carNum);
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===成功获取用户信息：" + time);
        }

        return rtnValue;
    }

    /**
     * Full account relation data for the resolved app key, with the IP passed only under NEEDIP.
     */
    @ApiOperation(value = "获取所有的账号关联关系信息")
    @RequestMapping(value = "/getAllAccountRelation", method = RequestMethod.POST)
    public String getAllAccountRelation(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey,
            HttpServletRequest request) {
        String app_Key = getAppKey(access_token, appKey, request);
        String ip = getIp(request);

        String time = EpointDateUtil.getCurrentDate("yyyy-MM-dd hh:mm:ss");
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===开始获取兼职信息全量数据：" + time);
        }
        String rtnValue = new AppOrganizationService().getAllAccountRelation(app_Key, NEEDIP ? ip : "");
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===成功获取兼职信息全量数据：" + time);
        }
        return rtnValue;
    }

    /**
     * Department update: both the department and extended-info JSON strings are required and
     * parsed by the service.
     */
    @ApiOperation("更新部门信息")
    @RequestMapping(value = "/updateFrameOU", method = RequestMethod.POST)
    public String updateFrameOU(
            @RequestParam("ouJsonStr") String ouJsonStr,
            @RequestParam("ouExtendJsonStr") String ouExtendJsonStr) {
        if (log.isDebugEnabled()) {
            log.debug("修改部门" + ouJsonStr + "=====" + ouExtendJsonStr);
        }
        String rtnValue = new AppOrganizationService().updateFrameOU(ouJsonStr,
                ouExtendJsonStr);
        if (log.isDebugEnabled()) {
            log.debug("修改成功=========返回数据=====" + rtnValue);
        }
        return rtnValue;
    }

    /**
     * Department insert with the same two JSON parameters as updateFrameOU.
     */
    @ApiOperation("新增部门信息")
    @RequestMapping(value = "/insertFrameOU", method = RequestMethod.POST)
    public String insertFrameOU(
            @RequestParam("ouJsonStr") String ouJsonStr,
            @RequestParam("ouExtendJsonStr") String ouExtendJsonStr) {
        if (log.isDebugEnabled()) {
            log.debug("新增部门" + ouJsonStr + "=====" + ouExtendJsonStr);
        }
        String rtnValue = new AppOrganizationService().insertFrameOU(ouJsonStr, ouExtendJsonStr);
        if (log.isDebugEnabled()) {
            log.debug("新增成功=========返回数据=====" + rtnValue);
        }
        return rtnValue;
    }

    /**
     * Deletes the department identified by the required ouGuid; no app key is resolved.
     */
    @ApiOperation("删除部门")
    @RequestMapping(value = "/deleteOUByOUGuid", method = RequestMethod.POST)
    public String deleteOUByOUGuid(
            @RequestParam("ouGuid") String ouGuid) {
        if (log.isDebugEnabled()) {
            log.debug("删除部门" + ouGuid + "=====");
        }
        String rtnValue = new AppOrganizationService().deleteOUByOUGuid(ouGuid);
        if (log.isDebugEnabled()) {
            log.debug("删除成功=========返回数据=====" + rtnValue);
        }
        return rtnValue;
    }

    /**
     * The caller supplies the config record's guid as well as its owner, name and value; all four
     * are required.
     */
    @ApiOperation("新增用户配置信息")
    @RequestMapping(value = "/insertUserConfig", method = RequestMethod.POST)
    public String insertUserConfig(
            @RequestParam("userConfigGuid") String userConfigGuid,
            @RequestParam("belongUserGuid") String belongUserGuid,
            @RequestParam("configName") String configName,
            @RequestParam("configValue") String configValue) {
        if (log.isDebugEnabled()) {
            log.debug("新增用户配置" + configName + "=====");
        }
        String rtnValue = new AppOrganizationService().insertUserConfig(userConfigGuid,
                belongUserGuid, configName, configValue);
        if (log.isDebugEnabled()) {
            log.debug("新增成功=========返回数据=====" + rtnValue);
        }
        return rtnValue;
    }

    /**
     * Updates by owner and config name; no record guid is needed here, unlike insertUserConfig.
     */
    @ApiOperation("更新用户配置信息")
    @RequestMapping(value = "/updateUserConfig", method = RequestMethod.POST)
    public String updateUserConfig(
            @RequestParam("belongUserGuid") String belongUserGuid,
            @RequestParam("configName") String configName,
            @RequestParam("configValue") String configValue) {
        if (log.isDebugEnabled()) {
            log.debug("更新用户配置" + configName + "=====");
        }
        String rtnValue = new AppOrganizationService().updateUserConfig(belongUserGuid,
                configName, configValue);
        if (log.isDebugEnabled()) {
            log.debug("更新成功=========返回数据=====" + rtnValue);
        }
        return rtnValue;
    }

    /**
     * The owner is sent as userGuid here, where insert and update name it belongUserGuid.
     */
    @ApiOperation("删除用户配置")
    @RequestMapping(value = "/deleteUserConfig", method = RequestMethod.POST)
    public String deleteUserConfig(
            @RequestParam("userGuid") String userGuid,
            @RequestParam("configName") String configName) {
        if (log.isDebugEnabled()) {
            log.debug("删除用户配置" + configName + "=====");
        }
        String rtnValue = new AppOrganizationService().deleteUserConfig(userGuid, configName);
        if (log.isDebugEnabled()) {
            log.debug("删除成功=========返回数据=====" + rtnValue);
        }
        return rtnValue;
    }

    /**
     * The system parameter JSON is passed with an app key resolved without token or parameter
     * input. The key comes from the request's client id, else from the token lookup called with
     * null, else it is null.
     */
    @ApiOperation("新增系统参数信息")
    @RequestMapping(value = "/insertFrameConfig", method = RequestMethod.POST)
    public String insertFrameConfig(
            @RequestParam("frameConfigStr") String frameConfigStr,
            HttpServletRequest request) {
        if (log.isDebugEnabled()) {
            log.debug("新增系统参数" + frameConfigStr + "=====");
        }
        // getAppKey is called inline with nulls, so a caller's appKey parameter cannot influence
        // which app this write is attributed to.
        String rtnValue = new AppOrganizationService().insertFrameConfig(frameConfigStr, getAppKey(null, null, request));
        if (log.isDebugEnabled()) {
            log.debug("新增成功=========返回数据=====" + rtnValue);
        }
        return rtnValue;
    }

    /**
     * Update counterpart of insertFrameConfig with the same null-argument key resolution.
     */
    @ApiOperation("更新系统参数信息")
    @RequestMapping(value = "/updateFrameConfig", method = RequestMethod.POST)
    public String updateFrameConfig(
            @RequestParam("frameConfigStr") String frameConfigStr,
            HttpServletRequest request) {
        if (log.isDebugEnabled()) {
            log.debug("更新系统参数" + frameConfigStr + "=====");
        }
        String rtnValue = new AppOrganizationService().updateFrameConfig(frameConfigStr, getAppKey(null, null, request));
        if (log.isDebugEnabled()) {
            log.debug("更新成功=========返回数据=====" + rtnValue);
        }
        return rtnValue;
    }

    /**
     * Deletes by configName, again attributing the change to the key from getAppKey(null, null,
     * request).
     */
    @ApiOperation("删除系统参数信息")
    @RequestMapping(value = "/deleteFrameConfig", method = RequestMethod.POST)
    public String deleteFrameConfig(
            @RequestParam("configName") String configName,
            HttpServletRequest request) {
        if (log.isDebugEnabled()) {
            log.debug("删除系统参数" + configName + "=====");
        }
        String rtnValue = new AppOrganizationService().deleteFrameConfig(configName, getAppKey(null, null, request));
        if (log.isDebugEnabled()) {
            log.debug("删除成功=========返回数据=====" + rtnValue);
        }
        return rtnValue;
    }

    /**
     * Commission record insert; the JSON string is parsed by the service.
     */
    @ApiOperation("新增代理人信息")
    @RequestMapping(value = "/insertFrameCommissionSet", method = RequestMethod.POST)
    public String insertFrameCommissionSet(
            @RequestParam("frameCommissionSetStr") String frameCommissionSetStr) {
        if (log.isDebugEnabled()) {
            log.debug("新增代理人" + frameCommissionSetStr + "=====");
        }
        String rtnValue = new AppOrganizationService().insertFrameCommissionSet(frameCommissionSetStr);
        if (log.isDebugEnabled()) {
            log.debug("新增成功=========返回数据=====" + rtnValue);
        }
        return rtnValue;
    }

    /**
     * Commission record update with the same JSON parameter name as the insert.
     */
    @ApiOperation("更新代理人信息")
    @RequestMapping(value = "/updateFrameCommissionSet", method = RequestMethod.POST)
    public String updateFrameCommissionSet(
            @RequestParam("frameCommissionSetStr") String frameCommissionSetStr) {
        if (log.isDebugEnabled()) {
            log.debug("更新代理人" + frameCommissionSetStr + "=====");
        }
        String rtnValue = new AppOrganizationService().updateFrameCommissionSet(frameCommissionSetStr);
        if (log.isDebugEnabled()) {
            log.debug("更新成功=========返回数据=====" + rtnValue);
        }
        return rtnValue;
    }

    /**
     * Deletes the commission record named by the required commissionGuid.
     */
    @ApiOperation("删除代理人信息")
    @RequestMapping(value = "/deleteFrameCommissionSet", method = RequestMethod.POST)
    public String deleteFrameCommissionSet(
            @RequestParam("commissionGuid") String commissionGuid) {
        if (log.isDebugEnabled()) {
            log.debug("删除代理人" + commissionGuid + "=====");
        }
        String rtnValue = new AppOrganizationService().deleteFrameCommissionSet(commissionGuid);
        if (log.isDebugEnabled()) {
            log.debug("删除成功=========返回数据=====" + rtnValue);
        }
        return rtnValue;
    }

    /**
     * Records a wrong-old-password attempt for loginId under the resolved app key; platform is
     * optional and may reach the service as null.
     */
    @ApiOperation("保存 '密码修改' 原密码输错次数状态")
    @RequestMapping(value = "/savePwdEditStatus", method = RequestMethod.POST)
    public String savePwdEditStatus(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey,
            @RequestParam("loginId") String loginId,
            @RequestParam(value = "platform", required = false) String platform,
            HttpServletRequest request) {
        String app_Key = getAppKey(access_token, appKey, request);
        String ip = getIp(request);
        String time = EpointDateUtil.getCurrentDate("yyyy-MM-dd hh:mm:ss");
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===开始校验密码:" + time);
        }
        // The IP is only logged; the service receives key, loginId and platform.
        String rtnValue = new AppOrganizationService().savePwdEditStatus(app_Key, loginId, platform);
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===成功校验密码：" + time + ";" + rtnValue);
        }
        return rtnValue;
    }

    /**
     * Clears the counter kept by savePwdEditStatus for the same key and loginId; per the operation
     * text it runs after a successful login or a correct entry.
     */
    @ApiOperation("清空 '密码修改' 原密码输错次数状态(在登录成功以及输对一次后要执行)")
    @RequestMapping(value = "/clearPwdEditStatus", method = RequestMethod.POST)
    public String clearPwdEditStatus(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey,
            @RequestParam("loginId") String loginId,
            HttpServletRequest request) {
        String app_Key = getAppKey(access_token, appKey, request);
        String ip = getIp(request);
        String time = EpointDateUtil.getCurrentDate("yyyy-MM-dd hh:mm:ss");
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===开始校验密码:" + time);
        }
        String rtnValue = new AppOrganizationService().clearPwdEditStatus(app_Key, loginId);
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===成功校验密码：" + time + ";" + rtnValue);
        }
        return rtnValue;
    }

    /**
     * Both appSyncFlag and status are optional, so the service can receive a null Integer status.
     * The IP is added only under NEEDIP.
     */
    @ApiOperation("更新应用增量同步状态")
    @RequestMapping(value = "/updateAppSyncStatus", method = RequestMethod.POST)
    public String updateAppSyncStatus(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey,
            @RequestParam(value = "appSyncFlag", required = false) String appSyncFlag,
            @RequestParam(value = "status", required = false) Integer status,
            HttpServletRequest request) {
        String ip = getIp(request);
        String app_Key = getAppKey(access_token, appKey, request);
        if (log.isDebugEnabled()) {
            log.debug("===" + ip + "===开始更新增量同步状态:falg：" + appSyncFlag);
        }
        String rtnValue = new AppOrganizationService().updateAppSyncStatus(app_Key, appSyncFlag, status, NEEDIP ? ip : "");
        if (log.isDebugEnabled()) {
            log.debug("===" + ip + "===成功更新增量同步状态:" + rtnValue);
        }
        return rtnValue;
    }

    /**
     * Returns the service's string for the required groupGuid; token and appKey are accepted but
     * the lookup uses the guid alone.
     */
    @RequestMapping(value = "/getAddressGroupByGuid", method = RequestMethod.POST)
    public String getAddressGroupByGuid(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey,
            @RequestParam("groupGuid") String groupGuid) {
        if (log.isDebugEnabled()) {
            log.debug("getAddressGroupByGuid=======groupGuid=" + groupGuid);
        }
        String result = new AppOrganizationService().getAddressGroupByGuid(groupGuid);
        if (log.isDebugEnabled()) {
            log.debug("返回值=" + result);
        }
        return result;
    }

    /**
     * Uses the raw appKey parameter, not getAppKey, so a key carried only by the token or the
     * request's client id is not seen here.
     */
    @RequestMapping(value = "/listGroupGuidByAppkey", method = RequestMethod.POST)
    public String listGroupGuidByAppkey(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey) {
        if (log.isDebugEnabled()) {
            log.debug("listGroupGuidByAppkey=======appKey=" + appKey);
        }
        String result = new AppOrganizationService().listGroupGuidByAppkey(appKey);
        if (log.isDebugEnabled()) {
            log.debug("返回值=" + result);
        }
        return result;
    }

    /**
     * Lists the departments of the address group named by the required groupGuid.
     */
    @RequestMapping(value = "/listGroupOuByGroupGuid", method = RequestMethod.POST)
    public String listGroupOuByGroupGuid(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey,
            @RequestParam("groupGuid") String groupGuid) {
        if (log.isDebugEnabled()) {
            log.debug("listGroupOuByGroupGuid=======groupGuid=" + groupGuid);
        }
        String result = new AppOrganizationService().listGroupOuByGroupGuid(groupGuid);
        if (log.isDebugEnabled()) {
            log.debug("返回值=" + result);
        }
        return result;
    }

    /**
     * The primitive booleans become false when absent, since Spring maps a missing optional
     * boolean to false. level defaults to 0, while secretLevel and filterRule stay null.
     */
    @RequestMapping(value = "/listUserByOuGuid", method = RequestMethod.POST)
    public String listUserByOuGuid(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey,
            @RequestParam(value = "ouguid", required = false) String ouguid,
            @RequestParam(value = "roleGuid", required = false) String roleGuid,
            @RequestParam(value = "baseOuGuid", required = false) String baseOuGuid,
            @RequestParam(value = "userCondition", required = false) String userCondition,
            @RequestParam(value = "fetchOnlineUser", required = false) boolean fetchOnlineUser,
            @RequestParam(value = "partTimeOu", required = false) boolean partTimeOu,
            @RequestParam(value = "onlyCurrentBaseOu", required = false) boolean onlyCurrentBaseOu,
            @RequestParam(value = "level", required = false, defaultValue = "0") int level,
            @RequestParam(value = "secretLevel", required = false) Integer secretLevel,
            @RequestParam(value = "filterRule", required = false) String filterRule) {
        if (log.isDebugEnabled()) {
            log.debug("listUserByOuGuid=======ouguid=" + ouguid + "roleGuid=" + roleGuid + "baseOuGuid=" + baseOuGuid + "userCondition=" + userCondition + "fetchOnlineUser=" + fetchOnlineUser + "partTimeOu=" + partTimeOu
                    + "onlyCurrentBaseOu=" + onlyCurrentBaseOu + "level=" + level + "secretLevel=" + secretLevel + "filterRule=" + filterRule);
        }
        // All ten filters are forwarded in declared order; reordering them here would silently
        // shift meanings in the service.
        String result = new AppOrganizationService().listUserByOuGuid(ouguid, roleGuid, baseOuGuid, userCondition, fetchOnlineUser, partTimeOu, onlyCurrentBaseOu, level, secretLevel, filterRule);
        if (log.isDebugEnabled()) {
            log.debug("返回值=" + result);
        }
        return result;
    }

    /**
     * Lists relations for the required userGuid through the service.
     */
    @RequestMapping(value = "/listUserRelation", method = RequestMethod.POST)
    public String listUserRelation(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey,
            @RequestParam("userGuid") String userGuid) {
        if (log.isDebugEnabled()) {
            log.debug("listUserRelation=======userGuid=" + userGuid);
        }
        String result = new AppOrganizationService().listUserRelation(userGuid);
        if (log.isDebugEnabled()) {
            log.debug("返回值=" + result);
        }
        return result;
    }

    /**
     * The parameter must be sent as JobGuid, capitalised exactly like that, since it is bound by
     * that name.
     */
    @RequestMapping(value = "/getFrameJobDetail", method = RequestMethod.POST)
    public String getFrameJobDetail(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey,
            @RequestParam("JobGuid") String JobGuid) {
        if (log.isDebugEnabled()) {
            log.debug("getFrameJobDetail=======JobGuid=" + JobGuid);
        }
        String result = new AppOrganizationService().getFrameJobDetail(JobGuid);
        if (log.isDebugEnabled()) {
            log.debug("返回值=" + result);
        }
        return result;
    }

    /**
     * Takes the same filters as listUserByOuGuid without secretLevel and filterRule; absent
     * booleans become false and level defaults to 0.
     */
    @RequestMapping(value = "/getUserCountByOuGuid", method = RequestMethod.POST)
    public String getUserCountByOuGuid(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey,
            @RequestParam(value = "ouguid", required = false) String ouguid,
            @RequestParam(value = "roleGuid", required = false) String roleGuid,
            @RequestParam(value = "baseOuGuid", required = false) String baseOuGuid,
            @RequestParam(value = "userCondition", required = false) String userCondition,
            @RequestParam(value = "fetchOnlineUser", required = false) boolean fetchOnlineUser,
            @RequestParam(value = "partTimeOu", required = false) boolean partTimeOu,
            @RequestParam(value = "onlyCurrentBaseOu", required = false) boolean onlyCurrentBaseOu,
            @RequestParam(value = "level", required = false, defaultValue = "0") int level) {
        if (log.isDebugEnabled()) {
            log.debug("getUserCountByOuGuid=======ouguid=" + ouguid + "roleGuid= " + roleGuid + "baseOuGuid= " + baseOuGuid + "userCondition= " + userCondition + "fetchOnlineUser= " + fetchOnlineUser + "partTimeOu= "
                    + partTimeOu + "onlyCurrentBaseOu= " + onlyCurrentBaseOu + "level= " + level);
        }
        String result = new AppOrganizationService().getUserCountByOuGuid(ouguid, roleGuid, baseOuGuid, userCondition, fetchOnlineUser, partTimeOu, onlyCurrentBaseOu, level);
        if (log.isDebugEnabled()) {
            log.debug("返回值=" + result);
        }
        return result;
    }

    /**
     * isDirect is a Boolean object, so when omitted the service receives null rather than false.
     */
    @RequestMapping(value = "/listOu", method = RequestMethod.POST)
    public String listOu(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey,
            @RequestParam(value = "ouname", required = false) String ouname,
            @RequestParam(value = "oushortname", required = false) String oushortname,
            @RequestParam(value = "parentouguid", required = false) String parentouguid,
            @RequestParam(value = "sortKey", required = false) String sortKey,
            @RequestParam(value = "sortBy", required = false) String sortBy,
            @RequestParam(value = "baseOuGuid", required = false) String baseOuGuid,
            @RequestParam(value = "isDirect", required = false) Boolean isDirect) {
        if (log.isDebugEnabled()) {
            log.debug("listOu=======ouname=" + ouname + "oushortname=" + oushortname + "parentouguid=" + parentouguid + "sortKey=" + sortKey + "sortBy=" + sortBy + "baseOuGuid=" + baseOuGuid + "isDirect=" + isDirect);
        }
        String result = new AppOrganizationService().listOu(ouname, oushortname, parentouguid, sortKey, sortBy, baseOuGuid, isDirect);
        if (log.isDebugEnabled()) {
            log.debug("返回值=" + result);
        }
        return result;
    }

    /**
     * Either parentGuid or parentName may be null; level defaults to 0 when not sent.
     */
    @RequestMapping(value = "/listDependOuByParentGuid", method = RequestMethod.POST)
    public String listDependOuByParentGuid(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey,
            @RequestParam(value = "parentGuid", required = false) String parentGuid,
            @RequestParam(value = "parentName", required = false) String parentName,
            @RequestParam(value = "level", required = false, defaultValue = "0") int level) {
        if (log.isDebugEnabled()) {
            log.debug("listDependOuByParentGuid=======parentGuid=" + parentGuid + "parentName=" + parentName + "level=" + level);
        }
        String result = new AppOrganizationService().listDependOuByParentGuid(parentGuid, parentName, level);
        if (log.isDebugEnabled()) {
            log.debug("返回值=" + result);
        }
        return result;
    }

    /**
     * startRow and pageSize both default to 0, which is forwarded as is to the service's paging.
     */
    @RequestMapping(value = "/getFrameJobList", method = RequestMethod.POST)
    public String getFrameJobList(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey,
            @RequestParam(value = "jobName", required = false) String jobName,
            @RequestParam(value = "belongDisplayName", required = false) String belongDisplayName,
            @RequestParam(value = "ouGuid", required = false) String ouGuid,
            @RequestParam(value = "startRow", required = false, defaultValue = "0") int startRow,
            @RequestParam(value = "pageSize", required = false, defaultValue = "0") int pageSize,
            @RequestParam(value = "sortKey", required = false) String sortKey,
            @RequestParam(value = "sortBy", required = false) String sortBy) {
        if (log.isDebugEnabled()) {
            log.debug("getFrameJobList=======jobName=" + jobName + "belongDisplayName=" + belongDisplayName + "ouGuid=" + ouGuid + "startRow=" + startRow + "pageSize=" + pageSize + "sortKey=" + sortKey + "sortBy=" + sortBy);
        }
        String result = new AppOrganizationService().getFrameJobList(jobName, belongDisplayName, ouGuid, startRow, pageSize, sortKey, sortBy);
        if (log.isDebugEnabled()) {
            log.debug("返回值=" + result);
        }
        return result;
    }

    /**
     * total is a primitive boolean, so it is false unless the caller sends a true value.
     */
    @RequestMapping(value = "/listJobByOu", method = RequestMethod.POST)
    public String listJobByOu(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey,
            @RequestParam(value = "ouguid", required = false) String ouguid,
            @RequestParam(value = "total", required = false) boolean total) {
        if (log.isDebugEnabled()) {
            log.debug("listJobByOu=======ouguid=" + ouguid + "total=" + total);
        }
        String result = new AppOrganizationService().listJobByOu(ouguid, total);
        if (log.isDebugEnabled()) {
            log.debug("返回值=" + result);
        }
        return result;
    }

    /**
     * No parameters reach the service; only the result is debug-logged.
     */
    @RequestMapping(value = "/getAllJob", method = RequestMethod.POST)
    public String getAllJob(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey) {
        String result = new AppOrganizationService().getAllJob();
        if (log.isDebugEnabled()) {
            log.debug("返回值=" + result);
        }
        return result;
    }

    /**
     * Forwards ouguid and a level that defaults to 0.
     */
    @RequestMapping(value = "/listOUByGuid", method = RequestMethod.POST)
    public String listOUByGuid(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey,
            @RequestParam(value = "ouguid", required = false) String ouguid,
            @RequestParam(value = "level", required = false, defaultValue = "0") int level) {
        if (log.isDebugEnabled()) {
            log.debug("listOUByGuid=======ouguid=" + ouguid + "level=" + level);
        }
        String result = new AppOrganizationService().listOUByGuid(ouguid, level);
        if (log.isDebugEnabled()) {
            log.debug("返回值=" + result);
        }
        return result;
    }

    /**
     * Lists part-time assignments for the required userGuid.
     */
    @RequestMapping(value = "/listFrameUserSecondOU", method = RequestMethod.POST)
    public String listFrameUserSecondOU(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey,
            @RequestParam("userGuid") String userGuid) {
        if (log.isDebugEnabled()) {
            log.debug("listFrameUserSecondOU=======userGuid=" + userGuid);
        }
        String result = new AppOrganizationService().listFrameUserSecondOU(userGuid);
        if (log.isDebugEnabled()) {
            log.debug("返回值=" + result);
        }
        return result;
    }

    /**
     * All five inputs are optional and forwarded as possibly null for the service's duplicate
     * check.
     */
    @RequestMapping(value = "/isExistSameGroup", method = RequestMethod.POST)
    public String isExistSameGroup(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey,
            @RequestParam(value = "groupGuid", required = false) String groupGuid,
            @RequestParam(value = "groupName", required = false) String groupName,
            @RequestParam(value = "userGuid", required = false) String userGuid,
            @RequestParam(value = "baseOuGuid", required = false) String baseOuGuid,
            @RequestParam(value = "appGuid", required = false) String appGuid) {
        if (log.isDebugEnabled()) {
            log.debug("isExistSameGroup=======groupGuid=" + groupGuid + "groupName=" + groupName + "userGuid=" + userGuid + "baseOuGuid=" + baseOuGuid + "appGuid=" + appGuid);
        }
        String result = new AppOrganizationService().isExistSameGroup(groupGuid, groupName, userGuid, baseOuGuid, appGuid);
        if (log.isDebugEnabled()) {
            log.debug("返回值=" + result);
        }
        return result;
    }

    /**
     * Uses the raw appKey parameter, not getAppKey, as the eighth service argument; orderNumber
     * defaults to 0 and ouguids is passed as the raw string.
     */
    @RequestMapping(value = "/insertFrameMyAddressGroup", method = RequestMethod.POST)
    public String insertFrameMyAddressGroup(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey,
            @RequestParam(value = "groupGuid", required = false) String groupGuid,
            @RequestParam(value = "groupName", required = false) String groupName,
            @RequestParam(value = "ownerUserGuid", required = false) String ownerUserGuid,
            @RequestParam(value = "belongBaseOuGuid", required = false) String belongBaseOuGuid,
            @RequestParam(value = "orderNumber", required = false, defaultValue = "0") int orderNumber,
            @RequestParam(value = "parentGroupGuid", required = false) String parentGroupGuid,
            @RequestParam(value = "ouguids", required = false) String ouguids,
            @RequestParam(value = "isFilter", required = false) String isFilter) {
        if (log.isDebugEnabled()) {
            log.debug("insertFrameMyAddressGroup=======groupGuid=" + groupGuid + "groupName=" + groupName + "ownerUserGuid=" + ownerUserGuid + "belongBaseOuGuid=" + belongBaseOuGuid + "orderNumber=" + orderNumber + "parentGroupGuid="
                    + parentGroupGuid + "ouguids=" + ouguids + "appKey=" + appKey + "isFilter=" + isFilter);
        }
        String result = new AppOrganizationService().insertFrameMyAddressGroup(groupGuid, groupName, ownerUserGuid, belongBaseOuGuid, orderNumber, parentGroupGuid, ouguids, appKey, isFilter);
        if (log.isDebugEnabled()) {
            log.debug("返回值=" + result);
        }
        return result;
    }

    /**
     * Counts child groups under parentGroupGuid for the given owner, base department and app guid,
     * all optional.
     */
    @RequestMapping(value = "/countAddressGroupsByParentGuid", method = RequestMethod.POST)
    public String countAddressGroupsByParentGuid(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey,
            @RequestParam(value = "parentGroupGuid", required = false) String parentGroupGuid,
            @RequestParam(value = "ownerUserGuid", required = false) String ownerUserGuid,
            @RequestParam(value = "baseOuGuid", required = false) String baseOuGuid,
            @RequestParam(value = "appGuid", required = false) String appGuid) {
        if (log.isDebugEnabled()) {
            log.debug("countAddressGroupsByParentGuid=======parentGroupGuid=" + parentGroupGuid + "ownerUserGuid=" + ownerUserGuid + "baseOuGuid=" + baseOuGuid + "appGuid=" + appGuid);
        }
        String result = new AppOrganizationService().countAddressGroupsByParentGuid(parentGroupGuid, ownerUserGuid,
                baseOuGuid, appGuid);
        if (log.isDebugEnabled()) {
            log.debug("返回值=" + result);
        }
        return result;
    }

    /**
     * Same four filters as countAddressGroupsByParentGuid, but returns the list instead of the
     * count.
     */
    @RequestMapping(value = "/listAddressGroupByParentGuid", method = RequestMethod.POST)
    public String listAddressGroupByParentGuid(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey,
            @RequestParam(value = "parentGroupGuid", required = false) String parentGroupGuid,
            @RequestParam(value = "ownerUserGuid", required = false) String ownerUserGuid,
            @RequestParam(value = "baseOuGuid", required = false) String baseOuGuid,
            @RequestParam(value = "appGuid", required = false) String appGuid) {
        if (log.isDebugEnabled()) {
            log.debug("listAddressGroupByParentGuid=======parentGroupGuid=" + parentGroupGuid + "ownerUserGuid=" + ownerUserGuid + "baseOuGuid=" + baseOuGuid + "appGuid=" + appGuid);
        }
        String result = new AppOrganizationService().listAddressGroupByParentGuid(parentGroupGuid, ownerUserGuid, baseOuGuid, appGuid);
        if (log.isDebugEnabled()) {
            log.debug("返回值=" + result);
        }
        return result;
    }

    /**
     * firstResult and maxResults default to 0. checkEnable and direct become false when absent.
     */
    @RequestMapping(value = "/paginatorUserViewByOuGuid", method = RequestMethod.POST)
    public String paginatorUserViewByOuGuid(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey,
            @RequestParam(value = "ouguid", required = false) String ouguid,
            @RequestParam(value = "displayname", required = false) String displayname,
            @RequestParam(value = "loginid", required = false) String loginid,
            @RequestParam(value = "ouname", required = false) String ouname,
            @RequestParam(value = "txtLink", required = false) String txtLink,
            @RequestParam(value = "baseOuGuid", required = false) String baseOuGuid,
            @RequestParam(value = "firstResult", required = false, defaultValue = "0") int firstResult,
            @RequestParam(value = "maxResults", required = false, defaultValue = "0") int maxResults,
            @RequestParam(value = "sortKey", required = false) String sortKey,
            @RequestParam(value = "sortBy", required = false) String sortBy,
            @RequestParam(value = "checkEnable", required = false) boolean checkEnable,
            @RequestParam(value = "direct", required = false) boolean direct) {
        // Logged at info level without a debug guard, so every call writes its full parameter set
        // to the log.
        log.info("paginatorUserViewByOuGuid===ouguid=" + ouguid + "displayname=" + displayname + "loginid=" + loginid + "ouname=" + ouname + "txtLink=" + txtLink + "baseOuGuid=" + baseOuGuid + "firstResult=" + firstResult
                + "maxResults=" + maxResults + "sortKey=" + sortKey + "sortBy=" + sortBy + "checkEnable=" + checkEnable + "direct=" + direct);
        String result = new AppOrganizationService().paginatorUserViewByOuGuid(ouguid, displayname, loginid, ouname, txtLink, baseOuGuid, firstResult, maxResults, sortKey, sortBy, checkEnable, direct);
        if (log.isDebugEnabled()) {
            log.debug("返回值=" + result);
        }
        return result;
    }

    /**
     * clientTag is required and first defaults to 0; the key comes from getAppKey with the usual
     * precedence.
     */
    @ApiOperation(value = "主动推送通用全量数据获取接口")
    @RequestMapping(value = "/listAllData", method = RequestMethod.POST)
    public String listAllData(@RequestParam(value = "appKey", required = false) String appKey,
            @RequestParam("clientTag") String clientTag,
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "first", required = false, defaultValue = "0") int first, HttpServletRequest request) {
        String key = getAppKey(access_token, appKey, request);
        if (log.isDebugEnabled()) {
            log.debug("获取全量业务数据" + clientTag + "=====appkey===" + key);
        }
        String result = new AppOrganizationService().listAllData(key, clientTag, first);
        if (log.isDebugEnabled()) {
            log.debug("获取全量业务数据成功");
        }
        return result;
    }

    /**
     * Client address as resolved by WebUtil.getClientIP; used for logging and, under NEEDIP,
     * passed to the service.
     */
    private String getIp(HttpServletRequest request) {
        return WebUtil.getClientIP(request);
    }

    /**
     * Resolves the calling app key in a fixed order: client id from the request token check, then
     * the app key mapped to access_token, then the raw appKey parameter. Example: a request whose
     * client id is appA, with a token for appB and appKey appC, yields appA.
     */
    private String getAppKey(String token, String appKey, HttpServletRequest request){
        // The empty default is overwritten at once by the client id lookup.
        String appkey = "";
        appkey=CheckTokenUtil.getClientId(request);
        if(StringUtil.isBlank(appkey)){
            appkey = new AppTokenImpl().getAppKeyByToken(token);
        }
        // When both lookups are blank the parameter is returned as is, so the result may be null.
        if(StringUtil.isBlank(appkey)){
            appkey = appKey;
        }
        return appkey;
    }

    /**
     * Returns the user's attachments filtered in place down to those tagged userPicture, keeping
     * their original order.
     */
    private List<FrameAttachInfo> getListWithPhoto(String userguid){
        IAttachService attachService = (IAttachService) ContainerFactory.getContainInfo()
                .getComponent(IAttachService.class);
        List<FrameAttachInfo> frameAttachlist = attachService.getAttachInfoListByGuid(userguid);
        for(int i=0;i<frameAttachlist.size();i++){
            // After each removal i is stepped back so the next element, which moved into slot i,
            // is examined. Example: tags userSign, userPicture, other leave only userPicture.
            if(!"userPicture".equals(frameAttachlist.get(i).getCliengTag())){
                frameAttachlist.remove(frameAttachlist.get(i));
                i--;
            }
        }
        return frameAttachlist;
    }

    /**
     * Opinion insert; the JSON string is parsed by the service.
     */
    @RequestMapping(value = "/insertOpinion", method = RequestMethod.POST)
    public String insertOpinion(@RequestParam("opinionJsonStr") String opinionJsonStr) {
        if (log.isDebugEnabled()) {
            log.debug("新增意见" + opinionJsonStr + "=====");
        }
        String rtnValue = new AppOrganizationService().insertOpinion(opinionJsonStr);
        if (log.isDebugEnabled()) {
            log.debug("新增成功=========返回数据=====" + rtnValue);
        }
        return rtnValue;
    }

    /**
     * The resolved key and IP are only logged. Paging uses first and pageSize, both defaulting to
     * 0.
     */
    @RequestMapping(value = "/paginatorPublicOpinion", method = RequestMethod.POST)
    public String paginatorPublicOpinion(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey,
            @RequestParam(value = "baseOuGuid", required = false) String baseOuGuid,
            @RequestParam(value = "text", required = false) String text,
            @RequestParam(value = "opinionGuid", required = false) String opinionGuid,
            @RequestParam(value = "first", required = false, defaultValue = "0") int first,
            @RequestParam(value = "pageSize", required = false, defaultValue = "0") int pageSize,
            HttpServletRequest request){
        String app_Key = getAppKey(access_token, appKey, request);
        String ip = getIp(request);
        String time = EpointDateUtil.getCurrentDate("yyyy-MM-dd hh:mm:ss");
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===开始获取公共意见数据：" + time);
        }
        String rtnValue = new AppOrganizationService().paginatorPublicOpinion(baseOuGuid, text, opinionGuid, first,pageSize);
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===成功获取公共意见数据：" + time);
        }
        return rtnValue;
    }

    /**
     * Per-user counterpart of paginatorPublicOpinion; the key and IP again serve only the debug
     * lines.
     */
    @RequestMapping(value = "/paginatorPrivateOpinion", method = RequestMethod.POST)
    public String paginatorPrivateOpinion(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey,
            @RequestParam(value = "userGuid", required = false) String userGuid,
            @RequestParam(value = "text", required = false) String text,
            @RequestParam(value = "first", required = false, defaultValue = "0") int first,
            @RequestParam(value = "pageSize", required = false, defaultValue = "0") int pageSize,
            HttpServletRequest request){
        String app_Key = getAppKey(access_token, appKey, request);
        String ip = getIp(request);
        String time = EpointDateUtil.getCurrentDate("yyyy-MM-dd hh:mm:ss");
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===开始获取个人意见数据：" + time);
        }
        String rtnValue = new AppOrganizationService().paginatorPrivateOpinion(userGuid, text, first,pageSize);
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===成功获取个人意见数据：" + time);
        }
        return rtnValue;
    }

    /**
     * Lists public opinions for baseOuGuid, which may be null.
     */
    @RequestMapping(value = "/listPublicOpinion", method = RequestMethod.POST)
    public String listPublicOpinion(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey,
            @RequestParam(value = "baseOuGuid", required = false) String baseOuGuid,
            HttpServletRequest request){
        String app_Key = getAppKey(access_token, appKey, request);
        String ip = getIp(request);
        String time = EpointDateUtil.getCurrentDate("yyyy-MM-dd hh:mm:ss");
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===开始获取公共意见数据：" + time);
        }
        String rtnValue = new AppOrganizationService().listPublicOpinion(baseOuGuid);
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===成功获取公共意见数据：" + time);
        }
        return rtnValue;
    }

    /**
     * Count of public opinions matching baseOuGuid and text, returned as the service's string.
     */
    @RequestMapping(value = "/countPubOpiCount", method = RequestMethod.POST)
    public String countPubOpiCount(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey,
            @RequestParam(value = "baseOuGuid", required = false) String baseOuGuid,
            @RequestParam(value = "text", required = false) String text,
            HttpServletRequest request){
        String app_Key = getAppKey(access_token, appKey, request);
        String ip = getIp(request);
        String time = EpointDateUtil.getCurrentDate("yyyy-MM-dd hh:mm:ss");
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===开始获取公共意见数量数据：" + time);
        }
        String rtnValue = new AppOrganizationService().countPubOpiCount(baseOuGuid,text);
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===成功获取公共意见数量数据：" + time);
        }
        return rtnValue;
    }
    /**
     * Existence check with the same two filters as countPubOpiCount.
     */
    @RequestMapping(value = "/isExistPubOpinion", method = RequestMethod.POST)
    public String isExistPubOpinion(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey,
            @RequestParam(value = "baseOuGuid", required = false) String baseOuGuid,
            @RequestParam(value = "text", required = false) String text,
            HttpServletRequest request){
        String app_Key = getAppKey(access_token, appKey, request);
        String ip = getIp(request);
        String time = EpointDateUtil.getCurrentDate("yyyy-MM-dd hh:mm:ss");
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===开始获取是否存在公共意见数据：" + time);
        }
        String rtnValue = new AppOrganizationService().isExistPubOpinion(baseOuGuid,text);
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===成功获取是否存在公共意见数据：" + time);
        }
        return rtnValue;
    }

    /**
     * Looks up opinions by userGuid; the resolved key and IP are only logged.
     */
    @RequestMapping(value = "/selectOpinionByUserGuid", method = RequestMethod.POST)
    public String selectOpinionByUserGuid(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey,
            @RequestParam(value = "userGuid", required = false) String userGuid,
            HttpServletRequest request){
        String app_Key = getAppKey(access_token, appKey, request);
        String ip = getIp(request);
        String time = EpointDateUtil.getCurrentDate("yyyy-MM-dd hh:mm:ss");
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===开始获取意见数据：" + time);
        }
        String rtnValue = new AppOrganizationService().selectOpinionByUserGuid(userGuid);
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===成功获取意见数据：" + time);
        }
        return rtnValue;
    }

    /**
     * Looks up one opinion by opinionGuid, which is optional and may reach the service as null.
     */
    @RequestMapping(value = "/selectOpinionByGuid", method = RequestMethod.POST)
    public String selectOpinionByGuid(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey,
            @RequestParam(value = "opinionGuid", required = false) String opinionGuid,
            HttpServletRequest request){
        String app_Key = getAppKey(access_token, appKey, request);
        String ip = getIp(request);
        String time = EpointDateUtil.getCurrentDate("yyyy-MM-dd hh:mm:ss");
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===开始获取意见数据：" + time);
        }
        String rtnValue = new AppOrganizationService().selectOpinionByGuid(opinionGuid);
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===成功获取意见数据：" + time);
        }
        return rtnValue;
    }

    /**
     * Deletes by opinionGuid; nothing here checks ownership, and the resolved key is used only for
     * logging.
     */
    @RequestMapping(value = "/deleteOpinion", method = RequestMethod.POST)
    public String deleteOpinion(
            @RequestParam(value = "access_token", required = false) String access_token,
            @RequestParam(value = "appKey", required = false) String appKey,
            @RequestParam(value = "opinionGuid", required = false) String opinionGuid,
            HttpServletRequest request){
        String app_Key = getAppKey(access_token, appKey, request);
        String ip = getIp(request);
        String time = EpointDateUtil.getCurrentDate("yyyy-MM-dd hh:mm:ss");
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===开始删除意见数据：" + time);
        }
        String rtnValue = new AppOrganizationService().deleteOpinion(opinionGuid);
        if (log.isDebugEnabled()) {
            log.debug(app_Key + "===" + ip + "===成功删除意见数据：" + time);
        }
        return rtnValue;
    }

    /**
     * Update counterpart of insertOpinion with the same opinionJsonStr parameter.
     */
    @RequestMapping(value = "/updateOpinion", method = RequestMethod.POST)
    public String updateOpinion(@RequestParam("opinionJsonStr") String opinionJsonStr) {
        if (log.isDebugEnabled()) {
            log.debug("更新意见" + opinionJsonStr + "=====");
        }
        String rtnValue = new AppOrganizationService().updateOpinion(opinionJsonStr);
        if (log.isDebugEnabled()) {
            log.debug("更新成功=========返回数据=====" + rtnValue);
        }
        return rtnValue;
    }

    /**
     * Fetches the commission handle record for the required commissionGuid.
     */
    @RequestMapping(value = "/getHandle", method = RequestMethod.POST)
    public String getHandle(@RequestParam("commissionGuid") String commissionGuid) {
        if (log.isDebugEnabled()) {
            log.debug("获取commissionGuid为"+commissionGuid+"的FrameCommissionHandle=====");
        }
        String rtnValue = new AppOrganizationService().getHandle(commissionGuid);
        if (log.isDebugEnabled()) {
            log.debug("成功=========返回数据=====" + rtnValue);
        }
        return rtnValue;
    }

    /**
     * Returns the message item guids the service associates with the commission.
     */
    @RequestMapping(value = "/selectMessageItemGuidBycommissionGuid", method = RequestMethod.POST)
    public String selectMessageItemGuidBycommissionGuid(@RequestParam("commissionGuid") String commissionGuid) {
        if (log.isDebugEnabled()) {
            log.debug("获取commissionGuid为"+commissionGuid+"的itemguidList=====");
        }
        String rtnValue = new AppOrganizationService().selectMessageItemGuidBycommissionGuid(commissionGuid);
        if (log.isDebugEnabled()) {
            log.debug("成功=========返回数据=====" + rtnValue);
        }
        return rtnValue;
    }

    /**
     * Removes handle records for the commission and the given messageItemsGuid; the names are
     * bound exactly as spelled.
     */
    @RequestMapping(value = "/delectMessageItemGuidBycommissionGuid", method = RequestMethod.POST)
    public String delectMessageItemGuidBycommissionGuid(@RequestParam("commissionGuid") String commissionGuid
    ,@RequestParam("messageItemsGuid") String messageItemsGuid) {
        if (log.isDebugEnabled()) {
            log.debug("删除commissionGuid为"+commissionGuid+",messageItemsGuid为"+messageItemsGuid+"的FrameCommissionHandle=====");
        }
        String rtnValue = new AppOrganizationService().delectMessageItemGuidBycommissionGuid(commissionGuid,messageItemsGuid);
        if (log.isDebugEnabled()) {
            log.debug("成功=========返回数据=====" + rtnValue);
        }
        return rtnValue;
    }

    /**
     * Removes handle records for the commission scoped by userguid and ouguid, all three required.
     */
    @RequestMapping(value = "/delectMessageItemGuidByOU", method = RequestMethod.POST)
    public String delectMessageItemGuidByOU(@RequestParam("commissionGuid") String commissionGuid
    ,@RequestParam("userguid") String userguid
    ,@RequestParam("ouguid") String ouguid) {
        if (log.isDebugEnabled()) {
            log.debug("删除commissionGuid为"+commissionGuid+",userguid为"+userguid+",ouguid为"+ouguid+"的FrameCommissionHandle=====");
        }
        String rtnValue = new AppOrganizationService().delectMessageItemGuidByOU(commissionGuid,userguid,ouguid);
        if (log.isDebugEnabled()) {
            log.debug("成功=========返回数据=====" + rtnValue);
        }
        return rtnValue;
    }

    /**
     * Existence check for a commission and message item pair; only commissionGuid appears in the
     * start log.
     */
    @RequestMapping(value = "/isExistsMessage", method = RequestMethod.POST)
    public String isExistsMessage(@RequestParam("commissionGuid") String commissionGuid
    ,@RequestParam("messageitemguid") String messageitemguid) {
        if (log.isDebugEnabled()) {
            log.debug("是否存在commissionGuid为"+commissionGuid+"的FrameCommissionHandle=====");
        }
        String rtnValue = new AppOrganizationService().isExistsMessage(commissionGuid,messageitemguid);
        if (log.isDebugEnabled()) {
            log.debug("成功=========返回数据=====" + rtnValue);
        }
        return rtnValue;
    }

    /**
     * Same inputs as isExistsMessage but routed to the service's isExistsMessageInfo.
     */
    @RequestMapping(value = "/isExistsMessageInfo", method = RequestMethod.POST)
    public String isExistsMessageInfo(@RequestParam("commissionGuid") String commissionGuid
    ,@RequestParam("messageitemguid") String messageitemguid) {
        if (log.isDebugEnabled()) {
            log.debug("是否存在commissionGuid为"+commissionGuid+",messageitemguid为"+messageitemguid+"的FrameCommissionHandle=====");
        }
        String rtnValue = new AppOrganizationService().isExistsMessageInfo(commissionGuid,messageitemguid);
        if (log.isDebugEnabled()) {
            log.debug("成功=========返回数据=====" + rtnValue);
        }
        return rtnValue;
    }

    /**
     * Checks the authorization of message mesGuid for commissionUserGuid through the service.
     */
    @RequestMapping(value = "/checkHandleDeal", method = RequestMethod.POST)
    public String checkHandleDeal(@RequestParam("commissionUserGuid") String commissionUserGuid
    ,@RequestParam("mesGuid") String mesGuid) {
        if (log.isDebugEnabled()) {
            log.debug("判断commissionUserGuid为"+commissionUserGuid+",mesGuid为"+mesGuid+"的事项授权=====");
        }
        String rtnValue = new AppOrganizationService().checkHandleDeal(commissionUserGuid,mesGuid);
        if (log.isDebugEnabled()) {
            log.debug("成功=========返回数据=====" + rtnValue);
        }
        return rtnValue;
    }

    /**
     * Inserts a commission handle from its JSON string, parsed by the service.
     */
    @RequestMapping(value = "/insertCommissionHandle", method = RequestMethod.POST)
    public String insertCommissionHandle(@RequestParam("frameCommissionHandleStr") String frameCommissionHandleStr) {
        if (log.isDebugEnabled()) {
            log.debug("新增FrameCommissionHandle" + frameCommissionHandleStr + "=====");
        }
        String rtnValue = new AppOrganizationService().insertCommissionHandle(frameCommissionHandleStr);
        if (log.isDebugEnabled()) {
            log.debug("成功=========返回数据=====" + rtnValue);
        }
        return rtnValue;
    }
}
