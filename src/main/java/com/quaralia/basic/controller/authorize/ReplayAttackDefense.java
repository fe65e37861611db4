/*
 * Rejects repeated and tampered submissions when the security_replayattack_defense_enable setting
 * is "1". Each pass hands the page a new SM4-encrypted token ("uuid;loginId;millis") through
 * refreshReplayAttachKey. A non-query request that carries a common DTO, or is an ntko call, must
 * send that token back. checkIsReplayAttack then decodes it, checks its owner and age, and looks
 * it up in the in-memory used-token cache. Upload requests keep a separate per-token set of file
 * names, so different files may share one token. A request that passes the replay check must still
 * carry a uid and an SM2-encrypted sign that match. Any nonblank verdict ends in a
 * SecurityInterceptException.
 */
package com.quaralia.basic.controller.authorize;

import com.quaralia.authenticator.module.OAuthCheckTokenInfo;
import com.quaralia.authenticator.utils.CheckTokenUtil;
import com.quaralia.basic.authentication.UserSession;
import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.controller.SecurityDefenseLogCode;
import com.quaralia.basic.faces.fileupload.MultipartRequest;
import com.quaralia.core.annotation.scan.Authorize;
import com.quaralia.core.dto.Component;
import com.quaralia.core.dto.CoreUtil;
import com.quaralia.core.dto.Phase;
import com.quaralia.core.dto.RequestContext;
import com.quaralia.core.exception.enums.SecurityDefenseCodeEnum;
import com.quaralia.core.exception.security.SecurityInterceptException;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.memory.MemoryUtil;
import com.quaralia.core.utils.security.DataEncryptionUtil;
import com.quaralia.core.utils.security.crypto.sm.sm2.SM2ClientUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.core.utils.web.WebUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.web.bind.annotation.RestController;

/**
 * 重放攻击防御
 */
@Authorize
public class ReplayAttackDefense implements IAuthorize
{

    /**
     * Maximum token age in milliseconds, compared with the timestamp inside the token:
     * 1000*60*60*24*7 = 604,800,000 ms, seven days, which still fits in an int.
     */
    public static final int REPLAYATTACKVALUE_MAXLIMITTIME = 1000 * 60 * 60 * 24 * 7;

    /**
     * Expiry passed to MemoryUtil for the used-token, upload-name and tamper-uid cache entries:
     * 60*15 = 900, in whatever unit insertToMemoryWithExpireTime takes.
     */
    public static final int REPLAYATTACKVALUE_LIMITTIME = 60 * 15;

    /**
     * 初始化一些默认不做防重复提交判断的方法名称开头
     */
    private static Set<String> defaultNotQueryMetodSet = new HashSet<String>();
    /**
     * Entries are lowercase because defense lowercases the cmd before the lookup. A listed cmd
     * skips the query-prefix loop, so it is always treated as state-changing and checked.
     */
    static
    {
        String[] defaultNotQueryMetodArray = { "getfileuploadmodel" };
        defaultNotQueryMetodSet = new HashSet<String>(Arrays.asList(defaultNotQueryMetodArray));

    }

    @Override
    public String defense(RequestContext requestContext, UserSession userSession, Object action, String pageUrl) {
        // An empty result means the request passes; any nonblank value set below is turned into
        // the exception at the end.
        String rtnValue = "";
        // Only the exact string "1" enables the check; any other value, including null, falls
        // straight through to the empty return.
        String enableReplayAttackDefence = ((BaseController) action).getConfigService()
                .getFrameConfigPropertiesPrior("security_replayattack_defense_enable");
        String cmd = requestContext.getCmd();
        // Only the part after the first dot is matched against method prefixes. For example,
        // "form.save" becomes "save", while "save" is kept as is.
        if (cmd.indexOf('.') != -1) {
            cmd = cmd.substring(cmd.indexOf('.') + 1, cmd.length());
        }
        if ("1".equals(enableReplayAttackDefence)) {
            String loginId = userSession.getLoginID();
            // 如果是oauth，loginId特殊处理一下
            if (StringUtil.isBlank(loginId)) {
                // Token-based calls have no session login id, so it is taken from the checked
                // OAuth token. If that is also absent, loginId stays blank, and
                // checkIsReplayAttack then accepts a token of any owner.
                OAuthCheckTokenInfo oAuthCheckTokenInfo = CheckTokenUtil.getCheckTokenInfo(requestContext.getReq());
                if (oAuthCheckTokenInfo != null) {
                    loginId = oAuthCheckTokenInfo.getLoginid();
                }
            }
            Class<?> cls = ((BaseController) action).getClass();
            String actionName = "";
            // The controller's RestController value becomes part of the upload cache key. A
            // missing or blank value throws ESD100014, so every key built below contains a
            // nonblank action name.
            RestController rc = cls.getAnnotation(RestController.class);
            if (rc != null) {
                actionName = rc.value();
            }
            if (StringUtil.isBlank(actionName)) {
                throw new SecurityInterceptException(
                        SecurityDefenseCodeEnum.ESD100014,
                        SecurityDefenseLogCode.getInstance().getMsg("E100018", new Object[] { cls.getName() }));
            }

            // 需要防重的方法
            boolean isNotQueryMetod = true;
            // A cmd starting with any configured query prefix is exempt, except page_Load and
            // page_Refresh, which stay in the checked path so they can reissue the token. For
            // example, with the prefix "query", "queryList" sets isNotQueryMetod to false.
            Set<String> queryMethodStart = ConfigUtil.getQueryMethodStart();
            if (!defaultNotQueryMetodSet.contains(StringUtil.toLowerCase(cmd))) {
                for (String methodStart : queryMethodStart) {
                    if (cmd.startsWith(methodStart) && !"page_Load".equalsIgnoreCase(cmd)
                            && !"page_Refresh".equalsIgnoreCase(cmd)) {
                        isNotQueryMetod = false;
                        break;
                    }
                }
            }

            // 获取uploaderId
            String componentType = "";
            String componentId = "";
            // Only the first component of the request is inspected for an uploader type and id;
            // with no components both stay "".
            List<Component> comlist = requestContext.getComponents();
            if (comlist != null && !comlist.isEmpty()) {
                componentType = comlist.get(0).getType();
                componentId = comlist.get(0).getId();
            }

            // 上传时，会传特定的参数(如xxx_action)
            String uploadMethodName = getUploaderMethodName(requestContext, componentType, componentId);
            // 上传控件的非查询方法也需要防重
            if (!isNotQueryMetod && checkIsUploadNotQueryMethod(requestContext, uploadMethodName)) {
                // A query-prefixed cmd is still checked when the upload control calls a method
                // other than queryFileStatus, or when it is an ntko call whose query is not
                // getStatus.
                isNotQueryMetod = true;
            }

            // Every path that does not verify a token still calls refreshReplayAttachKey, so the
            // response always carries a current token.
            if (isNotQueryMetod) {
                boolean defense = false;
                // 有CommonDto，必须存在重放标识
                String commonDto = CoreUtil.getCommonDto(requestContext);
                // A request without a common DTO and outside ntko is only given a new token; it is
                // never blocked here.
                if (StringUtil.isNotBlank(commonDto)) {
                    defense = true;
                }

                // 判断是否是ntko的请求
                if (checkIsNtkoNotQueryMethod(requestContext)) {
                    defense = true;
                }

                if (defense) {
                    // 每次提交一次会话刷新一次校验码，刷新页面时忽略判断
                    if (!"page_Load".equalsIgnoreCase(cmd) && !"page_Refresh".equalsIgnoreCase(cmd)) {
                        // 获取重放标识
                        String replayAttackValue = (String) requestContext.getCommonViewdata("replayAttack");
                        // 校验ntko组件的重放参数
                        if (StringUtil.isBlank(replayAttackValue)) {
                            // ntko sends the token as a plain replayAttack request parameter
                            // rather than in common view data; for other requests this yields "",
                            // and the token counts as absent.
                            replayAttackValue = getNtkoReplayAttackValue(requestContext);
                        }
                        if (log.isDebugEnabled()) {
                            log.debug(SecurityDefenseLogCode.getInstance().format(
                                    "ReplayAttackDefense.java>>>replayAttackValue【该值不能重复使用】:" + replayAttackValue));
                        }
                        // 加入特定的loginId和对应的actionName防止当前loginId或者actionName不同导致的多次插入后拦截
                        String specialKey = loginId + actionName;
                        // 缓存上传的cName的key
                        String uploadAttackKey = "cacheUploadReplayAttack" + specialKey + replayAttackValue;
                        // File names already uploaded under this login, action and token, loaded
                        // up front so both branches below can test and extend the same set.
                        Set<String> uploadAttachSet = getUploadAttachSet(uploadAttackKey);

                        // 根据重放标识和loginId判断是否是重放请求
                        int isReplay = -1;
                        // 存在重放校验码且校验通过，表示不是重复请求
                        if (!StringUtil.isBlank(replayAttackValue)
                                && (isReplay = this.checkIsReplayAttack(replayAttackValue, loginId)) < 1) {
                            // 插入缓存,用于单一校验码使用，不能有密集的请求过来
                            MemoryUtil.insertToMemoryWithExpireTime("cacheReplayAttack_" + replayAttackValue,
                                    System.currentTimeMillis(), REPLAYATTACKVALUE_LIMITTIME);
                            // On a valid first use the file name is recorded under this token. A
                            // later request that reuses the token with a different file name can
                            // then pass in the else branch.
                            if (checkIsUpload(componentType)) {
                                // 插入上传的cName缓存
                                insertUploadAttachSet(requestContext, uploadAttackKey, uploadAttachSet, uploadMethodName);
                            }
                            // 更新重放标识
                            this.refreshReplayAttachKey(requestContext, loginId);
                        }
                        // 说明重放标识缺失或不正确
                        else {
                            // isReplay is -1 here when no token was sent, 1 when the token was
                            // already used, or 2 when the token is malformed, foreign or expired.
                            // Only the -1 and 1 cases can still be let through, and only for a new
                            // upload file name.
                            boolean isRelpay = true;
                            // message is filled only when debug logging is on, so the prefix of
                            // rtnValue depends on the log level; rtnValue is nonblank either way
                            // whenever isRelpay stays true.
                            String message = "";
                            // ≤1:说明没有重放标识
                            if (isReplay <= 1) {
                                // 当前是上传的请求
                                if (checkIsUpload(componentType)) {
                                    // 取出并插入上传的cName缓存
                                    isRelpay = insertUploadAttachSet(requestContext, uploadAttackKey, uploadAttachSet,
                                            uploadMethodName);
                                    // 不重复的正常上传文件
                                    if (!isRelpay) {
                                        // 更新重放标识
                                        this.refreshReplayAttachKey(requestContext, loginId);
                                    }
                                    else if (log.isDebugEnabled()) {
                                        message = "当前replayAttackValue下附件上传的名字一致!";
                                        log.debug("当前replayAttackValue下附件上传的名字一致!");
                                    }
                                }
                                // 判断是否是ntko的请求，存在相同的文件名提交的时候也要拦截
                                else if (checkIsNtkoNotQueryMethod(requestContext)) {
                                    // An ntko call is judged by NTKOLF_FileOriginalName only when
                                    // its query is "finished"; otherwise insertUploadAttachSet
                                    // returns false and the call passes. Unlike the uploader
                                    // branch, passing here issues no new token.
                                    isRelpay = insertUploadAttachSet(requestContext, uploadAttackKey, uploadAttachSet,
                                            uploadMethodName);
                                    if (isRelpay && log.isDebugEnabled()) {
                                        message = "当前是ntko的请求，存在相同的文件名!";
                                        log.debug("当前是ntko的请求，存在相同的文件名!");
                                    }
                                }
                            }
                            // 判定为重放，进行拦截
                            if (isRelpay) {
                                log.warn(SecurityDefenseLogCode.getInstance().format("重放攻击:" + specialKey + ";" + pageUrl
                                        + ";当前请求:" + WebUtil.getRequestURI(requestContext.getReq())));
                                // A token rated 2 (foreign, malformed or too old) never enters
                                // either branch above, so it always ends here and is blocked.
                                rtnValue = message + "警告重放攻击,已进行拦截";
                            }
                            else {
                                // 重放攻击，但是可以继续往下走的话,加入已使用过的标识列表中
                                MemoryUtil.insertToMemoryWithExpireTime("cacheReplayAttack_" + replayAttackValue,
                                        System.currentTimeMillis(), REPLAYATTACKVALUE_LIMITTIME);
                            }
                        }

                        // 没有进行重放，继续校验是否被篡改
                        if (StringUtil.isBlank(rtnValue)) {
                            // The tamper check takes the uid from replaynoticeid first, then from
                            // uid. Both the uid and the sign must be present, or the else branch
                            // below applies.
                            String uid = (String) WebUtil.getRequestParameter(requestContext.getReq(), "replaynoticeid");
                            if (StringUtil.isBlank(uid)) {
                                uid = (String) WebUtil.getRequestParameter(requestContext.getReq(), "uid");
                            }
                            String sign = (String) WebUtil.getRequestParameter(requestContext.getReq(), "sign");
                            if (StringUtil.isNotBlank(uid) && StringUtil.isNotBlank(sign)) {
                                boolean isTamper = true;
                                // The sign decrypts with SM2 to "uid;prefix". It passes when the
                                // first part equals the uid and the token of this request starts
                                // with the prefix. For example, "abc;XyZ" with uid "abc" and token
                                // "XyZ12…" matches.
                                String signStr = SM2ClientUtil.getInstance().decrypt(sign);
                                String[] signArray = signStr.split(";");
                                if (log.isDebugEnabled()) {
                                    log.debug(SecurityDefenseLogCode.getInstance().format(
                                            ">>>ReplayAttackDefense.java>>>uid:" + uid));
                                    log.debug(SecurityDefenseLogCode.getInstance().format(
                                            ">>>ReplayAttackDefense.java>>>sign:" + sign));
                                    log.debug(SecurityDefenseLogCode.getInstance().format(
                                            ">>>ReplayAttackDefense.java>>>signArray:" + Arrays.toString(signArray)));
                                }
                                if (signArray.length == 2 && uid.equals(signArray[0])
                                        && StringUtil.isNotBlank(signArray[1])
                                        && replayAttackValue.startsWith(signArray[1])) {
                                    // Each uid is accepted once per cache lifetime. A second use
                                    // counts as tampering unless it is an ntko "finished" callback
                                    // with at most 10 parameters that include the four NTKOLF
                                    // fields.
                                    Object uidObj = MemoryUtil.getFromMemory("cacheTamperUid_" + signArray[0]);
                                    // 不在缓存中，说明uid和验证码无变化
                                    if (StringUtil.isBlank(uidObj)) {
                                        isTamper = false;
                                        MemoryUtil.insertToMemoryWithExpireTime("cacheTamperUid_" + signArray[0],
                                                System.currentTimeMillis(), REPLAYATTACKVALUE_LIMITTIME);
                                    } // uid和重放校验码在缓存中已存在
                                    else {
                                        // 仅放行ntko控件上传完成的请求
                                        String type = WebUtil.getRequestParameterStr(requestContext.getReq(), "type");
                                        if (StringUtil.isNotBlank(type) && "ntko".equals(type)) {
                                            Map<String, String> paramMap = WebUtil.getRequestParametersMap(requestContext
                                                    .getReq());
                                            // 通过校验码校验，并且当前是NTKO控件上传完成
                                            String query = WebUtil
                                                    .getRequestParameterStr(requestContext.getReq(), "query");
                                            if ("finished".equalsIgnoreCase(query) && paramMap.size() <= 10
                                                    && checkNtkoFinishParams(paramMap)) {
                                                isTamper = false;
                                            }
                                        }
                                    }
                                }
                                if (isTamper) {
                                    rtnValue = "警告检测到请求遭到篡改,已进行拦截";
                                }
                            }
                            else {
                                // A missing uid or sign blocks the request, except upload-control
                                // calls other than upload/finishUpload (see
                                // checkIsFinishUploadMethod), which need no signature.
                                rtnValue = "警告请求缺少签名参数,已进行拦截";
                                if (checkIsUpload(componentType)) {
                                    if (!checkIsFinishUploadMethod(requestContext, uploadMethodName)) {
                                        rtnValue = "";
                                    }
                                }
                            }
                        }
                    }
                    else {
                        // 刷新页面时重新获取防重参数
                        this.refreshReplayAttachKey(requestContext, loginId);
                    }
                }
                else {
                    // 更新防重标识
                    this.refreshReplayAttachKey(requestContext, loginId);
                }
            }
            else {
                // 更新防重标识
                this.refreshReplayAttachKey(requestContext, loginId);
            }
        }

        // Every blocking verdict becomes the same exception, ESD100014 with message E100032; the
        // detail text in rtnValue goes only into the warning log for replays.
        if (StringUtil.isNotBlank(rtnValue)) {
            // 抛出的新的异常,已进行记录日志
            throw new SecurityInterceptException(SecurityDefenseCodeEnum.ESD100014,
                    SecurityDefenseLogCode.getInstance().getMsg("E100032"));
        }
        else {
            // Reached only with an empty rtnValue, so a passing request always returns "".
            return rtnValue;
        }
    }

    @Override
    public Phase getPhase() {
        // Runs at RESTOREVIEW_AFTER, unlike RestUrlAddressDefense, which runs at FILTER_BEFORE.
        return Phase.RESTOREVIEW_AFTER;
    }

    /**
     * 校验ntko的文件结束的参数是否正确
     * 
     * @param paramMap
     * @return
     */
    private boolean checkNtkoFinishParams(Map<String, String> paramMap) {
        // All four NTKOLF_ keys must be present; their values are not inspected.
        if (paramMap.containsKey("NTKOLF_FileMd5ID") && paramMap.containsKey("NTKOLF_FileOriginalName")
                && paramMap.containsKey("NTKOLF_FileInDir") && paramMap.containsKey("NTKOLF_FileSize")) {
            return true;
        }
        return false;
    }

    /**
     * 判断是否是上传
     */
    private boolean checkIsUpload(String componentType) {
        // Only the webuploader and largeFileUploader component types count as uploads, compared
        // case-insensitively.
        if ("webuploader".equalsIgnoreCase(componentType) || "largeFileUploader".equalsIgnoreCase(componentType)) {
            return true;
        }
        return false;
    }

    /**
     * 获得上传的方法名称
     */
    private String getUploaderMethodName(RequestContext requestContext, String componentType, String uploaderId) {
        String rtnValue = "";
        if (checkIsUpload(componentType)) {
            // The method name comes from the parameter "<id>_action", or from "uploader_action"
            // when the component has no id. For example, id "att1" reads att1_action; non-upload
            // components return "".
            String actionName = StringUtil.isNotBlank(uploaderId) ? uploaderId + "_action" : "uploader_action";
            rtnValue = WebUtil.getRequestParameterStr(requestContext.getReq(), actionName);
        }
        return rtnValue;
    }

    /**
     * 判断是否需要防重处理的上传方法
     * 
     * @param requestContext
     * @param uploaderAction
     *            上传控件的方法名
     * @return
     */
    private boolean checkIsUploadNotQueryMethod(RequestContext requestContext, String uploaderAction) {
        boolean rtnValue = false;
        // 非query方法的调用
        if (StringUtil.isNotBlank(uploaderAction) && !"queryFileStatus".equalsIgnoreCase(uploaderAction)) {
            // Any named uploader method except queryFileStatus counts as state-changing. With no
            // name, or with queryFileStatus, the ntko test decides.
            rtnValue = true;
        }
        else {
            rtnValue = checkIsNtkoNotQueryMethod(requestContext);
        }
        return rtnValue;
    }

    /**
     * 判断是否ntko上传的非查询状态的方法
     * 
     * @param requestContext
     * @return
     */
    private boolean checkIsNtkoNotQueryMethod(RequestContext requestContext) {
        boolean rtnValue = false;
        // True only for type exactly "ntko" (case-sensitive) with a query other than getStatus,
        // including a missing query.
        String type = WebUtil.getRequestParameterStr(requestContext.getReq(), "type");
        // 当前是ntko请求
        if (StringUtil.isNotBlank(type) && "ntko".equals(type)) {
            // 不是获取状态
            String query = WebUtil.getRequestParameterStr(requestContext.getReq(), "query");
            if (!"getStatus".equalsIgnoreCase(query)) {
                rtnValue = true;
            }
        }
        return rtnValue;
    }

    /**
     * 判断是否完成上传的上传方法
     * 
     * @param requestContext
     * @param methodName
     * @return
     */
    private boolean checkIsFinishUploadMethod(RequestContext requestContext, String methodName) {
        boolean rtnValue = false;
        // upload and finishUpload from the uploader, or an ntko call with query "finished", count
        // as finishing an upload. These are the upload calls that still need a sign.
        if ("upload".equalsIgnoreCase(methodName) || "finishUpload".equalsIgnoreCase(methodName)) {
            rtnValue = true;
        }
        else {
            String type = WebUtil.getRequestParameterStr(requestContext.getReq(), "type");
            // 当前是ntko请求
            if (StringUtil.isNotBlank(type) && "ntko".equals(type)) {
                // 是完成上传的状态
                String query = WebUtil.getRequestParameterStr(requestContext.getReq(), "query");
                if ("finished".equalsIgnoreCase(query)) {
                    rtnValue = true;
                }
            }
        }
        return rtnValue;
    }

    /**
     * 获得ntko上传的随机标识
     * 
     * @param requestContext
     * @return
     */
    private String getNtkoReplayAttackValue(RequestContext requestContext) {
        String rtnValue = "";
        String type = WebUtil.getRequestParameterStr(requestContext.getReq(), "type");
        // 当前是ntko请求
        if (StringUtil.isNotBlank(type) && "ntko".equals(type)) {
            rtnValue = WebUtil.getRequestParameterStr(requestContext.getReq(), "replayAttack");
        }
        return rtnValue;
    }

    /**
     * 获得上传附件的Set
     * 
     * @param uploadAttackKey
     * @return
     */
    private Set<String> getUploadAttachSet(String uploadAttackKey) {
        Set<String> rtnValue = null;
        // The set is stored in memory as JSON text. A missing, blank or empty entry yields a new
        // empty set, so callers never receive null.
        Object uploadAttackKeyObj = MemoryUtil.getFromMemory(uploadAttackKey);
        rtnValue = new HashSet<String>(16);
        if (StringUtil.isNotBlank(uploadAttackKeyObj)) {
            @SuppressWarnings("unchecked")
            Set<String> uploadInfoSet = (Set<String>) JsonUtil.jsonToObject(uploadAttackKeyObj.toString(), Set.class);
            rtnValue = uploadInfoSet;
        }
        if (rtnValue == null || rtnValue.isEmpty()) {
            rtnValue = new HashSet<String>(16);
        }
        return rtnValue;
    }

    /**
     * 插入上传的附件名称并判断是否是重放请求
     * 
     * @param requestContext
     * @param uploadAttackKey
     * @return
     */
    private boolean insertUploadAttachSet(RequestContext requestContext, String uploadAttackKey,
            Set<String> uploadAttachSet, String methodName) {
        boolean isRelpay = false;
        String cName = "";
        // 判断上传方式是否正确
        boolean needJudge = false;
        // uploader控件上传
        if (requestContext.getReq() instanceof MultipartRequest) {
            // For a multipart request the name comes from the uploaded item. For
            // upload/finishUpload, the fileName parameter is used when that name is blank.
            MultipartRequest multiRequest = (MultipartRequest) WebUtil.getMultipartRequest(requestContext.getReq());
            cName = multiRequest.getFileItem().getName();
        }
        // fileuploader控件上传
        if ("upload".equalsIgnoreCase(methodName) || "finishUpload".equalsIgnoreCase(methodName)) {
            needJudge = true;
            if (StringUtil.isBlank(cName)) {
                cName = WebUtil.getRequestParameterStr(requestContext.getReq(), "fileName");
            }
        }
        // ntko的文件上传
        else {
            String type = WebUtil.getRequestParameterStr(requestContext.getReq(), "type");
            // 当前是ntko请求
            if (StringUtil.isNotBlank(type) && "ntko".equals(type)) {
                // 是完成上传的状态
                String query = WebUtil.getRequestParameterStr(requestContext.getReq(), "query");
                if ("finished".equalsIgnoreCase(query)) {
                    needJudge = true;
                    // ntko judges the original file name. Only upload/finishUpload and finished
                    // ntko calls are judged; any other call returns false without touching the
                    // cache.
                    cName = WebUtil.getRequestParameterStr(requestContext.getReq(), "NTKOLF_FileOriginalName");
                }
            }
        }
        // 判断上传请求
        if (needJudge) {
            // 缓存附件名称中包含
            if (uploadAttachSet.contains(cName)) {
                // A name already recorded under this token means a repeat. For example, uploading
                // "a.pdf" twice with one token returns false on the first call and true on the
                // second.
                isRelpay = true;
            }
            else {
                // 缓存附件名称中不存在
                uploadAttachSet.add(cName);
                // The enlarged set is written back as JSON under the same key, so the next request
                // with this token sees the new name.
                MemoryUtil.insertToMemoryWithExpireTime(uploadAttackKey, JsonUtil.objectToJson(uploadAttachSet),
                        REPLAYATTACKVALUE_LIMITTIME);
            }
        }
        return isRelpay;
    }

    /**
     * 获取缓存加解密工具
     * 
     * @return
     */
    private DataEncryptionUtil getDataEncryptionUtil() {
        // Encryption in refreshReplayAttachKey and decryption in checkIsReplayAttack both go
        // through this one call, so they use the same SM4 settings.
        return DataEncryptionUtil.getInstanceReversible("SM4", null, null);
    }

    /**
     * 添加防重标识
     * 
     * @param requestContext
     * @param loginId
     */
    public void refreshReplayAttachKey(RequestContext requestContext, String loginId) {
        // checkIsReplayAttack expects exactly these three parts. A blank loginId still gives three
        // parts, because split keeps an empty middle field: "x;;123" splits into "x", "" and
        // "123".
        String nextKey = UUID.randomUUID().toString() + ";" + loginId + ";" + System.currentTimeMillis();
        nextKey = getDataEncryptionUtil().encryption(nextKey);
        // Overwrites the replayAttack view-data entry, the same key that defense reads the
        // incoming token from.
        requestContext.addCommonViewdata("replayAttack", nextKey);
    }

    /**
     * 判断当前key是否是重复提交请求.
     * 
     * @param replayAttackValue
     *            校验码.
     * @param loginId
     *            当前登录人的标识.
     * @return -1:replayAttackValue为空，0:校验通过，1:标识已使用过，2:标识不正确、不是当前人或已超时
     */
    private int checkIsReplayAttack(String replayAttackValue, String loginId) {
        // The result stays 0 only for a well-formed token that belongs to the user, is not too old
        // and is not in the used cache.
        int rtnValue = 0;
        if (StringUtil.isNotBlank(replayAttackValue)) {
            String source = getDataEncryptionUtil().decryption(replayAttackValue);
            String[] sourceArray = source.split(";");
            // A token that does not decrypt to exactly three ";"-separated parts is rated 2.
            boolean isNotRightKey = sourceArray.length != 3;
            if (!isNotRightKey) {
                // 不同的loginId
                boolean isNotCurrentLoginId = !sourceArray[1].equals(loginId);
                // With a blank current loginId the owner check is skipped, so a token of any owner
                // passes it.
                if (StringUtil.isBlank(loginId)) {
                    isNotCurrentLoginId = false;
                }
                // Age is the current time minus the embedded millis. For example, a token made
                // eight days ago exceeds 604,800,000 ms and is rated 2.
                boolean isNotInLimitTime = (System.currentTimeMillis() - Long.parseLong(sourceArray[2])) > REPLAYATTACKVALUE_MAXLIMITTIME;
                if (isNotCurrentLoginId || isNotInLimitTime) {
                    if (log.isDebugEnabled()) {
                        log.debug("标识中的身份不是当前人，或者超过最大使用时间");
                    }
                    rtnValue = 2;
                }
                else if (StringUtil.isNotBlank(MemoryUtil.getFromMemory("cacheReplayAttack_" + replayAttackValue))) {
                    // The used cache is consulted only after the owner and age checks pass, so a
                    // foreign or expired token is rated 2 even if it was used.
                    rtnValue = 1;
                }
            }
            else {
                rtnValue = 2;
            }
        }
        else {
            if (log.isDebugEnabled()) {
                log.debug("无重放标识");
            }
            // -1 lets defense tell an absent token from a used one; both may still pass as a new
            // upload file name.
            rtnValue = -1;
        }

        return rtnValue;
    }

}
