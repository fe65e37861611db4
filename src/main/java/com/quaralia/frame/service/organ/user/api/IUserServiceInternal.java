/*
 * Extends the read-side user contract with operations that write data or handle credentials. These
 * are password encoding, checking and updating, the lockout counter for wrong old passwords,
 * account relations, part-time department details, mobile uniqueness checks, user updates, and
 * storing or removing photo and signature images.
 */
package com.quaralia.frame.service.organ.user.api;

import com.quaralia.basic.faces.fileupload.AttachStorage;
import com.quaralia.frame.service.organ.user.entity.FrameAccountRelation;
import com.quaralia.frame.service.organ.user.entity.FrameUser;
import com.quaralia.frame.service.organ.user.entity.FrameUserExtendInfo;

import java.util.List;
import java.util.Set;

/**
 * 用户内部服务：密码、多账号、兼职部门、照片与签名
 */
public interface IUserServiceInternal extends IUserService
{
    /**
     * Encodes a password using the login id as a second input. Checks and updates pass the user's
     * stored login id here.
     */
    String encryption(String password, String loginId);

    void addUserPicContent(AttachStorage storage, String userGuid);

    void addUserSignImage(AttachStorage storage, String userGuid);

    /**
     * Fails while the wrong-old-password lock is active; otherwise it behaves like the
     * three-argument variant.
     */
    boolean checkPassword(String loginId, String password);

    boolean checkPassword(String loginId, String password, String loadType);

    String checkUsbIsExist(String loginId);

    void clearPwdEditStatus(String loginId);

    void deleteUserPicContent(String userGuid);

    void deleteUserSignImage(String userGuid);

    List<FrameAccountRelation> getAccountRelation(String userGuid);

    /**
     * Finds the relation row in which the given user is the related account.
     */
    FrameAccountRelation getAccountRelationByRelativeUserGuid(String relativeUserGuid);

    int getFrameOnlineUserCount();

    /**
     * Gives one "department name;department guid" entry for each part-time department.
     */
    String[] getRelationOuNameAndGuid(String userGuid, boolean flag);

    FrameUserExtendInfo getUserExtendInfoByIdentityCard(String identityCardNum);

    int getUserRelationCount(String userGuid);

    /**
     * True when a user other than excludeUserGuid already has this mobile number.
     */
    boolean isExistMobile(String mobile, String excludeUserGuid);

    List<FrameUserExtendInfo> listAllFrameUserExtendInfo();

    List<FrameUser> listAllUser();

    Set<String> listSecondOUGuidByUserGuid(String userGuid);

    /**
     * 记一次原密码输错，返回剩余次数（"0" 为已锁定）
     */
    String savePwdEditStatus(String loginId);

    /**
     * Updates the user row, then updates or inserts the extension row.
     */
    void updateFrameUser(FrameUser user, FrameUserExtendInfo extendInfo);

    /**
     * Stores the encoded form of newPassword and stamps the time of the change.
     */
    void updateUserPassWord(String userGuid, String newPassword);
}
