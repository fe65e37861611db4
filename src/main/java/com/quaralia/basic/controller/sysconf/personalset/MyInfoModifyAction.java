/*
 * Backs a request-scoped personal settings page where the signed-in user edits their own profile,
 * avatar, signature image, saved opinions and delegations. pageLoad must run first. It loads the
 * user, the extended info and an audit copy built from both, and init then reads or seeds three
 * per-user config flags and sends display data. save relies on those fields: it writes the audit
 * copy back into the user objects, persists them, logs a masked clone, stores the three flags and
 * refreshes the session. Two upload models, each built on first use, store uploaded images on the
 * user record and put an inline data URL preview on the model. The opinion and delegation methods
 * check that an id is in the current user's own list before changing or deleting it.
 */
package com.quaralia.basic.controller.sysconf.personalset;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.controller.authorize.ButtonLog;
import com.quaralia.basic.controller.authorize.IAuthorize;
import com.quaralia.basic.controller.authorize.VTypeDefense;
import com.quaralia.basic.faces.fileupload.AttachHandler9;
import com.quaralia.basic.faces.fileupload.AttachStorage;
import com.quaralia.basic.faces.fileupload.FileUploadModel9;
import com.quaralia.basic.faces.tree.DefaultFileUploadHandlerImpl9;
import com.quaralia.basic.soa.SOANotifyService;
import com.quaralia.basic.soa.SOAService;
import com.quaralia.core.dto.Component;
import com.quaralia.core.dto.RequestContext;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.code.Base64Util;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.log.LogUtil;
import com.quaralia.core.utils.security.SafeUtil;
import com.quaralia.core.utils.security.desensitized.SensitiveTypeEnum;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.OrganLogCode;
import com.quaralia.frame.service.attach.entity.FrameAttachStorage;
import com.quaralia.frame.service.message.api.IMessagesCenterService;
import com.quaralia.frame.service.message.commission.api.ICommisssionSetServiceInternal;
import com.quaralia.frame.service.message.commission.entity.FrameCommissionSet;
import com.quaralia.frame.service.message.entity.MessagesCenter;
import com.quaralia.frame.service.metadata.MetaDataLogCode;
import com.quaralia.frame.service.metadata.opinion.api.IOpinionService;
import com.quaralia.frame.service.metadata.opinion.entity.FrameOpinion;
import com.quaralia.frame.service.metadata.systemparameters.api.IUserConfigService;
import com.quaralia.frame.service.metadata.systemparameters.entity.FrameUserConfig;
import com.quaralia.frame.service.organ.job.api.IJobServiceInternal;
import com.quaralia.frame.service.organ.ou.api.IOuServiceInternal;
import com.quaralia.frame.service.organ.ou.entity.FrameOu;
import com.quaralia.frame.service.organ.privacy.api.IPrivacyServiceInternal;
import com.quaralia.frame.service.organ.privacy.entity.FramePrivacy;
import com.quaralia.frame.service.organ.privacy.entity.FramePrivacyAgree;
import com.quaralia.frame.service.organ.user.api.IFrameUserinfoAuditService;
import com.quaralia.frame.service.organ.user.api.IUserServiceInternal;
import com.quaralia.frame.service.organ.user.entity.FrameAccountRelation;
import com.quaralia.frame.service.organ.user.entity.FrameUser;
import com.quaralia.frame.service.organ.user.entity.FrameUserExtendInfo;
import com.quaralia.frame.service.organ.user.entity.FrameUserinfoAudit;
import com.quaralia.frame.service.ui.exttabsconfig.api.IExtTabsConfigService;
import com.quaralia.frame.service.ui.exttabsconfig.entity.FrameExtTabsConfig;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 修改个人信息。
 */
@RestController("myinfomodifyaction")
@Scope("request")
public class MyInfoModifyAction extends BaseController
{
    /**
     * 按钮日志
     */
    protected static final transient Logger buttonlog = LogUtil.getSLF4JLog("com.quaralia.frame.util.ButtonLog");

    /**
     * 当前用户
     */
    private FrameUser user = null;
    /**
     * Extended profile loaded with picture content in pageLoad; save writes the audit edits into
     * it and clones it for the log. It may be null, which save and getPersonData both check.
     */
    private FrameUserExtendInfo userExtendInfo = null;

    /**
     * 用户管理
     */
    @Autowired
    private IUserServiceInternal userService;

    /**
     * 单位管理
     */
    @Autowired
    private IOuServiceInternal ouService;

    /**
     * 用户配置管理Service接口
     */
    @Autowired
    private IUserConfigService userConfigService;

    /**
     * 承办设置查询
     */
    @Autowired
    private ICommisssionSetServiceInternal commissionsetservice;

    /**
     * 消息中心接口
     */
    @Autowired
    private IMessagesCenterService messagesCenterService;
    /**
     * 意见接口
     */
    @Autowired
    private IOpinionService opinionService;

    /**
     * 第三方扩展页签配置
     */
    @Autowired
    private IExtTabsConfigService extTabsConfigService;

    /**
     * 职位服务接口
     */
    @Autowired
    protected IJobServiceInternal jobservice;

    /**
     * 隐私设置service
     */
    @Autowired
    private IPrivacyServiceInternal privacyService;
    /**
     * 是否接收短信
     */
    private boolean chkwaithandleSms = true;
    /**
     * 是否显示手机号
     */
    private boolean chkShowMobile = true;

    /**
     * 是否显示电话
     */
    private boolean chkShowTelephone = true;

    /**
     * 头像路径
     */
    private String picture;

    /**
     * 系统头像上传模型
     */
    private FileUploadModel9 fileUploadModel;
    /**
     * Upload model for the signature image, built once by getFileUploadModel2; its own handler
     * reads it to attach the preview.
     */
    private FileUploadModel9 fileUploadModel2;

    /**
     * Only read and written through its getter and setter here.
     */
    private String userTitle;

    /**
     * Login id captured in pageLoad before the page changes anything; save copies it back onto
     * user before converting the audit copy, so any login id set on user by the page is replaced.
     */
    private String currentLoginId;
    /**
     * 修改个人信息与审计表之间的交互
     */
    @Autowired
    private IFrameUserinfoAuditService userinfoAuditService;
    /**
     * Editable copy of user plus extended info. save reads its mobile for the uniqueness check and
     * converts it back into user and userExtendInfo.
     */
    private FrameUserinfoAudit userinfoAudit;

    /**
     * Must run before the other handlers here: user, userExtendInfo and userinfoAudit are all
     * loaded from the session's user guid, and save, getPersonData and the conversion in save
     * depend on them being set.
     */
    @Override
    public void pageLoad() {
        // setAegntError is set only when both hold: FrameCommissionSet is not marked for custom
        // sync, and SOA wait-handle sync is enabled.
        if (!SOANotifyService.checkCustomIsSync("FrameCommissionSet")
                && SOAService.getIsSoaSyncWaithandle()) {
            addCallbackParam("setAegntError", true);
        }

        user = userService.getUserByUserField("userguid", userSession.getUserGuid());
        // Taken straight from the stored user, so save can restore it later.
        currentLoginId = user.getLoginId();
        userExtendInfo = userService.getUserExtendInfoWithPicContent(userSession.getUserGuid());
        // Built from both loaded objects, so it has to follow the two loads above.
        userinfoAudit = userinfoAuditService.convertFrameUserToAudit(user, userExtendInfo);
        init();
    }

    /**
     * 初始化方法
     */
    private void init() {
        // 初始化待办短信提醒状态
        FrameUserConfig config = userConfigService.getConfigValueDetail(userSession.getUserGuid(),
                "WaitHandleSmsReminder");
        // A missing WaitHandleSmsReminder row is created with 1, and chkwaithandleSms keeps its
        // default true. Any stored value other than 1, including null, turns the flag off.
        if (config == null) {
            userConfigService.insertUserConfig(UUID.randomUUID().toString(), userSession.getUserGuid(),
                    "WaitHandleSmsReminder", "1");
        }
        else if (!"1".equals(config.getConfigValue())) {
            chkwaithandleSms = false;
        }

        // 初始化短信与通讯地址中 隐藏手机号状态
        FrameUserConfig mobileConfig = userConfigService.getConfigValueDetail(userSession.getUserGuid(),
                "PublicShowMobile");
        // First visit: the stored default is 1 unless usermanage_user_mobile_defaultprivate is 1,
        // in which case 0 is stored. chkShowMobile then follows the stored value; for example,
        // property 1 gives result 0 and chkShowMobile false.
        if (mobileConfig == null) {
            String result = "1";
            if ("1".equals(ConfigUtil.getFrameConfigPropertiesPrior("usermanage_user_mobile_defaultprivate"))) {
                result = "0";
            }
            userConfigService.insertUserConfig(UUID.randomUUID().toString(), userSession.getUserGuid(),
                    "PublicShowMobile", result);
            chkShowMobile = "1".equals(result);
        }
        else if (!"1".equals(mobileConfig.getConfigValue())) {
            chkShowMobile = false;
        }

        // Same pattern as the mobile flag but with no configurable default: a missing row is
        // seeded with 1 and chkShowTelephone stays true.
        FrameUserConfig telephoneConfig = userConfigService.getConfigValueDetail(userSession.getUserGuid(),
                "PublicShowTelephone");
        if (telephoneConfig == null) {
            String result = "1";
            userConfigService.insertUserConfig(UUID.randomUUID().toString(), userSession.getUserGuid(),
                    "PublicShowTelephone", result);
        }
        else if (!"1".equals(telephoneConfig.getConfigValue())) {
            chkShowTelephone = false;
        }
        // 获取姓名、部门等信息
        getPersonData();
    }

    /**
     * For ButtonLog it writes a debug line describing the call. For VTypeDefense it runs the check
     * with the required-parameter test switched off. Both return the same fixed marker string; any
     * other handler yields null.
     */
    @Override
    public String defense(IAuthorize handler, final RequestContext requestContext, String pageUrl) {
        if (handler instanceof ButtonLog) {
            {
                // The exclusion list is built only when debug is on, so other requests skip these
                // config reads.
                if (buttonlog.isDebugEnabled()) {
                    List<String> openActions = new ArrayList<String>();
                    openActions.addAll(ConfigUtil.getOpenActions());
                    // Actions that are not logged are the open actions, minus those needing no
                    // auth, plus the semicolon-separated entries of log_buttion_exclude. For
                    // example, 'a;b' adds a and b to that set.
                    openActions.removeAll(ConfigUtil.getNoNeedAuthActions());
                    List<String> noNeedButtonAction = new ArrayList<String>();
                    String noNeedButtonLogActions = ConfigUtil.getFrameConfigPropertiesPrior("log_buttion_exclude");
                    if (StringUtil.isNotBlank(noNeedButtonLogActions)) {
                        String[] ss = noNeedButtonLogActions.split(";");
                        for (String item : ss) {
                            noNeedButtonAction.add(item);
                        }
                    }
                    openActions.addAll(noNeedButtonAction);

                    if (!openActions.contains(requestContext.getActionName())) {
                        StringBuffer sb = new StringBuffer(100);
                        sb.append("用户");
                        // The name label is added only when a display name exists; the guid, URL,
                        // command, IP and MAC are always written.
                        if (StringUtil.isNotBlank(userSession.getDisplayName())) {
                            sb.append("姓名：");
                            sb.append(userSession.getDisplayName());
                        }
                        sb.append(" guid：");
                        sb.append(userSession.getUserGuid());
                        sb.append(" 操作地址：");
                        sb.append(requestContext.getReq().getRequestURL());
                        sb.append(" 操作方法：");
                        sb.append(requestContext.getCmd());
                        sb.append(" 参数值：");
                        sb.append(" IP地址：");
                        sb.append(userSession.getIp());
                        sb.append(" MAC地址：");
                        sb.append(userSession.getMac());
                        sb.append(" commondto：");
                        buttonlog.debug(sb.toString());
                    }
                }
            }
            return "epoint_personalized_epoint";
        }
        else if (handler instanceof VTypeDefense) {
            // The handler argument is only type-tested; a fresh anonymous VTypeDefense does the
            // work. Its checkRequiredMapAllInRequest always returns true, so that one check passes
            // whatever the request holds, while the rest of defense runs with this controller and
            // page URL.
            new VTypeDefense() {
                @Override
                public boolean checkRequiredMapAllInRequest(RequestContext requestContext,
                                                            Map<String, String> requiredMap, List<Component> comList) {
                    return true;
                }
            }.defense(requestContext, userSession, this, pageUrl);
            return "epoint_personalized_epoint";
        }
        return null;
    }

    /**
     * Builds the avatar upload model once per instance. Its handler stores the image itself
     * through userService, logs the change and returns false from beforeSaveAttachToDB.
     */
    public FileUploadModel9 getFileUploadModel() {
        if (fileUploadModel == null) {
            AttachHandler9 handler = new AttachHandler9() {

                private static final long serialVersionUID = 1L;

                @Override
                public boolean beforeSaveAttachToDB(AttachStorage storage) {

                    // The upload stream is read fully once into picContent; the preview and the
                    // stored copy both come from this array.
                    byte[] picContent = FileManagerUtil.getContentFromInputStream(storage.getIn());
                    String picContentType = storage.getContentType();
                    // The preview is a data URL of the form data:<content type>;base64,<encoded
                    // bytes>, put under lblPicture in the model's extra data.
                    String base64Str = Base64Util.encode(picContent);
                    // 图片预览
                    fileUploadModel.getExtraDatas().put("lblPicture",
                            new StringBuilder("data:").append(picContentType).append(";base64,").append(base64Str)
                                    .toString());
                    // 上传个人头像
                    storage.setIn(new ByteArrayInputStream(picContent));
                    // The original stream was consumed above, so storage is given a new
                    // ByteArrayInputStream over the same bytes before addUserPicContent reads it.
                    userService.addUserPicContent(storage, userSession.getUserGuid());
                    insertOperateLog("修改",
                            OrganLogCode.getInstance().getSubSystemType(), "自己更新个人头像", "Frame_User_ExtendInfo");
                    return false;
                }

                @Override
                public void afterSaveAttachToDB(Object attach) {
                }
            };
            // The attachment is tied to the user guid under the personalPhoto tag, with the
            // current user as uploader.
            fileUploadModel = new FileUploadModel9(
                    new DefaultFileUploadHandlerImpl9(userSession.getUserGuid(), "personalPhoto", null, handler,
                            userSession.getUserGuid(), userSession.getDisplayName()));
        }
        return fileUploadModel;
    }

    /**
     * Same flow as getFileUploadModel but for the signature: the preview key is signPicture, the
     * image is stored via addUserSignImage and the tag is userSign.
     */
    public FileUploadModel9 getFileUploadModel2() {
        if (fileUploadModel2 == null) {
            AttachHandler9 handler = new AttachHandler9() {

                private static final long serialVersionUID = 1L;

                @Override
                public boolean beforeSaveAttachToDB(AttachStorage storage) {

                    byte[] picContent = FileManagerUtil.getContentFromInputStream(storage.getIn());
                    String picContentType = storage.getContentType();
                    String base64Str = Base64Util.encode(picContent);
                    // 图片预览
                    fileUploadModel2.getExtraDatas().put("signPicture",
                            new StringBuilder("data:").append(picContentType).append(";base64,").append(base64Str)
                                    .toString());
                    // 上传个人签名
                    storage.setIn(new ByteArrayInputStream(picContent));
                    // Stored from the fresh stream set just above, because reading picContent used
                    // up the original one.
                    userService.addUserSignImage(storage, userSession.getUserGuid());
                    insertOperateLog("修改",
                            OrganLogCode.getInstance().getSubSystemType(), "自己更新个人签名", "Frame_User_ExtendInfo");
                    return false;
                }

                @Override
                public void afterSaveAttachToDB(Object attach) {
                }
            };
            fileUploadModel2 = new FileUploadModel9(
                    new DefaultFileUploadHandlerImpl9(userSession.getUserGuid(), "userSign", null, handler,
                            userSession.getUserGuid(), userSession.getDisplayName()));
        }
        return fileUploadModel2;
    }

    /**
     * 保存方法
     */
    public void save() {
        // When privacy is enabled and the user has not agreed, nothing is written; only msg is
        // set.
        if (ConfigUtil.isOpenPrivacy() && !isAgreePrivacy()) {
            addCallbackParam("msg", l("未同意隐私设置，请同意后更新个人信息"));
            return;
        }
        // 登录名保持不变
        user.setLoginId(currentLoginId);
        // Uniqueness is checked on the audit copy, since it holds the page's edits. A non-blank
        // message stops save before any write.
        String msg = checkMultipleMobile(userinfoAudit.getMobile());
        if (StringUtil.isNotBlank(msg)) {
            addCallbackParam("msg", l(msg));
            return;
        }
        // 将修改的内容写回user及扩展信息对象
        userinfoAuditService.convertToFrameUserAndExtend(userinfoAudit, user, userExtendInfo);
        user.setForceSaveToSoa("1");
        userService.updateFrameUser(user, userExtendInfo);
        // The log record is built from a clone, so the masking and removals below leave user
        // untouched for the session refresh.
        FrameUser userClone = user.clone();
        // Fields are masked and removed only when extended info exists; otherwise the clone is
        // logged without these changes.
        if (userExtendInfo != null) {
            FrameUserExtendInfo info = userExtendInfo.clone();
            // Password and md5id are dropped from the clone. Mobile, office and home phone use the
            // MOBILE_PHONE mask.
            userClone.remove("password");
            userClone.setMobile(
                    SafeUtil.getDesensitizedInput(userClone.getMobile(), SensitiveTypeEnum.MOBILE_PHONE));
            userClone.setTelephoneOffice(SafeUtil.getDesensitizedInput(userClone.getTelephoneOffice(),
                    SensitiveTypeEnum.MOBILE_PHONE));
            userClone.remove("md5id");
            userClone.setTelephoneHome(
                    SafeUtil.getDesensitizedInput(userClone.getTelephoneHome(), SensitiveTypeEnum.MOBILE_PHONE));
            // Display name and sex are removed from the logged copy; pinyin initials take the
            // LOGINID mask and email the EMAIL mask.
            userClone.remove("displayname");
            userClone.remove("sex");
            userClone.setPinyinInitials(
                    SafeUtil.getDesensitizedInput(userClone.getPinyinInitials(), SensitiveTypeEnum.LOGINID));
            userClone.setEmail(SafeUtil.getDesensitizedInput(userClone.getEmail(), SensitiveTypeEnum.EMAIL));
            info.setIdentityCardNum(
                    SafeUtil.getDesensitizedInput(info.getIdentityCardNum(), SensitiveTypeEnum.ID_CARD));
            info.setCarnum(SafeUtil.getDesensitizedInput(info.getCarnum(), SensitiveTypeEnum.LOGINID));
            // Birthday and userguid are removed and the picture bytes cleared, so the log holds no
            // image data.
            info.remove("Birthday");
            info.remove("userguid");
            info.setPicContent(null);
            info.setPostalAddress(
                    SafeUtil.getDesensitizedInput(info.getPostalAddress(), SensitiveTypeEnum.CHINESE_NAME));
            info.setQqnumber(SafeUtil.getDesensitizedInput(info.getQqnumber(), SensitiveTypeEnum.MOBILE_PHONE));
            // Login id is masked last with the LOGINID rule, then the masked info is attached to
            // the clone.
            userClone.setLoginId(SafeUtil.getDesensitizedInput(userClone.getLoginId(), SensitiveTypeEnum.LOGINID));
            userClone.setUserExtendInfo(info);
        }
        insertOperateLog("修改", OrganLogCode.getInstance().getSubSystemType(),
                userClone);

        // The user is re-read after the update so the password copied onto user matches the stored
        // one before user is handed to the session refresh.
        FrameUser newUser = userService.getUserByUserField("userGuid", userSession.getUserGuid());

        user.setPassword(newUser.getPassword());
        // 是否接收短信回写
        userConfigService.updateUserConfig(userSession.getUserGuid(), "WaitHandleSmsReminder",
                chkwaithandleSms ? "1" : "0");
        // 是否显示手机号回写
        userConfigService.updateUserConfig(userSession.getUserGuid(), "PublicShowMobile",
                chkShowMobile ? "1" : "0");

        // The three flags are stored as 1 or 0 from the current booleans, the same encoding init
        // reads.
        userConfigService.updateUserConfig(userSession.getUserGuid(), "PublicShowTelephone",
                chkShowTelephone ? "1" : "0");
        // The session is rebuilt from the updated user, keeping the current admin flag and IP.
        userSession.refreshSessionFromUserGuid(user, userSession.isAdmin(), userSession.getIp());
        // Records the three flags as true/false text, e.g. "WaitHandleSmsReminder：true
        // PublicShowMobile:false PublicShowTelephone:true".
        insertSystemLog("修改", MetaDataLogCode.getInstance().getSubSystemType(),
                new StringBuilder("WaitHandleSmsReminder：").append(chkwaithandleSms).append(" PublicShowMobile:")
                        .append(chkShowMobile).append(" PublicShowTelephone:").append(chkShowTelephone).toString());
        addCallbackParam("msg", l("保存成功"));
    }

    /**
     * Removes the current user's signature image and logs it; unlike delPhoto it returns no
     * replacement image.
     */
    public void delUserSign() {
        userService.deleteUserSignImage(userSession.getUserGuid());
        insertSystemLog("删除", OrganLogCode.getInstance().getSubSystemType(), "删除个人签名图片",
                "Frame_AttachInfo");
        addCallbackParam("msg", l("删除成功"));
    }

    /**
     * 删除头像方法
     */
    public String delPhoto() {
        // 删除头像
        userService.deleteUserPicContent(userSession.getUserGuid());
        // After the avatar is deleted, the method returns JSON whose portrait field is a data URL
        // of the default picture.
        insertSystemLog("删除", OrganLogCode.getInstance().getSubSystemType(),
                "自己删除个人头像", "Frame_User_ExtendInfo");
        addCallbackParam("msg", l("删除成功"));
        JSONObject jsonObject = new JSONObject();
        // The default is chosen by the user's sex, and its content type is read from the bytes,
        // not from the file name.
        byte[] defaultPhoto = getDefaultPhoto(userSession.getUserGuid());
        jsonObject.put("portrait",
                new StringBuilder("data:").append(getImageContentType(defaultPhoto)).append(";base64,")
                        .append(Base64Util.encode(defaultPhoto)).toString());
        return jsonObject.toJSONString();
    }

    /**
     * Checks the PNG signature: 0x89 followed by 'P', 'N', 'G'. Anything else, including null or
     * fewer than four bytes, is labelled image/jpeg.
     */
    private String getImageContentType(byte[] data) {
        if (data != null && data.length > 3 && data[0] == (byte) 0x89 && data[1] == 'P' && data[2] == 'N'
                && data[3] == 'G') {
            return "image/png";
        }
        return "image/jpeg";
    }

    /**
     * 获取承办信息
     */
    public String getFlowAgencyInfo() {
        // One JSON entry per delegation the current user leads; a null or empty result gives "[]".
        JSONArray jsonArray = new JSONArray();
        List<FrameCommissionSet> commissionSets = null;
        commissionSets = commissionsetservice.selectCommissionByLeadUserGuid(userSession.getUserGuid());

        if (commissionSets != null && !commissionSets.isEmpty()) {
            Date now = new Date();
            for (FrameCommissionSet item : commissionSets) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", item.getCommissionGuid());
                jsonObject.put("username", item.getCommissionUserName());
                // 20为按时间期限承办 30为按事项承办
                String commissionType = "";
                Integer type = item.getCommissionType();
                // Type 20 becomes "time", 30 becomes "case", and any other value an empty string.
                if (type.intValue() == 20) {
                    commissionType = "time";
                }
                else if (type.intValue() == 30) {
                    commissionType = "case";
                }
                jsonObject.put("type", commissionType);
                // 具体事项
                if (type.intValue() == 30) {
                    // Only case-type entries get caseName: the titles of messages linked to the
                    // delegation guid, joined by ';' with none after the last, e.g. A;B;C.
                    List<MessagesCenter> messagesCenter = messagesCenterService
                            .selectMessagesCenter(item.getCommissionGuid());
                    StringBuffer caseName = new StringBuffer();
                    if (messagesCenter != null && !messagesCenter.isEmpty()) {
                        for (int i = 0; i < messagesCenter.size(); i++) {
                            if ((messagesCenter.size() - 1) == i) {
                                caseName.append(messagesCenter.get(i).getTitle());
                            }
                            else {
                                caseName.append(messagesCenter.get(i).getTitle() + ";");
                            }
                        }
                    }
                    jsonObject.put("caseName", caseName.toString());
                }
                // 起始日期
                jsonObject.put("startDate", item.getCommissionFromDate() == null ? "无"
                        : EpointDateUtil.convertDate2String(item.getCommissionFromDate(), "yyyy-MM-dd HH:mm:ss"));
                // A missing start or end date is shown as 无; otherwise the yyyy-MM-dd HH:mm:ss
                // pattern is used.
                jsonObject.put("endDate", item.getCommissionToDate() == null ? "无"
                        : EpointDateUtil.convertDate2String(item.getCommissionToDate(), "yyyy-MM-dd HH:mm:ss"));
                // 头像
                jsonObject.put("portrait", new StringBuilder("/rest/readpictureaction/getUserPicture?userGuid=")
                        .append(item.getCommissionUserGuid()).append("&isCommondto=true&t=").append(now.getTime()).toString());
                // The portrait URL carries the delegate's guid and a timestamp taken once before
                // the loop, so all entries in one response share the same t.
                jsonArray.add(jsonObject);
            }
        }
        return jsonArray.toString();
    }

    /**
     * 上传头像方法
     */
    public void upLoadPortrait() {
        // imgData is split at its first comma. The content type is the text between ':' and ';' in
        // the head, and the part after the comma is the Base64 body. For example,
        // 'data:image/png;base64,XYZ' gives image/png and XYZ.
        String imgData = getRequestParameter("imgData");
        String contentType = "";
        // A blank imgData skips parsing, leaving contentType empty and passing imgData unchanged
        // to the decoder.
        if (StringUtil.isNotBlank(imgData)) {
            String[] split = imgData.split(",");
            String str = split[0];
            contentType = str.substring(str.indexOf(":") + 1, str.indexOf(";"));
            imgData = split[1];
        }
        // 转为byte insert到数据库
        byte[] decodeBuffer = Base64Util.decodeBuffer(imgData);
        // The decoded bytes are set both as content and as a fresh stream before addUserPicContent
        // stores them for the current user.
        AttachStorage storage = new AttachStorage();
        storage.setContent(decodeBuffer);
        storage.setContentType(contentType);
        storage.setIn(new ByteArrayInputStream(decodeBuffer));
        userService.addUserPicContent(storage, userSession.getUserGuid());
        addCallbackParam("success", "success");
    }

    /**
     * 获取个人意见列表
     */
    public String getMyOpinionList() {
        // Returns the user's opinions as [{id, sort, text}] in the order the service returns them;
        // none gives "[]".
        JSONArray jsonArray = new JSONArray();
        List<FrameOpinion> opinionList = opinionService.selectOpinionByUserGuid(userSession.getUserGuid());
        if (opinionList != null && !opinionList.isEmpty()) {
            for (FrameOpinion item : opinionList) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", item.getOpinionGuid());
                jsonObject.put("sort", item.getOrderNumber());
                jsonObject.put("text", item.getOpinionText());
                jsonArray.add(jsonObject);
            }
        }
        return jsonArray.toString();
    }

    /**
     * 编辑和新增意见
     */
    public void editOrAddOpinion() {
        // 意见的id
        String id = getRequestParameter("id");
        // sort must parse as an int; a blank id means insert, and a non-blank id means update.
        String sort = getRequestParameter("sort");
        String text = getRequestParameter("text");
        String message = "";
        // 获取用户所有的意见进行校验操作
        List<FrameOpinion> opinionList = opinionService.selectOpinionByUserGuid(userSession.getUserGuid());
        // Duplicate check over the user's own opinions. For a new opinion any identical text is
        // rejected; for an edit only identical text on a different opinion is rejected, so
        // re-saving an unchanged opinion passes.
        for (FrameOpinion frameOpinion : opinionList) {
            if (frameOpinion.getOpinionText().equals(text)) {
                if (StringUtil.isBlank(id)) {
                    addCallbackParam("msg", "，不能设置重复的意见");
                    return;
                }
                else {
                    if (StringUtil.isNotBlank(id)) {
                        if (!frameOpinion.getOpinionGuid().equals(id)) {
                            addCallbackParam("msg", "，不能设置重复的意见");
                            return;
                        }
                    }
                }
            }
        }
        // id有值时候更新
        if (StringUtil.isNotBlank(id)) {
            // An id that is not among the current user's opinions ends the call with no callback
            // set, so only the user's own opinions are updated here.
            if (!containsOpinion(opinionList, id)) {
                return;
            }
            FrameOpinion opinion = opinionService.selectOpinionByGuid(id);
            // 更新赋值
            if (opinion != null) {
                opinion.setOpinionText(text);
                opinion.setOrderNumber(Integer.parseInt(sort));
            }
            // The order number is capped at 99999999, the largest 8-digit value; 100000000 is
            // rejected.
            if (opinion.getOrderNumber() > 99999999) {
                addCallbackParam("msg", "，排序号不能超过8");
                return;
            }
            // A non-blank message from the service is passed to the page as-is; a blank one means
            // success.
            message = opinionService.updateOpinion(opinion);
            if (StringUtil.isNotBlank(message)) {
                addCallbackParam("msg", message);
            }
            else {
                addCallbackParam("success", "success");
            }
        }
        else {
            // id为空为新增操作
            String opinionGuid = (UUID.randomUUID()).toString();
            // A new opinion gets a random UUID, belongs to the current user and has an empty base
            // OU guid.
            FrameOpinion opinion = new FrameOpinion();
            opinion.setOpinionGuid(opinionGuid);
            opinion.setOpinionText(text);
            opinion.setOrderNumber(Integer.parseInt(sort));
            opinion.setUserGuid(userSession.getUserGuid());
            opinion.setBaseOuGuid("");
            if (opinion.getOrderNumber() > 99999999) {
                addCallbackParam("msg", "，排序号不能超过8");
                return;
            }
            message = opinionService.insertOpinion(opinion);
            if (StringUtil.isNotBlank(message)) {
                addCallbackParam("msg", message);
            }
            else {
                addCallbackParam("success", "success");
            }
        }
    }

    /**
     * 删除个人意见列表
     */
    public void deleteOpinion() {
        // Deletes only when the id is among the current user's opinions, but reports success in
        // every case, including a blank or unknown id.
        String id = getRequestParameter("id");
        if (StringUtil.isNotBlank(id)
                && containsOpinion(opinionService.selectOpinionByUserGuid(userSession.getUserGuid()), id)) {
            opinionService.deleteOpinion(id);
        }
        addCallbackParam("success", "success");
    }

    /**
     * Linear scan by opinion guid; a null list gives false. equals is called on id, so callers
     * pass a non-blank id.
     */
    private boolean containsOpinion(List<FrameOpinion> opinionList, String id) {
        if (opinionList != null) {
            for (FrameOpinion item : opinionList) {
                if (id.equals(item.getOpinionGuid())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reloads the current user's delegations on each call and matches by commission guid; equals
     * is called on guid.
     */
    private boolean containsCommission(String guid) {
        List<FrameCommissionSet> commissionSets = commissionsetservice
                .selectCommissionByLeadUserGuid(userSession.getUserGuid());
        if (commissionSets != null) {
            for (FrameCommissionSet item : commissionSets) {
                if (guid.equals(item.getCommissionGuid())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 删除代理人
     *
     * @param guid
     */
    public void deleteCommission(String guid) {
        // Deletes and logs only a delegation led by the current user; otherwise no callback is
        // set, not even a message.
        if (StringUtil.isNotBlank(guid) && containsCommission(guid)) {
            commissionsetservice.delete(guid);
            insertSystemLog("删除", OrganLogCode.getInstance().getSubSystemType(),
                    new StringBuilder("删除代理人guid").append(guid).toString());
            addCallbackParam("success", "success");
        }
    }

    /**
     * Sends the department name, display name, signature preview and avatar URL. It reads user and
     * expects the session's OU guid to resolve to an OU.
     */
    public void getPersonData() {
        FrameOu ou = ouService.getOuByOuGuid(userSession.getOuGuid());
        addCallbackParam("userDept", ou.getOuname());
        addCallbackParam("userName", user.getDisplayName());
        FrameAttachStorage signImage = null;
        // A failure while reading the signature is logged and treated as no signature, so the rest
        // of the data is still sent.
        try {
            signImage = userService.getUserSignImage(userSession.getUserGuid());
        }
        catch (Exception e) {
            buttonlog.error(e.getMessage(), e);
        }
        if (signImage != null) {
            addCallbackParam("signPicture",
                    new StringBuilder("data:").append(signImage.getContentType()).append(";base64,")
                            .append(Base64Util
                                    .encode(FileManagerUtil.getContentFromInputStream(signImage.getContent())))
                            .toString());
        }
        // isDefaultPortrait is true when the loaded extended info is missing or has null or empty
        // picture bytes.
        boolean existPicContent = false;
        if (userExtendInfo != null) {
            byte[] content = userExtendInfo.getPicContent();
            existPicContent = content != null && content.length > 0;
        }
        // The avatar is sent as a URL, not inline; the t timestamp makes each load's URL
        // different.
        addCallbackParam("lblPicture", "readpictureaction/getMyPicture?isCommondto=true&t=" + new Date().getTime());
        addCallbackParam("isDefaultPortrait", !existPicContent);
    }

    /**
     * 获取第三方页签
     *
     * @return
     */
    public String getExtTabsInfo() {
        // Lists type-0 tab configs as [{id, name, url}] with ids by position; for example, the
        // third config gets ext-tab2.
        ArrayList<Map<String, Object>> arrayList = new ArrayList<Map<String, Object>>();
        List<FrameExtTabsConfig> list = extTabsConfigService.listTabsConfigByType(0);
        if (list != null && !list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("id", new StringBuilder("ext-tab").append(i).toString());
                map.put("name", list.get(i).getExtName());
                map.put("url", list.get(i).getExtUrl());
                arrayList.add(map);
            }
        }
        return JsonUtil.listToJson(arrayList);

    }

    /**
     * 判断是否是同意隐私设置
     *
     * @return
     */
    public boolean isAgreePrivacy() {
        // True only when the HTTP session holds privacyrowguid, that privacy record exists, and an
        // agreement by the current user is found for it; a missing link at any step gives false.
        FramePrivacy privacy = null;
        HttpSession session = ContainerFactory.getContainInfo().getCurrentRequest().getSession();
        if (session.getAttribute("privacyrowguid") != null) {
            privacy = privacyService.getPrivacyByRowGuid(session.getAttribute("privacyrowguid").toString());
        }
        FramePrivacyAgree privacyAgree = null;
        if(privacy!=null){
            privacyAgree = privacyService.getUsedPrivacyAgreeByGuid(privacy.getRowGuid(), userSession.getUserGuid());
        }

        if (privacyAgree != null) {
            return true;
        }
        return false;
    }

    /**
     * Exposes the loaded user; setUser replaces the object that save updates and hands to the
     * session refresh.
     */
    public FrameUser getUser() {
        return user;
    }

    public void setUser(FrameUser user) {
        this.user = user;
    }

    public FrameUserExtendInfo getUserExtendInfo() {
        return userExtendInfo;
    }

    public void setUserExtendInfo(FrameUserExtendInfo userExtendInfo) {
        this.userExtendInfo = userExtendInfo;
    }

    /**
     * @return chkwaithandleSms
     */
    public boolean getChkwaithandleSms() {
        // Read by save, which writes it back as 1 or 0 under WaitHandleSmsReminder.
        return chkwaithandleSms;
    }

    public void setChkwaithandleSms(boolean chkwaithandleSms) {
        this.chkwaithandleSms = chkwaithandleSms;
    }

    /**
     * @return chkShowMobile
     */
    public boolean getChkShowMobile() {
        return chkShowMobile;
    }

    public void setChkShowMobile(boolean chkShowMobile) {
        this.chkShowMobile = chkShowMobile;
    }

    /**
     * The telephone flag uses an "is" getter, while the other two flags use "get".
     */
    public boolean isChkShowTelephone() {
        return chkShowTelephone;
    }

    public void setChkShowTelephone(boolean chkShowTelephone) {
        this.chkShowTelephone = chkShowTelephone;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getUserTitle() {
        return userTitle;
    }

    public void setUserTitle(String userTitle) {
        this.userTitle = userTitle;
    }

    /**
     * 获取默认头像图片byte[]
     *
     * @param userGuid
     * @return
     */
    public byte[] getDefaultPhoto(String userGuid) {

        // photo-boy or photo-girl is chosen by the user's sex only when both files exist.
        // Otherwise, or for a missing user or any other sex value, it falls back to
        // default-profile.png, or to .jpg when the png is absent.
        byte[] photo = null;

        String deployPath = ClassPathUtil.getDeployWarPath();
        String imgUrl = null;
        String boy = deployPath + "frame/fui/css/images/photo-boy.png";
        String girl = deployPath + "frame/fui/css/images/photo-girl.png";
        if (FileManagerUtil.isExist(boy, false) && FileManagerUtil.isExist(girl, false)) {
            // The user is looked up again by guid here rather than taken from the user field.
            FrameUser userInfo = userService.getUserByUserField("userguid", userGuid);
            if (userInfo != null) {
                if ("男".equals(userInfo.getSex())) {
                    imgUrl = boy;
                }
                else if ("女".equals(userInfo.getSex())) {
                    imgUrl = girl;
                }
            }
        }

        if (StringUtil.isBlank(imgUrl)) {
            imgUrl = deployPath + "frame/fui/css/images/default-profile";
            if (FileManagerUtil.isExist(imgUrl + ".png", false)) {
                imgUrl += ".png";
            }
            else {
                imgUrl += ".jpg";
            }
        }

        // Returns null when the chosen file does not exist, e.g. when neither default-profile.png
        // nor .jpg is present.
        if (FileManagerUtil.isExist(imgUrl, false)) {
            photo = FileManagerUtil.getContentFromSystem(imgUrl);
        }

        return photo;
    }

    /**
     * Returns the audit copy built in pageLoad; save reads it back when saving.
     */
    public FrameUserinfoAudit getUserinfoAudit() {
        return userinfoAudit;
    }

    public void setUserinfoAudit(FrameUserinfoAudit userinfoAudit) {
        this.userinfoAudit = userinfoAudit;
    }

    /**
     * 验证手机号单重或多重校验
     *
     * @param userMobile
     * @return 提示信息
     */
    public String checkMultipleMobile(String userMobile) {
        // Returns an empty string when the mobile is acceptable, otherwise the message to show.
        String msg = "";
        // 手机号单重或多重校验
        String checkMobileUnique = ConfigUtil.getFrameConfigPropertiesPrior("usermanage_mobile_checkunique");
        // Uniqueness is enforced when usermanage_mobile_checkunique is blank or 1; any other value
        // skips the check.
        if (StringUtil.isBlank(checkMobileUnique) || "1".equals(checkMobileUnique)) {
            if (StringUtil.isNotBlank(userMobile)
                    && userService.isExistMobile(userMobile, userSession.getUserGuid())) {
                boolean isRealExist = true;
                // 判断一个多账号中是否关联了同一个手机号
                String isMultiAccountMode = ConfigUtil
                        .getFrameConfigPropertiesPrior("usermanage_multiaccountmode_enable");
                // In multi-account mode a clash is ignored when the number belongs to the user
                // named by the account relation that lists this user as relative. For example, B
                // linked to A, both with the same mobile, gives no message.
                if ("1".equals(isMultiAccountMode)) {
                    FrameAccountRelation relation = userService
                            .getAccountRelationByRelativeUserGuid(userSession.getUserGuid());
                    if (relation != null) {
                        FrameUser user2 = userService.getUserByUserField("userguid", relation.getUserGuid());
                        if (user2 != null && userMobile.equals(user2.getMobile())) {
                            isRealExist = false;
                        }
                    }
                }
                if (isRealExist) {
                    msg = "用户手机号已经被使用";
                }
            }
        }
        return msg;
    }
}
