/*
 * Read-side contract for users. It covers single-user lookups by guid or column, and user lists
 * and counts within a department scope, filtered by role, name, base department, online state and
 * secret level. It also covers paged and text searches over View_Frame_User, part-time department
 * lookups, and retrieval of photos and signatures. The department-list, count and not-enabled
 * methods share one parameter set, so they can be called with identical arguments.
 */
package com.quaralia.frame.service.organ.user.api;

import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.frame.service.attach.entity.FrameAttachStorage;
import com.quaralia.frame.service.organ.user.entity.FrameUser;
import com.quaralia.frame.service.organ.user.entity.FrameUserExtendInfo;
import com.quaralia.frame.service.organ.user.entity.FrameUserSecondOU;
import com.quaralia.frame.service.organ.user.entity.ViewFrameUser;

import java.util.List;

/**
 * 用户查询服务
 */
public interface IUserService
{
    /**
     * 按列（列名不区分大小写）查找一个用户，无则 null
     */
    FrameUser getUserByUserField(String fieldName, String fieldValue);

    /**
     * Reads the secretlevel column of the user's Frame_User row.
     */
    Integer getSecretLevelByUserGuid(String userGuid);

    /**
     * Counts the users that listUserByOuGuid returns for the same arguments.
     */
    int getUserCountByOuGuid(String ouGuid, String roleGuid, String baseOuGuid, String userCondition,
            boolean fetchOnlineUser, boolean partTimeOu, boolean onlyCurrentBaseOu, int level);

    /**
     * Looks up the extension row by the user's guid.
     */
    FrameUserExtendInfo getUserExtendInfoByUserGuid(String userGuid);

    /**
     * Unlike getUserExtendInfoByUserGuid, this gives an empty object for a user that has no
     * extension row yet.
     */
    FrameUserExtendInfo getUserExtendInfoWithPicContent(String userGuid);

    /**
     * Takes the same filters as listUserByOuGuid but also keeps users whose isenabled is 0.
     */
    List<FrameUser> getUserListByOuGuidWithNotEnabled(String ouGuid, String roleGuid, String baseOuGuid,
            String userCondition, boolean fetchOnlineUser, boolean partTimeOu, boolean onlyCurrentBaseOu, int level);

    /**
     * 按所有者的隐私设置返回手机号或掩码
     */
    String getUserMobile(String userGuid, String mobile, String viewerUserGuid, boolean viewerIsAdmin);

    String getUserNameByUserGuid(String userGuid);

    /**
     * Builds an attachment-storage object from the photo bytes kept in the extension row.
     */
    FrameAttachStorage getUserPicContentNative(String userGuid);

    FrameAttachStorage getUserSignImage(String userGuid);

    /**
     * Matches the text against display name, mobile and office phone, and returns every match as
     * one page.
     */
    PageData<ViewFrameUser> getUserViewListByNameOrTxt(String text);

    List<FrameUserSecondOU> listFrameUserSecondOU(String userGuid);

    List<FrameUser> listUserByOuGuid(String ouGuid, String roleGuid, String baseOuGuid, String userCondition,
            boolean fetchOnlineUser, boolean partTimeOu, boolean onlyCurrentBaseOu, int level);

    /**
     * A secretLevel with filterRule ">=" or "<=" restricts users by their own level. Any other
     * rule value leaves secret level unfiltered.
     */
    List<FrameUser> listUserByOuGuid(String ouGuid, String roleGuid, String baseOuGuid, String userCondition,
            boolean fetchOnlineUser, boolean partTimeOu, boolean onlyCurrentBaseOu, int level, Integer secretLevel,
            String filterRule);

    /**
     * 用户兼职部门的 guid
     */
    List<String> listUserRelation(String userGuid);

    /**
     * Runs a paged search over the user view. The direct flag limits the department scope to the
     * department itself instead of its subtree. checkEnable drops users whose isenabled is 0, and
     * a blank sortKey falls back to the default order.
     */
    PageData<ViewFrameUser> paginatorUserViewByOuGuid(String ouGuid, String displayName, String loginId,
            String ouName, String txtLink, String baseOuGuid, int firstResult, int maxResults, String sortKey,
            String sortBy, boolean checkEnable, boolean direct);
}
