/*
 * Answers role questions with SQL through CommonDao over roles, categories, user-role links and
 * role grants to organisations. The membership checks share one count query joined from user links
 * to roles and differ only in the trailing condition. Each of the six listing overloads goes
 * through one query builder that appends optional conditions and their parameters in step, so they
 * differ only in the filters they pass. Category lookups use their own fixed SQL, including a
 * paged search.
 */
package com.quaralia.frame.service.organ.role.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.organ.role.api.IRoleServiceInternal;
import com.quaralia.frame.service.organ.role.entity.FrameRole;
import com.quaralia.frame.service.organ.role.entity.FrameRoleType;
import com.quaralia.frame.service.organ.util.OrganSqlUtil;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 角色服务，基于 Frame_Role、Frame_RoleType、Frame_UserRoleRelation、Frame_Role4Ou。
 * rolekind：1 系统管理员角色，2 组织管理员角色，3 三员角色，空为普通角色
 */
@Service
public class RoleServiceImpl implements IRoleServiceInternal
{
    /**
     * Highest order number first, then name; it is also appended to the single-guid name lookups.
     */
    private static final String ORDER = " order by ordernumber desc, rolename";

    /**
     * Ends in "and": each caller appends exactly one condition on the joined role alias o. A count
     * greater than zero means at least one linked role matched.
     */
    private static final String USER_ROLE = "select count(*) from frame_userrolerelation r join frame_role o"
            + " on o.roleguid = r.roleguid where r.userguid = ? and ";

    private CommonDao dao()
    {
        return CommonDao.getInstance();
    }

    @Override
    public FrameRole getRoleByRoleField(String fieldName, String fieldValue)
    {
        // fieldName goes through OrganSqlUtil.column before it is placed in the SQL; only the
        // value is bound. A null column or a blank value returns null without a query.
        String column = OrganSqlUtil.column(fieldName);
        if (column == null || StringUtil.isBlank(fieldValue)) {
            return null;
        }
        return dao().find("select * from frame_role where " + column + " = ?", FrameRole.class, fieldValue);
    }

    @Override
    public boolean isAdmin(String userGuid)
    {
        // rolekind 1 marks a system administrator role; any one linked role of that kind is
        // enough.
        return dao().queryInt(USER_ROLE + "o.rolekind = 1", userGuid) > 0;
    }

    @Override
    public boolean isOuAdmin(String userGuid)
    {
        return dao().queryInt(USER_ROLE + "o.rolekind = 2", userGuid) > 0;
    }

    @Override
    public boolean isExistUserRoleName(String userGuid, String roleName)
    {
        // Exact name match, unlike the substring LIKE used by listRole.
        return dao().queryInt(USER_ROLE + "o.rolename = ?", userGuid, roleName) > 0;
    }

    @Override
    public List<FrameRole> listRole(String roleName, String baseOuGuid)
    {
        // Mode 0 excludes rolekind 3 roles; a null job flag means no job filter.
        return query(false, null, roleName, baseOuGuid, 0, null);
    }

    @Override
    public List<FrameRole> listRole(String roleName, String baseOuGuid, int threeManageMode)
    {
        return query(false, null, roleName, baseOuGuid, threeManageMode, null);
    }

    @Override
    public List<FrameRole> listRole(String roleName, String baseOuGuid, Integer threeManageMode, Boolean isJobFlag)
    {
        return query(false, null, roleName, baseOuGuid, threeManageMode, isJobFlag);
    }

    @Override
    public List<FrameRole> listRoleByRoleTypeGuid(String roleTypeGuid, String baseOuGuid)
    {
        return query(true, roleTypeGuid, null, baseOuGuid, 0, null);
    }

    @Override
    public List<FrameRole> listRoleByRoleTypeGuid(String roleTypeGuid, String baseOuGuid, int threeManageMode)
    {
        return query(true, roleTypeGuid, null, baseOuGuid, threeManageMode, null);
    }

    @Override
    public List<FrameRole> listRoleByRoleTypeGuid(String roleTypeGuid, String baseOuGuid, Integer threeManageMode,
            Boolean isJobFlag)
    {
        return query(true, roleTypeGuid, null, baseOuGuid, threeManageMode, isJobFlag);
    }

    /**
     * byType 时 roleTypeGuid 为空或 "empty" 表示未分类角色；baseOuGuid 给出时取该机构的和共用的角色
     */
    private List<FrameRole> query(boolean byType, String roleTypeGuid, String roleName, String baseOuGuid,
            Integer threeManageMode, Boolean isJobFlag)
    {
        // "1 = 1" lets every optional filter start with " and", whichever ones apply.
        StringBuilder sql = new StringBuilder("select * from frame_role where 1 = 1");
        // Parameters are added in the same order as their placeholders; changing the order of the
        // appends would bind values to the wrong conditions.
        List<Object> params = new ArrayList<>();
        if (byType) {
            // Blank and the literal "empty" both select uncategorised roles, whose roletype is
            // null or an empty string.
            if (StringUtil.isBlank(roleTypeGuid) || "empty".equals(roleTypeGuid)) {
                sql.append(" and (roletype is null or roletype = '')");
            }
            else {
                sql.append(" and roletype = ?");
                params.add(roleTypeGuid);
            }
        }
        if (StringUtil.isNotBlank(roleName)) {
            sql.append(" and rolename like ?");
            // Substring match; the name is wrapped in % as given.
            params.add("%" + roleName + "%");
        }
        if (StringUtil.isNotBlank(baseOuGuid)) {
            // Shared roles with no owning organisation are listed alongside the base's own roles.
            sql.append(" and (belongouguid is null or belongouguid = '' or belongouguid = ?)");
            params.add(baseOuGuid);
        }
        // Null becomes -1, which adds no kind filter, as do 2 and any other value; mode 0 drops
        // rolekind 3 and mode 1 drops rolekind 2. Null rolekind is kept explicitly, since <> alone
        // would exclude those rows.
        int mode = threeManageMode == null ? -1 : threeManageMode;
        if (mode == 0) {
            sql.append(" and (rolekind is null or rolekind <> 3)");
        }
        else if (mode == 1) {
            sql.append(" and (rolekind is null or rolekind <> 2)");
        }
        if (isJobFlag != null) {
            // false keeps every role not flagged exactly 'Y', nulls included.
            sql.append(isJobFlag ? " and isjobflag = 'Y'" : " and (isjobflag is null or isjobflag <> 'Y')");
        }
        return dao().findList(sql + ORDER, FrameRole.class, params.toArray());
    }

    @Override
    public List<String> listRole4OUByBaseOuGuid(String baseOuGuid)
    {
        // Roles granted to the organisation through Frame_Role4Ou, as guids only;
        // getRole4OuGuidList is the reverse lookup.
        return dao().findList("select roleguid from frame_role4ou where ouguid = ?", String.class, baseOuGuid);
    }

    @Override
    public List<String> getRole4OuGuidList(String roleGuid)
    {
        return dao().findList("select ouguid from frame_role4ou where roleguid = ?", String.class, roleGuid);
    }

    @Override
    public List<String> listRoleGuidByUserGuid(String userGuid)
    {
        return dao().findList("select roleguid from frame_userrolerelation where userguid = ?", String.class,
                userGuid);
    }

    @Override
    public List<Object[]> getRoleGuidAndRoleNameByUserGuid(String userGuid)
    {
        List<Object[]> result = new ArrayList<>();
        for (Record row : dao().findList("select o.roleguid, o.rolename from frame_userrolerelation r join frame_role o"
                + " on o.roleguid = r.roleguid where r.userguid = ?" + ORDER, Record.class, userGuid)) {
            // Each pair is {roleguid, rolename} taken from the joined record, ordered by the
            // role's order number and then by name.
            result.add(new Object[] {row.getStr("roleguid"), row.getStr("rolename") });
        }
        return result;
    }

    @Override
    public String getRoleGuidByRoleName(String roleName)
    {
        // Returns one guid; ORDER ranks same-named roles by order number and then by name.
        return dao().queryString("select roleguid from frame_role where rolename = ?" + ORDER, roleName);
    }

    @Override
    public String getRoleGuidByRoleName(String roleName, int roleKind)
    {
        // Adds an exact rolekind match, e.g. 3 to get the rolekind 3 role of that name.
        return dao().queryString("select roleguid from frame_role where rolename = ? and rolekind = ?" + ORDER,
                roleName, roleKind);
    }

    @Override
    public List<FrameRoleType> listRoleType(String baseOuGuid)
    {
        // A blank base lists every category; otherwise only shared ones (blank baseouguid) plus
        // the base's own.
        if (StringUtil.isBlank(baseOuGuid)) {
            return dao().findList("select * from frame_roletype order by ordernumber desc, roletypename",
                    FrameRoleType.class);
        }
        return dao().findList("select * from frame_roletype where baseouguid is null or baseouguid = ''"
                + " or baseouguid = ? order by ordernumber desc, roletypename", FrameRoleType.class, baseOuGuid);
    }

    @Override
    public FrameRoleType getFrameRoleType(String roleTypeGuid)
    {
        return StringUtil.isBlank(roleTypeGuid) ? null : dao().find(FrameRoleType.class, roleTypeGuid);
    }

    @Override
    public List<FrameRoleType> getRoleType(String roleTypeName, int first, int pageSize)
    {
        String sql = "select * from frame_roletype where roletypename like ? order by ordernumber desc, roletypename";
        // A null name becomes "%%", which matches every category whose name is not null.
        String like = "%" + (roleTypeName == null ? "" : roleTypeName) + "%";
        // Paging is passed to findPageList with first and pageSize, and the rows are copied into a
        // new ArrayList that the caller can modify.
        return new ArrayList<>(dao().findPageList(sql, FrameRoleType.class, first, pageSize, null, null, like));
    }
}
