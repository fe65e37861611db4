/*
 * Reads and writes address-book groups in frame_myaddressgroup and their organization rights in
 * frame_myaddressgroupright. Filtered queries are built from text fragments: byParent selects
 * either top-level groups or one parent's children, and scope appends owner, organization and
 * application conditions. Both methods append values to a shared parameter list in placeholder
 * order. Lists share ORDER, which sorts by ordernumber descending and then by groupname. Insertion
 * writes the group row and then one right row per listed organization; groups, rights and entries
 * are each deleted by separate calls.
 */
package com.quaralia.frame.service.organ.addressbook.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.organ.addressbook.api.IFrameMyAddressGroupServiceInternal;
import com.quaralia.frame.service.organ.addressbook.entity.FrameMyAddressGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.stereotype.Service;

/**
 * 地址簿分组，基于 Frame_MyAddressGroup 与 Frame_MyAddressGroupRight；按排序号降序
 */
@Service
public class FrameMyAddressGroupServiceImpl implements IFrameMyAddressGroupServiceInternal
{
    /**
     * Sorts by ordernumber descending, so higher numbers come first, with groupname as the
     * tie-breaker.
     */
    private static final String ORDER = " order by ordernumber desc, groupname";

    /**
     * Treats a null and an empty parentgroupguid alike as top level.
     */
    private static final String TOP = " and (parentgroupguid is null or parentgroupguid = '')";

    /**
     * Uses the same public scope as the entry service, with one placeholder for the organization.
     */
    private static final String PUBLIC = "owneruserguid = 'public' and (appguid is null or appguid = '')"
            + " and (belongbaseouguid is null or belongbaseouguid = '' or belongbaseouguid = ?)";

    private CommonDao dao()
    {
        return CommonDao.getInstance();
    }

    /** 所有者为空不限；baseOuGuid "empty" 为无所属机构、空为不限；appGuid 为空不限 */
    private static void scope(StringBuilder sql, List<Object> params, String ownerUserGuid, String baseOuGuid,
            String appGuid)
    {
        // A blank owner adds no condition, so groups of every owner, public included, match.
        if (StringUtil.isNotBlank(ownerUserGuid)) {
            sql.append(" and owneruserguid = ?");
            params.add(ownerUserGuid);
        }
        // "empty" is tested before the blank check because it is a marker. Example: "empty"
        // matches groups with a null or empty belongbaseouguid, while a blank baseOuGuid adds no
        // condition.
        if ("empty".equals(baseOuGuid)) {
            sql.append(" and (belongbaseouguid is null or belongbaseouguid = '')");
        }
        else if (StringUtil.isNotBlank(baseOuGuid)) {
            sql.append(" and belongbaseouguid = ?");
            params.add(baseOuGuid);
        }
        // Unlike PUBLIC, a blank appGuid here adds no condition, so groups of any application
        // match.
        if (StringUtil.isNotBlank(appGuid)) {
            sql.append(" and appguid = ?");
            params.add(appGuid);
        }
    }

    private String byParent(String parentGroupGuid, String ownerUserGuid, String baseOuGuid, String appGuid,
            List<Object> params)
    {
        // Starts with "from" so callers can prefix either "select *" or "select count(*)".
        StringBuilder sql = new StringBuilder(" from frame_myaddressgroup where 1 = 1");
        // A blank parent selects top-level groups, not all groups.
        if (StringUtil.isBlank(parentGroupGuid)) {
            sql.append(TOP);
        }
        else {
            sql.append(" and parentgroupguid = ?");
            params.add(parentGroupGuid);
        }
        scope(sql, params, ownerUserGuid, baseOuGuid, appGuid);
        return sql.toString();
    }

    @Override
    public List<FrameMyAddressGroup> listAddressGroupByParentGuid(String parentGroupGuid, String ownerUserGuid,
            String baseOuGuid, String appGuid)
    {
        List<Object> params = new ArrayList<>();
        String from = byParent(parentGroupGuid, ownerUserGuid, baseOuGuid, appGuid, params);
        // Only the list is sorted; the count uses the same clause and parameters without ORDER.
        return dao().findList("select *" + from + ORDER, FrameMyAddressGroup.class, params.toArray());
    }

    @Override
    public int countAddressGroupsByParentGuid(String parentGroupGuid, String ownerUserGuid, String baseOuGuid,
            String appGuid)
    {
        List<Object> params = new ArrayList<>();
        String from = byParent(parentGroupGuid, ownerUserGuid, baseOuGuid, appGuid, params);
        return dao().queryInt("select count(*)" + from, params.toArray());
    }

    @Override
    public boolean isExistSameGroup(String groupName, String groupGuid, String ownerUserGuid, String baseOuGuid)
    {
        // Passing null as appGuid leaves the application open in scope.
        return isExistSameGroup(groupName, groupGuid, ownerUserGuid, baseOuGuid, null);
    }

    @Override
    public boolean isExistSameGroup(String groupName, String groupGuid, String ownerUserGuid, String baseOuGuid,
            String appGuid)
    {
        // groupguid <> ? leaves out the group itself, so renaming a group to its own name is not
        // counted as a duplicate.
        StringBuilder sql = new StringBuilder("select count(*) from frame_myaddressgroup where groupname = ?"
                + " and groupguid <> ?");
        List<Object> params = new ArrayList<>();
        params.add(groupName);
        // A null guid becomes empty because groupguid <> null is unknown in SQL for every row,
        // which would make the count always zero.
        params.add(groupGuid == null ? "" : groupGuid);
        // scope runs after the name and guid are added so that its values follow their
        // placeholders.
        scope(sql, params, ownerUserGuid, baseOuGuid, appGuid);
        return dao().queryInt(sql.toString(), params.toArray()) > 0;
    }

    @Override
    public FrameMyAddressGroup getAddressGroupByGuid(String groupGuid)
    {
        // A blank guid returns null without querying.
        return StringUtil.isBlank(groupGuid) ? null : dao().find(FrameMyAddressGroup.class, groupGuid);
    }

    @Override
    public Integer getAddressBookSum(String groupGuid)
    {
        // Counts only entries placed directly in this group, not those in child groups.
        return dao().queryInt("select count(*) from frame_myaddressbook where groupguid = ?", groupGuid);
    }

    @Override
    public void insert(String groupGuid, String groupName, String ownerUserGuid, String belongBaseOuGuid,
            int orderNumber, String parentGroupGuid, String ouGuids, String appGuid, String isFilter)
    {
        FrameMyAddressGroup group = new FrameMyAddressGroup();
        group.setGroupGuid(groupGuid);
        group.setGroupName(groupName);
        // Columns without typed setters are written by name.
        group.set("owneruserguid", ownerUserGuid);
        group.set("belongbaseouguid", belongBaseOuGuid);
        group.setOrderNumber(orderNumber);
        // A blank parent makes this a top-level group for byParent and TOP.
        group.setParentGroupGuid(parentGroupGuid);
        group.set("appguid", appGuid);
        group.set("isfilter", isFilter);
        dao().insert(group);
        if (StringUtil.isNotBlank(ouGuids)) {
            // Example: "ou1; ou2,,ou3" splits into "ou1", " ou2", "" and "ou3"; the blank part is
            // skipped and the others are trimmed, giving three right rows.
            for (String ouGuid : ouGuids.split("[;,]")) {
                if (StringUtil.isNotBlank(ouGuid)) {
                    // Each right row gets its own random rowguid and the fixed type 'ou'.
                    dao().execute("insert into frame_myaddressgroupright (rowguid, groupguid, objectguid, objecttype)"
                            + " values (?, ?, ?, 'ou')", UUID.randomUUID().toString(), groupGuid, ouGuid.trim());
                }
            }
        }
    }

    @Override
    public void update(FrameMyAddressGroup group)
    {
        dao().update(group);
    }

    @Override
    public void delete(String groupGuid)
    {
        // Deletes only the group row; child groups, entries and rights are left unless their own
        // methods are called.
        dao().deleteByKey(FrameMyAddressGroup.class, groupGuid);
    }

    @Override
    public void deleteAddressGroupRightByGroupGuid(String groupGuid)
    {
        // Removes all rights of the group, whatever their type.
        dao().execute("delete from frame_myaddressgroupright where groupguid = ?", groupGuid);
    }

    @Override
    public List<FrameMyAddressGroup> select_All(String groupType, String userGuid, String baseOuGuid)
    {
        // Any groupType other than "1", null included, selects public groups.
        return "1".equals(groupType) ? select_AllPrivate(userGuid) : select_AllPublic(baseOuGuid);
    }

    @Override
    public List<FrameMyAddressGroup> select_AllPrivate(String userGuid)
    {
        // Every group the user owns, at any depth of the tree.
        return dao().findList("select * from frame_myaddressgroup where owneruserguid = ?" + ORDER,
                FrameMyAddressGroup.class, userGuid);
    }

    @Override
    public List<FrameMyAddressGroup> select_AllTopPrivate(String userGuid)
    {
        return dao().findList("select * from frame_myaddressgroup where owneruserguid = ?" + TOP + ORDER,
                FrameMyAddressGroup.class, userGuid);
    }

    @Override
    public int selectCount_AllTopPrivate(String userGuid)
    {
        // Counts the same rows that select_AllTopPrivate lists.
        return dao().queryInt("select count(*) from frame_myaddressgroup where owneruserguid = ?" + TOP, userGuid);
    }

    @Override
    public List<FrameMyAddressGroup> select_AllPublic(String baseOuGuid)
    {
        // baseOuGuid fills the single placeholder in PUBLIC.
        return dao().findList("select * from frame_myaddressgroup where " + PUBLIC + ORDER, FrameMyAddressGroup.class,
                baseOuGuid);
    }

    @Override
    public List<FrameMyAddressGroup> select_AllTopPublic(String baseOuGuid)
    {
        // PUBLIC plus TOP: public groups with no parent, visible to the organization.
        return dao().findList("select * from frame_myaddressgroup where " + PUBLIC + TOP + ORDER,
                FrameMyAddressGroup.class, baseOuGuid);
    }
}
