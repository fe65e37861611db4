package com.quaralia.basic.util;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.controller.authorize.ButtonLog;
import com.quaralia.basic.controller.authorize.IAuthorize;
import com.quaralia.core.dto.RequestContext;
import com.quaralia.core.dto.annotation.RequestSupport;
import com.quaralia.core.dto.annotation.RequestType;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.attach.api.IAttachService;
import com.quaralia.frame.service.attach.entity.FrameAttachStorage;
import com.quaralia.frame.service.organ.user.api.IUserService;
import com.quaralia.frame.service.organ.user.entity.FrameUser;
import com.quaralia.frame.service.organ.user.entity.FrameUserExtendInfo;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 读取图片信息 类<br/>
 */
@RestController("readpictureaction")
@Scope("request")
public class ReadPictureAction extends BaseController
{

    /**
     * 用户service
     */
    private IUserService frameUserService = (IUserService) ContainerFactory.getContainInfo()
            .getComponent(IUserService.class);

    @Override
    public void pageLoad() {
        
    }

    /**
     * 图片响应请求不用权限
     */
    @Override
    public String defense(IAuthorize handler, RequestContext requestContext, String pageUrl) {
        String result = null;
        if (handler instanceof ButtonLog) {
            result = "epoint_personalized_epoint";
        }
        return result;
    }

    /**
     * 获取我的头像
     */
    @RequestSupport(type = RequestType.GET)
    public void getMyPicture() {
        String cliengGuid = getRequestParameter("cliengGuid");
        getPicture(cliengGuid);
    }

    /**
     * 获取用户头像方法<br/>
     */
    @RequestSupport(type = RequestType.GET)
    public void getUserPicture() {
        String userGuid = getRequestParameter("userGuid");
        getPicture(userGuid);
    }

    /**
     * 获取签名信息<br/>
     */
    @RequestSupport(type = RequestType.GET)
    public void getSignPicture() {

        String clientGuid = getRequestParameter("cliengGuid");
        if (StringUtil.isBlank(clientGuid)) {
            clientGuid = userSession.getUserGuid();
        }
        final FrameAttachStorage storage = frameUserService.getUserSignImage(clientGuid);
        if (storage != null && storage.getContent() != null) {
            sendRespose(storage.getContent());
        }
    }

    /**
     * 获取文件编辑器中attachGuid储存的图片 <br/>
     */
    @RequestSupport(type = RequestType.GET)
    public void getFckPicture() {
        String attachGuid = getRequestParameter("AttachGuid");

        IAttachService frameAttachInfoNewService = (IAttachService) ContainerFactory
                .getContainInfo().getComponent(IAttachService.class);
        FrameAttachStorage storage = frameAttachInfoNewService.getAttach(attachGuid);
        if (storage != null && storage.getContent() != null) {
            sendRespose(storage.getContent());
        }
    }

    /**
     * 获取图片方法<br/>
     * 
     * @param userGuid
     *            表示查询图片的依据
     */
    private void getPicture(String userGuid) {
        Object photo = null;
        long size = 0;
        if (StringUtil.isBlank(userGuid)) {
            userGuid = userSession.getUserGuid();
        }

        String nativePic = getRequestParameter("nativePic");

        // 根据参数，确定是从数据库还是本地文件系统读取图片
        if (StringUtil.isNotBlank(nativePic)) {
            FrameAttachStorage storage = frameUserService.getUserPicContentNative(userGuid);
            if (storage != null && storage.getContent() != null) {
                photo = storage.getContent();
                size = storage.getSize();
            }
        }
        else {
            FrameUserExtendInfo info = frameUserService.getUserExtendInfoWithPicContent(userGuid);
            if (info != null && info.getPicContent() != null && info.getPicContent().length > 0) {
                photo = info.getPicContent();
                size = info.getPicContent().length;
            }
        }

        // 未取到头像时从部署路径获取默认头像
        if (photo == null) {
            // 默认头像自动识别性别设置
            String deployPath = ClassPathUtil.getDeployWarPath();
            String imgUrl = null;
            String boy = deployPath + "frame/fui/css/images/photo-boy.png";
            String girl = deployPath + "frame/fui/css/images/photo-girl.png";
            // 如果男女头像不存在,终止
            if (FileManagerUtil.isExist(boy, false) && FileManagerUtil.isExist(girl, false)) {
                // 依据userguid 认为是用户编号
                FrameUser user = frameUserService.getUserByUserField("userguid", userGuid);
                if (user != null) {
                    if ("男".equals(user.getSex())) {
                        imgUrl = boy;
                    }
                    else if ("女".equals(user.getSex())) {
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

            if (FileManagerUtil.isExist(imgUrl, false)) {
                byte[] picBytes = FileManagerUtil.getContentFromSystem(imgUrl);
                photo = picBytes;
                size = picBytes.length;
            }

        }

        String etag = userGuid + ";size:" + size;
        String reqEtag = getRequestContext().getReq().getHeader("If-None-Match");
        if (StringUtil.isNotBlank(reqEtag) && reqEtag.equals(etag)) {
            // Etag 相同则返回304. 内容在浏览器缓存中获取
            sendRespose(getRequestContext().getReq(), null, null, "image/jpeg", false,
                    (Map<String, String>) null, Integer.valueOf(304));
        }
        else if (photo != null) {
            Map<String, String> headers = new HashMap<>();
            headers.put("ETag", etag);
            sendRespose(getRequestContext().getReq(), photo, null, "image/jpeg", false, headers);
        }
    }
}
