/*
 * Blocks attachment downloads that the logged-in user has no right to, during the DECODE_AFTER
 * phase. The check runs only for a controller whose @RestController value is "attachAction" and
 * only when the request has no token parameter. It then resolves the attachment's right config,
 * first by attachment guid and then by cliengtag/clienginfo. With no config, or with an
 * allow-to-all config, the download is allowed. Otherwise the user's guid, OU guid or role guids
 * must appear in the config's User, Ou or Role entries. A refusal is signalled by throwing
 * SecurityInterceptException, never by the return value.
 */
package com.quaralia.basic.controller.authorize;

import com.quaralia.basic.authentication.UserSession;
import com.quaralia.basic.controller.SecurityDefenseLogCode;
import com.quaralia.core.annotation.scan.Authorize;
import com.quaralia.core.dto.Phase;
import com.quaralia.core.dto.RequestContext;
import com.quaralia.core.exception.enums.SecurityDefenseCodeEnum;
import com.quaralia.core.exception.security.SecurityInterceptException;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.core.utils.web.WebUtil;
import com.quaralia.frame.service.attach.api.IAttachService;
import com.quaralia.frame.service.attach.api.IFrameAttachrightconfigService;
import com.quaralia.frame.service.attach.api.IFrameAttachrightinfoService;
import com.quaralia.frame.service.attach.entity.FrameAttachInfo;
import com.quaralia.frame.service.attach.entity.FrameAttachrightconfig;
import com.quaralia.frame.service.attach.entity.FrameAttachrightinfo;
import com.quaralia.frame.service.organ.role.api.IRoleService;
import com.quaralia.frame.service.organ.user.api.IUserService;
import com.quaralia.frame.service.organ.user.entity.FrameUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.RestController;

/**
 * 附件下载权限验证防御
 */
@Authorize
public class AttachRightDefense implements IAuthorize
{
    @Override
    public String defense(RequestContext requestContext, UserSession userSession, Object action, String pageUrl)
    {
        // Only the exact value "0" turns the check off; a missing value or any other value leaves
        // it on.
        String enableAttachRightDefense = ConfigUtil
                .getFrameConfigPropertiesPrior("security_attachright_defense_enable");
        if ("0".equals(enableAttachRightDefense) || action == null)
        {
            return null;
        }
        // A controller without @RestController, or one whose annotation value is empty, is never
        // checked.
        RestController rc = action.getClass().getAnnotation(RestController.class);
        if (rc == null)
        {
            return null;
        }
        String actionName = rc.value();
        // Any non-blank token parameter skips the rights check, for example
        // "?attachGuid=abc&token=x".
        if (StringUtil.isNotBlank(actionName) && "attachAction".equals(actionName)
                && StringUtil.isBlank(WebUtil.getRequestParameter(requestContext.getReq(), "token")))
        {
            // attachGuid may be blank here; if the attachment lookup then returns null,
            // checkAttachRight returns false and the blank-guid message below is used.
            String attachGuid = WebUtil.getRequestParameterStr(requestContext.getReq(), "attachGuid");
            boolean haveRightFlag = checkAttachRight(userSession.getUserGuid(), attachGuid);
            if (!haveRightFlag)
            {
                // Both branches throw the same ESD100001 code and differ only in the message text.
                if (StringUtil.isBlank(attachGuid))
                {
                    throw new SecurityInterceptException(SecurityDefenseCodeEnum.ESD100001,
                            "当前下载附件请求的attachGuid参数为空，请检查附件下载请求!");
                }
                else
                {
                    throw new SecurityInterceptException(SecurityDefenseCodeEnum.ESD100001,
                            SecurityDefenseLogCode.getInstance().getMsg("E100002",
                                    new Object[] {userSession.getDisplayName(), attachGuid }));
                }
            }

        }
        return null;
    }

    @Override
    public Phase getPhase()
    {
        return Phase.DECODE_AFTER;
    }

    /**
     * Looks up each service from the container on every call and returns true when the user may
     * download the attachment. An unknown attachment is refused, while an attachment with no right
     * config is allowed.
     */
    public boolean checkAttachRight(String userGuid, String attachGuid)
    {
        boolean result = false;
        IAttachService attachService = (IAttachService) ContainerFactory.getContainInfo()
                .getComponent(IAttachService.class);
        FrameAttachInfo attachInfo = attachService.getAttachInfoDetail(attachGuid);
        if (attachInfo == null)
        {
            return result;
        }
        String cliengTagStr = attachInfo.getCliengTag();
        String cliengInfoStr = attachInfo.getCliengInfo();
        String attachGuidStr = attachInfo.getAttachGuid();

        // Builds the first lookup key, for example {"attachguid":"abc"}. If the stored guid is
        // blank the map stays empty and serialises as "{}".
        Map<String, Object> attachguidMap = new HashMap<String, Object>(16);
        if (StringUtil.isNotBlank(attachGuidStr))
        {
            attachguidMap.put("attachguid", attachGuidStr);
        }

        IFrameAttachrightconfigService frameAttachrightconfigService = (IFrameAttachrightconfigService) ContainerFactory
                .getContainInfo().getComponent(IFrameAttachrightconfigService.class);
        FrameAttachrightconfig frameAttachrightconfig = frameAttachrightconfigService
                .getFrameAttachrightconfigByVerifyto(JsonUtil.objectToJson(attachguidMap));
        // This fallback is used only when no config is bound to the attachment guid. Each of the
        // two keys is added only when it is non-blank, so the JSON may hold both, one or neither.
        if (frameAttachrightconfig == null)
        {
            Map<String, Object> resultMap = new HashMap<String, Object>(16);
            if (StringUtil.isNotBlank(cliengTagStr))
            {
                resultMap.put("cliengtag", cliengTagStr);
            }
            if (StringUtil.isNotBlank(cliengInfoStr))
            {
                resultMap.put("clienginfo", cliengInfoStr);
            }
            frameAttachrightconfig = frameAttachrightconfigService
                    .getFrameAttachrightconfigByVerifyto(JsonUtil.objectToJson(resultMap));
        }
        if (frameAttachrightconfig != null)
        {
            IFrameAttachrightinfoService frameAttachrightinfoService = (IFrameAttachrightinfoService) ContainerFactory
                    .getContainInfo().getComponent(IFrameAttachrightinfoService.class);
            // An allow-to-all entry grants access without loading the user, the roles or the three
            // entry lists.
            boolean isAllowToAll = frameAttachrightinfoService
                    .checkFrameAttachRightConfigIsAllowToAll(frameAttachrightconfig.getRowguid(), null);
            if (isAllowToAll)
            {
                result = true;
                return result;
            }
            else
            {
                // The three lists below collect the allowto values of the entries for the Role,
                // User and Ou types of the same config.
                List<FrameAttachrightinfo> frameAttachRightInfoListForRole = frameAttachrightinfoService
                        .getRightInfoListByFrameAttachConfigGuid(frameAttachrightconfig.getRowguid(), null, "Role");
                List<String> roleGuids = new ArrayList<>();
                for (FrameAttachrightinfo frameAttachrightinfo : frameAttachRightInfoListForRole)
                {
                    roleGuids.add(frameAttachrightinfo.getAllowto());
                }

                List<FrameAttachrightinfo> frameAttachRightInfoListForUser = frameAttachrightinfoService
                        .getRightInfoListByFrameAttachConfigGuid(frameAttachrightconfig.getRowguid(), null, "User");
                List<String> userGuids = new ArrayList<>();
                for (FrameAttachrightinfo frameAttachrightinfo : frameAttachRightInfoListForUser)
                {
                    userGuids.add(frameAttachrightinfo.getAllowto());
                }

                List<FrameAttachrightinfo> frameAttachRightInfoListForOu = frameAttachrightinfoService
                        .getRightInfoListByFrameAttachConfigGuid(frameAttachrightconfig.getRowguid(), null, "Ou");
                List<String> ouGuids = new ArrayList<>();
                for (FrameAttachrightinfo frameAttachrightinfo : frameAttachRightInfoListForOu)
                {
                    ouGuids.add(frameAttachrightinfo.getAllowto());
                }
                IUserService userService = (IUserService) ContainerFactory.getContainInfo()
                        .getComponent(IUserService.class);
                // The user record is needed only for its OU guid in the test below.
                FrameUser users = userService.getUserByUserField("userguid", userGuid);
                IRoleService roleService = (IRoleService) ContainerFactory.getContainInfo()
                        .getComponent(IRoleService.class);
                // Example: the user holds roles R2 and R5 and the config allows R1 and R2. The
                // lists are not disjoint, so the user is allowed even if neither the user guid nor
                // the OU matches.
                List<String> userRoleList = roleService.listRoleGuidByUserGuid(userGuid);
                // 用户、部门或任一角色在授权范围内即有权限
                if (userGuids.contains(userGuid) || ouGuids.contains(users.getOuGuid())
                        || (!userRoleList.isEmpty() && !roleGuids.isEmpty()
                                && !Collections.disjoint(userRoleList, roleGuids)))
                {
                    result = true;
                    return result;
                }
                else
                {
                    // Reached when no list matches, including when all three entry lists are
                    // empty.
                    return result;
                }
            }
        }
        else
        {
            // 未配置权限信息，则默认为都有权限操作
            result = true;
            return result;
        }
    }

}
