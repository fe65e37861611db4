/*
 * Throttles requests per path and per caller with in-memory counters, and can turn an overrun into
 * stored restrictions on the caller's mobile and ip. When the operationratelimit_enable setting is
 * "1", defense builds a memory key from the request path plus the session user guid (or the
 * session ip). It finds a rate-limit config for that user and path, or else the path-wide one, and
 * passes the key to consume. consume counts hits through calcRemaining and sets a _Flag entry once
 * the count passes maxcount. Depending on the config's policyenabled value, an over-limit request
 * is either logged and answered with a TooManyRequestsException carrying verification details, or
 * its mobile and ip are recorded as restricted and a RestrictedObjException is thrown; writes on
 * these paths are committed before the throw.
 */
package com.quaralia.basic.controller.authorize;

import com.quaralia.basic.authentication.UserSession;
import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.controller.SecurityDefenseLogCode;
import com.quaralia.core.EpointFrameDsManager;
import com.quaralia.core.annotation.scan.Authorize;
import com.quaralia.core.dto.Phase;
import com.quaralia.core.dto.RequestContext;
import com.quaralia.core.exception.enums.SecurityDefenseCodeEnum;
import com.quaralia.core.exception.security.RestrictedObjException;
import com.quaralia.core.exception.security.TooManyRequestsException;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.log.LogUtil;
import com.quaralia.core.utils.memory.MemoryUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.core.utils.web.SessionUtil;
import com.quaralia.core.utils.web.WebUtil;
import com.quaralia.frame.service.metadata.security.operationratelimit.api.IFrameOperateratelimitLogService;
import com.quaralia.frame.service.metadata.security.operationratelimit.api.IFrameOperationRatelimitConfigService;
import com.quaralia.frame.service.metadata.security.operationratelimit.entity.FrameOperateRatelimitConfig;
import com.quaralia.frame.service.metadata.security.operationratelimit.entity.FrameOperateratelimitLog;
import com.quaralia.frame.service.metadata.security.restrictedinfo.api.IRestrictedInfoService;
import com.quaralia.frame.service.metadata.systemparameters.api.IConfigService;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;

/**
 * 操作频率防御
 */
@Rest
@Authorize
public class OperationRatelimitDefense implements IAuthorize
{

    /**
     * 获取log日志
     */
    protected final static transient Logger log = LogUtil.getSLF4JLog(OperationRatelimitDefense.class);
    /**
     * Only the exact string "1" in operationratelimit_enable switches the check on; a blank or any
     * other value lets every request through untouched.
     */
    private static final String OPERATION_RATELIMIT_ENABLED = "1";
    /**
     * 校验结果的url rest服务 ，如果项目实际的请求路径不一致，需要在子类重写getVerifyUrl方法
     */
    private static final String SUCCESS_URL = "rest/frame/operationratelimit/validate";

    /**
     * 操作频率防御
     * @param requestContext 上下文信息
     * @param userSession 用户信息
     */
    @Override
    public String defense(RequestContext requestContext, UserSession userSession, Object action, String pageUrl) {

        // 1. 判断是否开启操作频率限制
        IConfigService jmfConfigservice = null;
        // With no action the config service is taken from the container; otherwise action is cast
        // to BaseController without a check, so it must be a controller.
        if (action == null) {
            jmfConfigservice = (IConfigService) ContainerFactory.getContainInfo()
                    .getComponent(IConfigService.class);
        }
        else {
            jmfConfigservice = ((BaseController) action).getConfigService();
        }
        String operationratelimitEnableStr = jmfConfigservice
                .getFrameConfigPropertiesPrior("operationratelimit_enable");
        // 若未开启操作频率限制则不进入拦截
        if (StringUtil.isNotBlank(operationratelimitEnableStr)
                && OPERATION_RATELIMIT_ENABLED.equals(operationratelimitEnableStr)) {

            // 2. 判断当前请求对象是否被操作频率限制接口限制
            // 初始化必要对象
            IRestrictedInfoService restrictedInfoService = (IRestrictedInfoService) ContainerFactory.getContainInfo()
                    .getComponent(IRestrictedInfoService.class);
            IFrameOperateratelimitLogService frameOperateratelimitLogService = (IFrameOperateratelimitLogService) ContainerFactory
                    .getContainInfo().getComponent(IFrameOperateratelimitLogService.class);
            IFrameOperationRatelimitConfigService frameOperationRatelimitConfigService = (IFrameOperationRatelimitConfigService) ContainerFactory
                    .getContainInfo().getComponent(IFrameOperationRatelimitConfigService.class);
            // 从session获取用户的基本信息
            String mobile = (String) SessionUtil.getUserSessionValue("mobile");
            // mobile and ip come from user session values and are both counted against and logged
            // or restricted; either may be blank, in which case that identity is skipped below.
            String ip = (String) SessionUtil.getUserSessionValue("ip");
            // 从session中获取用户标识
            ServletRequest request = requestContext.getReq();
            // The user guid comes from the HTTP session attribute userGuid, not from the
            // userSession parameter; with no session or a blank value the key uses the ip instead.
            HttpSession session = WebUtil.getSession();
            Object userGuid = null;
            String userGuidStr = null;
            if (session != null) {
                userGuid = session.getAttribute("userGuid");
                if (StringUtil.isNotBlank(userGuid)) {
                    userGuidStr = userGuid.toString();
                }
            }
            String keyStrWithUserGuid = "";
            String currentPathStr = "";
            // DTO requests are identified by their first two component-name parts joined with "/",
            // other requests by the request URI; this string is both the config lookup key and
            // part of the memory key.
            if (WebUtil.isDtoRequest((HttpServletRequest)request)) {
                String[] urlStrs = WebUtil.getComponentName((HttpServletRequest)request);
                currentPathStr = urlStrs[0] + "/" + urlStrs[1];
            }
            else {
                currentPathStr = WebUtil.getRequestURI((HttpServletRequest)request);
            }
            // Example: path "rest/a/b" and guid "u1" give FrameOperateRatelimitConfig_rest/a/b_u1,
            // so each user has a separate counter per path.
            if (StringUtil.isNotBlank(userGuidStr)) {
                keyStrWithUserGuid = "FrameOperateRatelimitConfig_" + keyGenerator(userGuidStr, currentPathStr);
            }
            else {
                // Without a user guid the key is the prefix plus the path, then "_" and the ip.
                keyStrWithUserGuid = "FrameOperateRatelimitConfig_" + keyGenerator(ip, currentPathStr);
            }
            // 通过当前用户和访问路径获取配置
            FrameOperateRatelimitConfig limitConfig = null;
            if (StringUtil.isNotBlank(userGuidStr)) {
                // The user-specific config is looked up only when a user guid is present.
                limitConfig = frameOperationRatelimitConfigService.getByUserGuidAndPageUrl(userGuidStr, currentPathStr);
            }
            // 若当前用户未查到配置信息，再获取配置通用的配置
            if (limitConfig == null) {
                // A null user guid asks for the config that applies to the path as a whole; if
                // neither config exists the request passes unchecked.
                limitConfig = frameOperationRatelimitConfigService.getByUserGuidAndPageUrl(null, currentPathStr);
            }
            // 检测当前请求是否已经被限制
            if (limitConfig != null) {
                // The numbers are turned into strings here and parsed back with Long.valueOf and
                // Integer.valueOf on the over-limit paths, so timeinterval, maxcount and
                // policyvalidperiod must hold integers by then.
                String timeintervalStr = limitConfig.getTimeinterval() + "";
                String maxcountStr = limitConfig.getMaxcount() + "";
                // policyenabled selects the mode: anything but "true" only throttles the key and
                // asks for verification, while "true" turns an overrun into restriction records on
                // mobile and ip.
                String policyenabled = limitConfig.getPolicyenabled().toString();
                String policyvalidperiod = limitConfig.getPolicyvalidperiod() + "";
                // mobile、ip 未被拒绝访问之前，首先查询出相关限制日志，判断当前请求是否符合: 已经触发用户限制策略 - 不再进行访问限制校验(拒绝策略事实上也要遵循时间窗口)
                if ("true".equals(policyenabled)
                        && restrictedInfoService.checkRestricted(mobile, ip, policyvalidperiod, timeintervalStr)) {
                    // An already restricted mobile or ip is rejected at once, before any counting,
                    // so requests made during the restriction do not reach the counter.
                    throw new RestrictedObjException(SecurityDefenseLogCode.getInstance().getMsg("E100014",
                            new Object[] {mobile, ip, policyvalidperiod}));
                }
                else if (!"true".equals(policyenabled)) {
                    // mobile、ip 未被策略性限制之前 - 检测用户是否已经被列入VIP

                    // 获取VIP标记的key
                    String keyTempVip = keyStrWithUserGuid + "_VIP";
                    // 若当前用户已被列入VIP,则直接通过，不做访问次数限制
                    if (!(MemoryUtil.isExist(keyTempVip) && MemoryUtil.getFromMemory(keyTempVip) != null)
                            || (MemoryUtil.getFromMemory(keyTempVip) != null
                                    && !"true".equals(MemoryUtil.getFromMemory(keyTempVip).toString()))) {
                        // 用户实际访问次数超过设置值(maxcount)时，进行拦截
                        if (StringUtil.isNotBlank(timeintervalStr) && StringUtil.isNotBlank(maxcountStr)) {
                            // Reached only when the key's _VIP memory entry is missing, null, or
                            // holds something other than "true"; a "true" entry skips counting
                            // entirely. consume returns false once more than maxcount requests
                            // have been counted, and keeps returning false while the _Flag entry
                            // set by that overrun exists.
                            if (!consume(keyStrWithUserGuid, Long.valueOf(timeintervalStr),
                                    Long.valueOf(maxcountStr))) {
                                // 若达到触发请求上限
                                // 先基于触发请求上限时间以及当前时间，确认记录的失效时间解锁得时间值(一方面用于前端提示，另一方面用于日志处理)
                                Calendar c = Calendar.getInstance();
                                c.setTime(new Date());
                                // The unlock time is now plus the larger of policyvalidperiod and
                                // timeinterval in seconds; for example 300 and 60 give now plus
                                // 300 seconds.
                                c.add(Calendar.SECOND,
                                        Integer.valueOf(policyvalidperiod) > Integer.valueOf(timeintervalStr)
                                                ? Integer.valueOf(policyvalidperiod)
                                                : Integer.valueOf(timeintervalStr));
                                // 记录用户的手机号码以及IP信息
                                if (StringUtil.isNotBlank(mobile)) {
                                    // One log row is written per non-blank identity, so a request
                                    // with both mobile and ip yields two rows with the same path
                                    // and unlock time.
                                    frameOperateratelimitLogService.insert(getFrameOperateratelimitLog(
                                            currentPathStr, "mobile", mobile, c.getTime()));
                                }
                                if (StringUtil.isNotBlank(ip)) {
                                    frameOperateratelimitLogService.insert(getFrameOperateratelimitLog(
                                            currentPathStr, "ip", ip, c.getTime()));
                                }
                                // 提前提交事务，保证后续导致事务回滚的异常抛出后，前述的设置不会因回滚操作而丢失
                                EpointFrameDsManager.commit();
                                // 准备返回结果，并进一步拦截处理
                                String resaultStr = JsonUtil
                                        .objectToJson(getExcResultMap(keyStrWithUserGuid, limitConfig));
                                // The message is JSON whose customverification field is itself a
                                // JSON string built by getExcResultMap around the same memory key.
                                throw new TooManyRequestsException(resaultStr);
                            }
                        }
                    }
                }
                else {
                    // In policy mode counting happens only when timeinterval and maxcount are both
                    // present; if either is blank the request falls through to the status update
                    // in the else branch.
                    if (StringUtil.isNotBlank(timeintervalStr) && StringUtil.isNotBlank(maxcountStr)
                            && !consume(keyStrWithUserGuid, Long.valueOf(timeintervalStr),
                                    Long.valueOf(maxcountStr))) {
                        // 若达到触发数据上限
                        // 先基于触发请求上限时间以及当前时间，确认记录的失效时间解锁得时间值(一方面用于前端提示，另一方面用于日志处理)
                        Calendar c = Calendar.getInstance();
                        c.setTime(new Date());
                        c.add(Calendar.SECOND,
                                Integer.valueOf(policyvalidperiod) > Integer.valueOf(timeintervalStr)
                                        ? Integer.valueOf(policyvalidperiod)
                                        : Integer.valueOf(timeintervalStr));
                        // 记录用户的手机号码以及IP信息，并列入限制记录
                        if (StringUtil.isNotBlank(mobile)) {
                            // Each non-blank identity is written to the restriction store with the
                            // current time as well as to the log, whereas the non-policy branch
                            // only logs.
                            restrictedInfoService.insertorupdate("mobile", mobile, new Date());
                            frameOperateratelimitLogService.insert(getFrameOperateratelimitLog(currentPathStr,
                                    "mobile", mobile, c.getTime()));
                        }
                        if (StringUtil.isNotBlank(ip)) {
                            restrictedInfoService.insertorupdate("ip", ip, new Date());
                            frameOperateratelimitLogService.insert(getFrameOperateratelimitLog(currentPathStr, "ip",
                                    ip, c.getTime()));
                        }
                        // 提前提交事务，保证后续导致事务回滚的异常抛出后，前述的设置不会因回滚操作而丢失
                        EpointFrameDsManager.commit();
                        // The message follows the longer wait: E100014 with policyvalidperiod when
                        // it exceeds timeinterval, otherwise E100015 with maxcount and
                        // timeinterval; 300 against 60 picks E100014.
                        if (Integer.valueOf(policyvalidperiod) > Integer.valueOf(timeintervalStr)) {
                            // 触发限制日志日志输出信息
                            throw new RestrictedObjException(SecurityDefenseLogCode.getInstance().getMsg("E100014",
                                    new Object[] {mobile, ip, policyvalidperiod}));
                        }
                        throw new RestrictedObjException(SecurityDefenseLogCode.getInstance().getMsg("E100015",
                                new Object[] {mobile, ip, maxcountStr, timeintervalStr}));
                    }
                    else {
                        // 单次访问次数未达上限 - 更新当前用户手机号、IP在限制记录库中的状态
                        if (StringUtil.isNotBlank(mobile)) {
                            // Runs on every policy-mode request that is within its limit or has no
                            // counting parameters, calling autoTerminateUpdate for each present
                            // identity and then committing.
                            restrictedInfoService.autoTerminateUpdate("mobile", mobile, new Date());
                        }
                        if (StringUtil.isNotBlank(ip)) {
                            restrictedInfoService.autoTerminateUpdate("ip", ip, new Date());
                        }
                        // 提前提交事务，保证后续导致事务回滚的异常抛出后，前述的设置不会因回滚操作而丢失
                        EpointFrameDsManager.commit();
                    }
                }

            }

        }

        // The method only ever returns null; blocking is done solely through the exceptions thrown
        // above.
        return null;
    }

    /**
     * 构造 FrameOperateratelimitLog 实体
     */
    private FrameOperateratelimitLog getFrameOperateratelimitLog(String lockurl, String locktype, String lockvalue,
            Date clearlocktime) {
        // Each log row gets a new random row guid and a lock time of now; clearlocktime is the
        // unlock time the caller computed.
        FrameOperateratelimitLog record = new FrameOperateratelimitLog();
        record.setRowguid(UUID.randomUUID().toString());
        record.setLockurl(lockurl);
        record.setLocktype(locktype);
        record.setLockvalue(lockvalue);
        record.setLocktime(new Date());
        record.setClearlocktime(clearlocktime);
        return record;
    }

    @Override
    public Phase getPhase() {
        return Phase.RESTOREVIEW_AFTER;
    }

    /**
     * Produces the path, then "_" and the guid or ip when that is non-blank; a blank one yields
     * the path alone, so all such callers on that path share one counter. 16 is only the builder's
     * starting capacity.
     */
    private String keyGenerator(String targetuserguid, String pageurl) {
        StringBuilder keyGuidBuilder = new StringBuilder(16);
        keyGuidBuilder.append(pageurl);
        if (StringUtil.isNotBlank(targetuserguid)) {
            keyGuidBuilder.append("_" + targetuserguid);
        }
        return keyGuidBuilder.toString();
    }

    /**
     * Returns true when the request may proceed. A null limit yields false, and so does a _Flag
     * entry equal to "true", without touching the counter. With limit 3 the first three calls
     * count 1 to 3 and pass; the fourth counts 4, gets -1, sets _Flag with interval as its expire
     * time, deletes _Counter and fails; calls while _Flag exists fail, and once it is gone
     * counting restarts at 1.
     */
    private boolean consume(final String key, final Long interval, final Long limit) {
        boolean resaultFlag = false;
        String subKey = key + "_Flag";
        if (Objects.nonNull(limit)) {
            if (!MemoryUtil.isExist(subKey) || !(MemoryUtil.isExist(subKey)
                    && (MemoryUtil.getFromMemory(subKey) != null && "true".equals(MemoryUtil.getFromMemory(subKey))))) {
                Long remaining = calcRemaining(key, interval, limit);
                if (remaining >= 0) {
                    resaultFlag = true;
                }
                else {
                    // 设置标记
                    MemoryUtil.insertToMemoryWithExpireTime(subKey, "true", interval.intValue());
                    // 清除计数
                    MemoryUtil.deleteFromMemory(key + "_Counter");
                }
            }
        }
        return resaultFlag;
    }

    /**
     * Increments key_Counter and returns limit minus the new count, floored at -1, so only results
     * of 0 or more mean the request is within the limit.
     */
    private long calcRemaining(String key, Long interval, Long limit) {
        long current = 0L;
        String subKey = key + "_Counter";
        // The class-level lock keeps the read, increment and write of the counter from
        // interleaving between threads of this JVM; it does not coordinate other processes.
        synchronized (OperationRatelimitDefense.class) {
        // A missing or null counter is seeded with "0"; the value is read back through string
        // concatenation because it may be the string seed or a Long stored by a previous
        // increment.
        if (!MemoryUtil.isExist(subKey) || MemoryUtil.getFromMemory(subKey) == null) {
            MemoryUtil.insertToMemory(subKey, "0");
        }
        String subKeyValue = MemoryUtil.getFromMemory(subKey) + "";
        current = Long.valueOf(subKeyValue) + 1;
        MemoryUtil.insertToMemory(subKey, current);
        // On each hit with a non-zero interval the counter is stored again with interval as its
        // expire time; an interval of 0 leaves it stored without one.
        if (interval != 0) {
            MemoryUtil.insertToMemoryWithExpireTime(subKey, current, interval.intValue());
        }
        }
        // With limit 5, count 5 gives 0 and passes, count 6 gives -1; larger overruns are also
        // clamped to -1.
        return Math.max(-1, limit - current);
    }

    /**
     * 自定义的防御处理返回结果信息
     */
    private Map<String, String> getExcResultMap(String keyTempStr, FrameOperateRatelimitConfig limitConfig) {
        // Builds a one-entry map whose customverification value is the details map already
        // serialized to JSON; the caller serializes this map again, so clients must parse that
        // field a second time.
        Map<String, String> resultMap = new HashMap<>();
        Map<String, Object> resultMapSub = new HashMap<>();
        resultMapSub.put("httpstatuscode", "429"); // 用于移动端与web端前端按照不同请求返回码进行进一步处理
        resultMapSub.put("mode", limitConfig.getVerificationmode()); // 校验方式
        String defensemsg = "您的访问存在安全问题，防御名称【" + SecurityDefenseCodeEnum.ESD100011.getDefenseName() + "】，防御编号【"
                + SecurityDefenseCodeEnum.ESD100011.getDefenseCode() + "】";
        resultMapSub.put("msgcontext", defensemsg + "，操作过于频繁，请在进行相应校验后继续。");
        resultMapSub.put("encode", null); // 相关加密结果值
        resultMapSub.put("verifyUrl", getVerifyUrl()); // 防止前端请求URL有差异，返回校验地址
        resultMapSub.put("operationratelimituuid", keyTempStr); // 返回uuid(供移动端传输到rest，即用户解除访问频率的程序方式)
        resultMap.put("customverification", JsonUtil.objectToJson(resultMapSub));
        return resultMap;
    }

    /**
     * 防止前端请求URL有差异，返回校验地址
     */
    protected String getVerifyUrl() {
        return SUCCESS_URL;
    }
}
