/*
 * Request-scoped REST controller behind the internal address-book detail page. pageLoad reads the
 * "uid" request parameter and loads that user and their extended info through the user service. It
 * then masks the mobile number with getUserMobile, replaces the title with a job name, and returns
 * the results as callback parameters. hasPicture reports whether stored picture bytes exist.
 * Because the scope is per request, dataBean holds only the current request's user, and
 * getDataBean exposes it.
 */
package com.quaralia.basic.controller.communication.address.inner;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.metadata.systemparameters.api.IUserConfigService;
import com.quaralia.frame.service.organ.job.api.IJobService;
import com.quaralia.frame.service.organ.job.entity.FrameJob;
import com.quaralia.frame.service.organ.ou.api.IOuService;
import com.quaralia.frame.service.organ.user.api.IUserService;
import com.quaralia.frame.service.organ.user.entity.FrameUser;
import com.quaralia.frame.service.organ.user.entity.FrameUserExtendInfo;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 内部通讯录详情页面对应的后台
 */
@RestController("frameinnerdetailaction")
@Scope("request")
public class InnerDetailAction extends BaseController {
    /**
     * User shown on the page; filled by pageLoad and stays null when no user matches the uid.
     */
    private FrameUser dataBean = null;
    @Autowired
    private IUserConfigService userConfigService;
    @Autowired
    private IUserService userService;
    @Autowired
    private IJobService jobService;
    @Autowired
    private IOuService ouService;

    @Override
    public void pageLoad() {
        String uid = getRequestParameter("uid");
        // The uid is matched against the "userguid" user field; the result may be null.
        dataBean = userService.getUserByUserField("userguid", uid);
        FrameUserExtendInfo frameUserExtendInfo = null;
        if (userService.getUserExtendInfoByUserGuid(uid) != null) {
            frameUserExtendInfo = userService.getUserExtendInfoByUserGuid(uid);
        }
        if (dataBean != null) {
            // The stored mobile is replaced by the display form: the real number, eleven
            // asterisks, or an empty string.
            dataBean.setMobile(getUserMobile(dataBean.getUserGuid(), dataBean.getMobile()));
            // The title field is used as the key into the job service and is overwritten with that
            // job's name. It becomes blank when no job is found or its name is blank.
            FrameJob job = jobService.getDetail(dataBean.getTitle());
            if (job != null && StringUtils.isNoneBlank(job.getJobName())) {
                dataBean.setTitle(job.getJobName());
            }
            else {
                dataBean.setTitle("");
            }
        }
        addCallbackParam("dataBean", dataBean);
        // Both flags are passed through exactly as the frame configuration returns them.
        addCallbackParam("showExun", configService.getFrameConfigValue("IsShowExun"));
        addCallbackParam("showSms", configService.getFrameConfigValue("IsShowSendSms"));
        // The four contact fields are added only when extended info exists; otherwise the page
        // receives none of these keys.
        if (frameUserExtendInfo != null) {
            addCallbackParam("qqnumber", frameUserExtendInfo.getQqnumber());
            addCallbackParam("postaladdress", frameUserExtendInfo.getPostalAddress());
            addCallbackParam("carnum", frameUserExtendInfo.getCarnum());
            addCallbackParam("postalcode", frameUserExtendInfo.getPostalCode());
        }
        addCallbackParam("ouname", ouService.getOuByOuGuid(dataBean.getOuGuid()).getOuname());
        // "piccontent" is set to "1" only when a picture exists; otherwise the key is absent, not
        // "0".
        if (hasPicture(dataBean.getUserGuid())) {
            addCallbackParam("piccontent", "1");
        }
    }

    /**
     * 按照规则展示电话 规则：
     * 
     * 1.个人未设置手机号公开度时，取配置文件的默认值：配置为1则隐藏，否则公开
     * 
     * 2.个人设置了手机号公开度时：1表示开放，其余的都隐藏
     * 
     * @param userGuid
     *            需要显示的人员的guid
     * @param mobile
     *            人员的手机号
     * @return String 返回标准格式化显示后的手机号
     */
    public String getUserMobile(String userGuid, String mobile) {
        // Stays empty when the mobile is blank, so a user without a number shows nothing rather
        // than asterisks.
        String returnValue = "";
        if (StringUtil.isNotBlank(mobile)) {

            String userConfig = userConfigService.getConfigValue(userGuid, "PublicShowMobile");
            if (StringUtil.isBlank(userConfig)) {
                // The personal setting is blank, so the framework property decides. For example, a
                // property value of "1" masks the number, while any other value, or none, shows
                // it.
                if ("1".equals(ConfigUtil.getFrameConfigPropertiesPrior("usermanage_user_mobile_defaultprivate"))) {
                    returnValue = "***********";
                }
                else {
                    returnValue = mobile;
                }

            }
            else {
                // A personal value of exactly "1" shows the number; any other value, such as "0"
                // or "2", masks it.
                if ("1".equals(userConfig)) {
                    returnValue = mobile;
                }
                else {
                    returnValue = "***********";
                }
            }

        }
        return returnValue;
    }

    /**
     * 判断用户是否有头像存在，根据用户ID
     * 
     * @param userguid
     *            用户guid
     * @return 有头像返回true，否则返回false
     */
    public Boolean hasPicture(String userguid) {
        // Stays null when the user has no extended info or no picture content, which leads to
        // false.
        byte[] photo = null;
        // 根据用户guid获取当前人员的扩展信息（含头像）
        FrameUserExtendInfo userInfo = userService.getUserExtendInfoWithPicContent(userguid);
        if (userInfo != null && userInfo.getPicContent() != null) {
            photo = userInfo.getPicContent();
        }

        if (photo != null) {
            // A zero-length array counts as no picture, so only non-empty bytes give true.
            if (photo.length == 0) {
                return false;
            }
            return true;
        }
        else {
            return false;
        }
    }

    public FrameUser getDataBean() {
        return dataBean;
    }
}
