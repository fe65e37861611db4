/*
 * Implements the user services over the Frame_User family of tables through the shared CommonDao,
 * building SQL with positional parameters. All department-scoped listings share one query builder.
 * It expands a department into itself or its subtree, adds filters, removes offline users, and
 * tags users matched through part-time departments. Password checks combine an encoder with a
 * lockout counter stored in frame_user_pwdeditstatus. Photos go into the extension row and, like
 * signatures, into the optional attachment service. When that service is absent, attachment work
 * does nothing.
 */
package com.quaralia.frame.service.organ.user.impl;

import com.quaralia.authenticator.session.OnlineUserHandler;
import com.quaralia.basic.faces.fileupload.AttachStorage;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.security.crypto.MDUtils;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.frame.service.attach.api.IAttachService;
import com.quaralia.frame.service.attach.entity.FrameAttachInfo;
import com.quaralia.frame.service.attach.entity.FrameAttachStorage;
import com.quaralia.frame.service.metadata.systemparameters.api.IUserConfigService;
import com.quaralia.frame.service.organ.ou.api.IOuService;
import com.quaralia.frame.service.organ.ou.entity.FrameOu;
import com.quaralia.frame.service.organ.user.api.IUserServiceInternal;
import com.quaralia.frame.service.organ.user.entity.FrameAccountRelation;
import com.quaralia.frame.service.organ.user.entity.FrameUser;
import com.quaralia.frame.service.organ.user.entity.FrameUserExtendInfo;
import com.quaralia.frame.service.organ.user.entity.FrameUserSecondOU;
import com.quaralia.frame.service.organ.user.entity.ViewFrameUser;
import com.quaralia.frame.service.organ.util.OrganSqlUtil;
import com.quaralia.frame.service.organ.util.UserEncodeUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 用户服务，基于 Frame_User、Frame_User_ExtendInfo、View_Frame_User、Frame_User_SecondOU、Frame_Account_Relation；
 * 签名图片存于附件（cliengTag "userSign"）
 */
@Service
public class UserServiceImpl implements IUserServiceInternal
{
    /**
     * Shared ending for user lists: higher order numbers first, then login id. For example, 10
     * comes before 5. It is appended after all filters.
     */
    private static final String ORDER = " order by ordernumber desc, loginid";

    /**
     * Returned in place of a hidden mobile number whatever the number's length.
     */
    private static final String MASK = "***********";

    /**
     * Attachment tag under which each user's signature image is stored and found.
     */
    private static final String SIGN_TAG = "userSign";

    /** 照片同时存为此标记的附件（带 MD5），组织接口 judgeUserPic 据此判断用户是否上传过照片 */
    private static final String PIC_TAG = "userPicture";

    /** 原密码连续输错的上限及锁定时长（分钟） */
    private static final int PWD_EDIT_LIMIT = 5;

    private static final int PWD_LOCK_MINUTES = 30;

    /**
     * One encoder instance serves encryption, checkPassword and updateUserPassWord, so all of them
     * use the same scheme.
     */
    private final UserEncodeUtil encoder = new UserEncodeUtil();

    @Autowired
    private IOuService ouService;

    /**
     * Optional. Without it, adding or deleting images skips the attachment step and
     * getUserSignImage returns null.
     */
    @Autowired(required = false)
    private IAttachService attachService;

    /**
     * Optional. Without it, getUserMobile uses only the frame-wide default privacy setting.
     */
    @Autowired(required = false)
    private IUserConfigService userConfigService;

    private CommonDao dao()
    {
        return CommonDao.getInstance();
    }

    @Override
    public FrameUser getUserByUserField(String fieldName, String fieldValue)
    {
        // Maps the caller's field name to a column. When the result is null, or the value is
        // blank, null is returned without a query.
        String column = OrganSqlUtil.column(fieldName);
        if (column == null || StringUtil.isBlank(fieldValue)) {
            return null;
        }
        // Login ids are compared without regard to case. Every other column must match exactly.
        if ("loginid".equals(column)) {
            return dao().find("select * from frame_user where lower(loginid) = lower(?)", FrameUser.class, fieldValue);
        }
        return dao().find("select * from frame_user where " + column + " = ?", FrameUser.class, fieldValue);
    }

    @Override
    public Integer getSecretLevelByUserGuid(String userGuid)
    {
        return dao().find("select secretlevel from frame_user where userguid = ?", Integer.class, userGuid);
    }

    @Override
    public String getUserNameByUserGuid(String userGuid)
    {
        return dao().queryString("select displayname from frame_user where userguid = ?", userGuid);
    }

    @Override
    public List<FrameUser> listAllUser()
    {
        return dao().findList("select * from frame_user" + ORDER, FrameUser.class);
    }

    @Override
    public List<FrameUser> listUserByOuGuid(String ouGuid, String roleGuid, String baseOuGuid, String userCondition,
            boolean fetchOnlineUser, boolean partTimeOu, boolean onlyCurrentBaseOu, int level)
    {
        // Enabled users only, with no secret-level filter.
        return listUsers(ouGuid, roleGuid, baseOuGuid, userCondition, fetchOnlineUser, partTimeOu, onlyCurrentBaseOu,
                level, null, null, true);
    }

    @Override
    public List<FrameUser> listUserByOuGuid(String ouGuid, String roleGuid, String baseOuGuid, String userCondition,
            boolean fetchOnlineUser, boolean partTimeOu, boolean onlyCurrentBaseOu, int level, Integer secretLevel,
            String filterRule)
    {
        // Enabled users only, plus the optional secret-level filter.
        return listUsers(ouGuid, roleGuid, baseOuGuid, userCondition, fetchOnlineUser, partTimeOu, onlyCurrentBaseOu,
                level, secretLevel, filterRule, true);
    }

    @Override
    public List<FrameUser> getUserListByOuGuidWithNotEnabled(String ouGuid, String roleGuid, String baseOuGuid,
            String userCondition, boolean fetchOnlineUser, boolean partTimeOu, boolean onlyCurrentBaseOu, int level)
    {
        // The final false keeps users whose isenabled is 0.
        return listUsers(ouGuid, roleGuid, baseOuGuid, userCondition, fetchOnlineUser, partTimeOu, onlyCurrentBaseOu,
                level, null, null, false);
    }

    @Override
    public int getUserCountByOuGuid(String ouGuid, String roleGuid, String baseOuGuid, String userCondition,
            boolean fetchOnlineUser, boolean partTimeOu, boolean onlyCurrentBaseOu, int level)
    {
        // Counts by loading the whole enabled list. The online filter therefore applies here too,
        // and the count costs as much as the list.
        return listUserByOuGuid(ouGuid, roleGuid, baseOuGuid, userCondition, fetchOnlineUser, partTimeOu,
                onlyCurrentBaseOu, level).size();
    }

    /** 部门（level 1）或部门及其全部下级的 guid */
    private List<String> scope(String ouGuid, boolean direct)
    {
        List<String> guids = new ArrayList<>();
        if (direct) {
            guids.add(ouGuid);
        }
        else {
            for (FrameOu ou : ouService.listOUByGuid(ouGuid, 4)) {
                guids.add(ou.getOuguid());
            }
        }
        // Makes sure the list is never empty, so the generated in () clause always has a
        // placeholder. For example, a department with no subtree rows still searches for its own
        // guid.
        if (guids.isEmpty()) {
            guids.add(ouGuid);
        }
        return guids;
    }

    private static String marks(Collection<?> values)
    {
        // One placeholder per value, separated by commas: three values give "?, ?, ?".
        return String.join(", ", Collections.nCopies(values.size(), "?"));
    }

    /**
     * userCondition："name:文字" 按显示名模糊匹配；level 1 为本部门，其余为含下级；partTimeOu 时含兼职于范围内的人员
     */
    private List<FrameUser> listUsers(String ouGuid, String roleGuid, String baseOuGuid, String userCondition,
            boolean fetchOnlineUser, boolean partTimeOu, boolean onlyCurrentBaseOu, int level, Integer secretLevel,
            String filterRule, boolean enabledOnly)
    {
        // "1 = 1" lets every optional filter start with " and".
        StringBuilder sql = new StringBuilder("select * from frame_user where 1 = 1");
        List<Object> params = new ArrayList<>();
        if (enabledOnly) {
            // A null or any non-zero isenabled counts as enabled.
            sql.append(" and (isenabled is null or isenabled <> 0)");
        }
        List<String> ous = null;
        // null 为不限部门；空串为树根：本级无人员，含下级时为全部部门
        if (ouGuid != null) {
            // Level 1 means the department itself. Any other level includes its subtree.
            ous = scope(ouGuid, level == 1);
            sql.append(" and (ouguid in (").append(marks(ous)).append(")");
            params.addAll(ous);
            // Part-time members are joined with "or" inside the same parentheses, so the later
            // "and" filters still apply to them.
            if (partTimeOu) {
                sql.append(" or userguid in (select userguid from frame_user_secondou where ouguid in (")
                        .append(marks(ous)).append("))");
                // The department guids are bound once for each in list, matching the order of the
                // placeholders.
                params.addAll(ous);
            }
            sql.append(")");
        }
        if (StringUtil.isNotBlank(roleGuid)) {
            sql.append(" and userguid in (select userguid from frame_userrolerelation where roleguid = ?)");
            params.add(roleGuid);
        }
        // Conditions that do not start with "name:" are ignored. For example, "name:Li" adds
        // displayname like "%Li%".
        if (userCondition != null && userCondition.startsWith("name:")) {
            String name = userCondition.substring(5);
            if (StringUtil.isNotBlank(name)) {
                sql.append(" and displayname like ?");
                params.add("%" + name + "%");
            }
        }
        // Applies only when asked and when a guid is given. It checks the user's main department,
        // not part-time ones.
        if (onlyCurrentBaseOu && StringUtil.isNotBlank(baseOuGuid)) {
            sql.append(" and ouguid in (select ouguid from frame_ou where baseouguid = ?)");
            params.add(baseOuGuid);
        }
        // Only the two literal rules are spliced into the SQL. Users with no level compare as 0,
        // so rule "<=" with 2 keeps them and ">=" with 2 drops them.
        if (secretLevel != null && (">=".equals(filterRule) || "<=".equals(filterRule))) {
            sql.append(" and coalesce(secretlevel, 0) ").append(filterRule).append(" ?");
            params.add(secretLevel);
        }
        // Parameters were appended in the same order as their placeholders, which this call
        // depends on.
        List<FrameUser> users = dao().findList(sql + ORDER, FrameUser.class, params.toArray());
        if (fetchOnlineUser) {
            // Online filtering runs in memory after the query, comparing login ids exactly.
            List<String> online = OnlineUserHandler.getOnlineUser();
            users.removeIf(u -> !online.contains(u.getLoginId()));
        }
        if (ous != null && partTimeOu) {
            Map<String, String> secondOu = new HashMap<>();
            // Gives each user one part-time department within the scope. Because rows come in
            // descending order number and putIfAbsent keeps the first value, the highest-ordered
            // department wins when a user has several.
            for (Record row : dao().findList("select userguid, ouguid from frame_user_secondou where ouguid in ("
                    + marks(ous) + ") order by ordernumber desc", Record.class, ous.toArray())) {
                secondOu.putIfAbsent(row.getStr("userguid"), row.getStr("ouguid"));
            }
            for (FrameUser user : users) {
                // Only users reached through a part-time department are tagged. Users whose main
                // department is in scope are left untagged.
                if (!ous.contains(user.getOuGuid())) {
                    user.setCurrentSecondOu(secondOu.get(user.getUserGuid()));
                }
            }
        }
        return users;
    }

    @Override
    public PageData<ViewFrameUser> paginatorUserViewByOuGuid(String ouGuid, String displayName, String loginId,
            String ouName, String txtLink, String baseOuGuid, int firstResult, int maxResults, String sortKey,
            String sortBy, boolean checkEnable, boolean direct)
    {
        StringBuilder sql = new StringBuilder("select * from view_frame_user where 1 = 1");
        List<Object> params = new ArrayList<>();
        // A blank department means no department filter. Otherwise both main and part-time members
        // of the scope match.
        if (StringUtil.isNotBlank(ouGuid)) {
            // Here the direct flag chooses between the department alone and its subtree.
            List<String> ous = scope(ouGuid, direct);
            sql.append(" and (ouguid in (").append(marks(ous))
                    .append(") or userguid in (select userguid from frame_user_secondou where ouguid in (")
                    .append(marks(ous)).append(")))");
            params.addAll(ous);
            params.addAll(ous);
        }
        if (StringUtil.isNotBlank(displayName)) {
            sql.append(" and displayname like ?");
            params.add("%" + displayName + "%");
        }
        if (StringUtil.isNotBlank(loginId)) {
            // The login id is matched as a substring without regard to case. The other text
            // filters match as written.
            sql.append(" and lower(loginid) like lower(?)");
            params.add("%" + loginId + "%");
        }
        if (StringUtil.isNotBlank(ouName)) {
            sql.append(" and ouname like ?");
            params.add("%" + ouName + "%");
        }
        // One text is checked against four contact columns, so its pattern is bound four times.
        if (StringUtil.isNotBlank(txtLink)) {
            sql.append(" and (mobile like ? or telephoneoffice like ? or telephonehome like ? or shortmobile like ?)");
            for (int i = 0; i < 4; i++) {
                params.add("%" + txtLink + "%");
            }
        }
        if (StringUtil.isNotBlank(baseOuGuid)) {
            sql.append(" and ouguid in (select ouguid from frame_ou where baseouguid = ?)");
            params.add(baseOuGuid);
        }
        if (checkEnable) {
            sql.append(" and (isenabled is null or isenabled <> 0)");
        }
        // With a sort key, the key goes to the DAO and the fixed order is left off. Without one,
        // the fixed order is added and no key is passed.
        boolean sorted = StringUtil.isNotBlank(sortKey);
        if (!sorted) {
            sql.append(ORDER);
        }
        return dao().findPage(sql.toString(), ViewFrameUser.class, firstResult, maxResults, sorted ? sortKey : null,
                sortBy, params.toArray());
    }

    @Override
    public PageData<ViewFrameUser> getUserViewListByNameOrTxt(String text)
    {
        // Null text becomes "%%", which matches every enabled row whose display name, mobile or
        // office phone is not null.
        String like = "%" + (text == null ? "" : text) + "%";
        List<ViewFrameUser> list = dao().findList("select * from view_frame_user where (isenabled is null or isenabled <> 0)"
                + " and (displayname like ? or mobile like ? or telephoneoffice like ?)" + ORDER, ViewFrameUser.class,
                like, like, like);
        // Not paged: the whole result is wrapped, with its size as the total.
        return new PageData<>(list, list.size());
    }

    @Override
    public String getUserMobile(String userGuid, String mobile, String viewerUserGuid, boolean viewerIsAdmin)
    {
        // Blank numbers, admin viewers and owners viewing their own number get the real value.
        if (StringUtil.isBlank(mobile) || viewerIsAdmin || (userGuid != null && userGuid.equals(viewerUserGuid))) {
            return mobile;
        }
        // The owner's PublicShowMobile setting decides first: "1" shows the number and any other
        // non-blank value hides it.
        String show = userConfigService == null ? null : userConfigService.getConfigValue(userGuid, "PublicShowMobile");
        // With no personal setting, a frame default of "1" for
        // usermanage_user_mobile_defaultprivate hides the number, and any other value shows it.
        boolean hidden = StringUtil.isBlank(show)
                ? "1".equals(ConfigUtil.getFrameConfigPropertiesPrior("usermanage_user_mobile_defaultprivate"))
                : !"1".equals(show);
        return hidden ? MASK : mobile;
    }

    @Override
    public FrameUserExtendInfo getUserExtendInfoByUserGuid(String userGuid)
    {
        return StringUtil.isBlank(userGuid) ? null : dao().find(FrameUserExtendInfo.class, userGuid);
    }

    @Override
    public FrameUserExtendInfo getUserExtendInfoWithPicContent(String userGuid)
    {
        FrameUserExtendInfo info = getUserExtendInfoByUserGuid(userGuid);
        // 还没有扩展信息行的用户给空对象，保存时插入
        return info != null || StringUtil.isBlank(userGuid) ? info : new FrameUserExtendInfo();
    }

    @Override
    public FrameUserExtendInfo getUserExtendInfoByIdentityCard(String identityCardNum)
    {
        if (StringUtil.isBlank(identityCardNum)) {
            return null;
        }
        return dao().find("select * from frame_user_extendinfo where identitycardnum = ?", FrameUserExtendInfo.class,
                identityCardNum);
    }

    @Override
    public List<FrameUserExtendInfo> listAllFrameUserExtendInfo()
    {
        return dao().findList("select * from frame_user_extendinfo", FrameUserExtendInfo.class);
    }

    @Override
    public List<FrameUserSecondOU> listFrameUserSecondOU(String userGuid)
    {
        // Part-time departments in descending order number. listUserRelation and the set variant
        // keep this order.
        return dao().findList("select * from frame_user_secondou where userguid = ? order by ordernumber desc",
                FrameUserSecondOU.class, userGuid);
    }

    @Override
    public List<String> listUserRelation(String userGuid)
    {
        List<String> guids = new ArrayList<>();
        for (FrameUserSecondOU second : listFrameUserSecondOU(userGuid)) {
            guids.add(second.getOuGuid());
        }
        return guids;
    }

    @Override
    public Set<String> listSecondOUGuidByUserGuid(String userGuid)
    {
        // The linked set drops duplicates and keeps that order.
        return new LinkedHashSet<>(listUserRelation(userGuid));
    }

    @Override
    public int getUserRelationCount(String userGuid)
    {
        // Counts rows in SQL instead of loading them.
        return dao().queryInt("select count(*) from frame_user_secondou where userguid = ?", userGuid);
    }

    /** 每个兼职部门一项："部门名称;部门guid" */
    @Override
    public String[] getRelationOuNameAndGuid(String userGuid, boolean flag)
    {
        List<String> items = new ArrayList<>();
        for (String ouGuid : listUserRelation(userGuid)) {
            // A department that cannot be found gives an empty name, for example ";" followed by
            // the guid.
            FrameOu ou = ouService.getOuByOuGuid(ouGuid);
            items.add((ou == null ? "" : ou.getOuname()) + ";" + ouGuid);
        }
        return items.toArray(new String[0]);
    }

    @Override
    public List<FrameAccountRelation> getAccountRelation(String userGuid)
    {
        return dao().findList("select * from frame_account_relation where userguid = ?", FrameAccountRelation.class,
                userGuid);
    }

    @Override
    public FrameAccountRelation getAccountRelationByRelativeUserGuid(String relativeUserGuid)
    {
        return dao().find("select * from frame_account_relation where relativeuserguid = ?",
                FrameAccountRelation.class, relativeUserGuid);
    }

    @Override
    public int getFrameOnlineUserCount()
    {
        // Counts the entries in the session handler's online-user list.
        return OnlineUserHandler.getOnlineUser().size();
    }

    @Override
    public String checkUsbIsExist(String loginId)
    {
        if (StringUtil.isBlank(loginId)) {
            return "";
        }
        // The argument is matched against both the usbkey and the epassserial columns. No match
        // gives an empty string instead of null.
        String userGuid = dao().queryString("select userguid from frame_user where usbkey = ? or epassserial = ?",
                loginId, loginId);
        return userGuid == null ? "" : userGuid;
    }

    @Override
    public boolean isExistMobile(String mobile, String excludeUserGuid)
    {
        // A test of userguid <> null would match no row, so null is replaced with an empty string.
        // A supplied guid keeps that user's own number from counting as a clash.
        return dao().queryInt("select count(*) from frame_user where mobile = ? and userguid <> ?", mobile,
                excludeUserGuid == null ? "" : excludeUserGuid) > 0;
    }

    @Override
    public void updateFrameUser(FrameUser user, FrameUserExtendInfo extendInfo)
    {
        dao().update(user);
        if (extendInfo != null) {
            // The extension row is keyed by the user's guid, so that guid is written onto it
            // before saving.
            extendInfo.set("userguid", user.getUserGuid());
            // Updates first and inserts when no row changed, so a user without an extension row
            // gets one.
            if (dao().update(extendInfo) == 0) {
                dao().insert(extendInfo);
            }
        }
    }

    // ---- 密码 ----

    @Override
    public String encryption(String password, String loginId)
    {
        return encoder.encryption(password, loginId);
    }

    @Override
    public boolean checkPassword(String loginId, String password)
    {
        // When the recorded error count has reached the limit of 5 and the last error was less
        // than 30 minutes ago, the check fails before any password comparison.
        Record status = pwdEditStatus(loginId);
        if (status != null && status.getInt("errorcount") >= PWD_EDIT_LIMIT && !lockExpired(status)) {
            return false;
        }
        // This method neither raises nor clears the error counter.
        return checkPassword(loginId, password, "0");
    }

    @Override
    public boolean checkPassword(String loginId, String password, String loadType)
    {
        FrameUser user = getUserByUserField("loginid", loginId);
        // The stored login id, not the one given, goes to the matcher, so differences in letter
        // case in the input do not change the encoding input.
        return user != null && password != null && encoder.matchs(password, user.getPassword(), user.getLoginId());
    }

    @Override
    public void updateUserPassWord(String userGuid, String newPassword)
    {
        FrameUser user = getUserByUserField("userguid", userGuid);
        if (user != null) {
            // Encodes with the stored login id and stamps updatepwd with the current time in one
            // statement. An unknown guid changes nothing.
            dao().execute("update frame_user set password = ?, updatepwd = ? where userguid = ?",
                    encryption(newPassword, user.getLoginId()), new Date(), userGuid);
        }
    }

    private Record pwdEditStatus(String loginId)
    {
        // Matched without regard to case, which fits new rows being stored in lower case.
        return dao().find("select * from frame_user_pwdeditstatus where lower(loginid) = lower(?)", Record.class,
                loginId);
    }

    private static boolean lockExpired(Record status)
    {
        Date last = status.getDate("lasterrortime");
        // The lock has expired when no error time is stored or when more than 30 minutes
        // (1,800,000 ms) have passed since the last error.
        return last == null || System.currentTimeMillis() - last.getTime() > PWD_LOCK_MINUTES * 60_000L;
    }

    @Override
    public String savePwdEditStatus(String loginId)
    {
        if (StringUtil.isBlank(loginId)) {
            return "";
        }
        Record status = pwdEditStatus(loginId);
        // A new or expired record restarts at 1. Otherwise the count grows, for example from 4 to
        // 5.
        int count = status == null || lockExpired(status) ? 1 : status.getInt("errorcount") + 1;
        if (status == null) {
            // New rows store the login id in lower case.
            dao().execute("insert into frame_user_pwdeditstatus (loginid, errorcount, lasterrortime) values (?, ?, ?)",
                    loginId.toLowerCase(Locale.ROOT), count, new Date());
        }
        else {
            // Updates by the key value exactly as it was read, so the case of the input does not
            // matter.
            dao().execute("update frame_user_pwdeditstatus set errorcount = ?, lasterrortime = ? where loginid = ?",
                    count, new Date(), status.getStr("loginid"));
        }
        // Gives the remaining tries, never below 0: counts 1 to 5 give "4" down to "0", and higher
        // counts also give "0".
        return String.valueOf(Math.max(0, PWD_EDIT_LIMIT - count));
    }

    @Override
    public void clearPwdEditStatus(String loginId)
    {
        dao().execute("delete from frame_user_pwdeditstatus where lower(loginid) = lower(?)", loginId);
    }

    // ---- 照片与签名 ----

    private static byte[] read(InputStream in)
    {
        // A missing stream gives an empty array instead of null, so later length and MD5 steps
        // still work.
        return in == null ? new byte[0] : FileManagerUtil.getContentFromInputStream(in);
    }

    @Override
    public void addUserPicContent(AttachStorage storage, String userGuid)
    {
        byte[] content = read(storage.getIn());
        // Updates first, then inserts if nothing changed. A user without an extension row gets one
        // that holds only the photo.
        int updated = dao().execute(
                "update frame_user_extendinfo set piccontent = ?, piccontenttype = ? where userguid = ?", content,
                storage.getContentType(), userGuid);
        if (updated == 0) {
            dao().execute("insert into frame_user_extendinfo (userguid, piccontent, piccontenttype) values (?, ?, ?)",
                    userGuid, content, storage.getContentType());
        }
        // The same bytes are also saved as an attachment under the photo tag.
        addImage(PIC_TAG, storage, content, userGuid);
    }

    @Override
    public void deleteUserPicContent(String userGuid)
    {
        // Clears the bytes and content type but keeps the extension row.
        dao().execute("update frame_user_extendinfo set piccontent = null, piccontenttype = null where userguid = ?",
                userGuid);
        deleteImages(PIC_TAG, userGuid);
    }

    @Override
    public FrameAttachStorage getUserPicContentNative(String userGuid)
    {
        FrameUserExtendInfo info = getUserExtendInfoWithPicContent(userGuid);
        // No row, null bytes or zero length all mean there is no photo.
        if (info == null || info.getPicContent() == null || info.getPicContent().length == 0) {
            return null;
        }
        FrameAttachStorage storage = new FrameAttachStorage();
        storage.setContent(new ByteArrayInputStream(info.getPicContent()));
        storage.setContentType(info.getPicContentType());
        storage.setSize((long) info.getPicContent().length);
        return storage;
    }

    private FrameAttachInfo signCondition(String userGuid)
    {
        return condition(SIGN_TAG, userGuid);
    }

    private static FrameAttachInfo condition(String tag, String userGuid)
    {
        FrameAttachInfo condition = new FrameAttachInfo();
        condition.setCliengGuid(userGuid);
        condition.setCliengTag(tag);
        return condition;
    }

    @Override
    public void addUserSignImage(AttachStorage storage, String userGuid)
    {
        addImage(SIGN_TAG, storage, read(storage.getIn()), userGuid);
    }

    /** 用户的图片附件（照片或签名）：先删去同标记的旧附件 */
    private void addImage(String tag, AttachStorage storage, byte[] content, String userGuid)
    {
        if (attachService == null) {
            return;
        }
        // Old attachments with the same tag are removed first, so this path leaves at most one
        // image per tag for each user.
        deleteImages(tag, userGuid);
        FrameAttachInfo info = condition(tag, userGuid);
        info.setAttachGuid(UUID.randomUUID().toString());
        // The MD5 of the exact stored bytes is recorded with the attachment.
        info.setMd5ID(MDUtils.md5Hex(new ByteArrayInputStream(content)));
        // Uses the tag as the file name when the upload has none.
        info.setAttachFileName(StringUtil.isBlank(storage.getAttachFileName()) ? tag : storage.getAttachFileName());
        info.setContentType(storage.getContentType());
        info.setWebContentType(storage.getContentType());
        info.setAttachLength((long) content.length);
        info.setUploadUserGuid(userGuid);
        info.setUploadDateTime(new Date());
        attachService.addAttach(info, new ByteArrayInputStream(content));
    }

    @Override
    public void deleteUserSignImage(String userGuid)
    {
        deleteImages(SIGN_TAG, userGuid);
    }

    private void deleteImages(String tag, String userGuid)
    {
        if (attachService == null) {
            return;
        }
        // Finds attachments by owner guid and tag. A null list is treated as empty.
        List<FrameAttachInfo> list = attachService.getAttachInfoList(condition(tag, userGuid), null, null);
        if (list != null) {
            for (FrameAttachInfo info : list) {
                attachService.deleteAttachByAttachGuid(info.getAttachGuid());
            }
        }
    }

    @Override
    public FrameAttachStorage getUserSignImage(String userGuid)
    {
        if (attachService == null) {
            return null;
        }
        List<FrameAttachStorage> list = attachService.getAttachList(signCondition(userGuid), null, null);
        // Returns the first matching signature. addImage deletes older ones before adding a new
        // one.
        return list == null || list.isEmpty() ? null : list.get(0);
    }
}
