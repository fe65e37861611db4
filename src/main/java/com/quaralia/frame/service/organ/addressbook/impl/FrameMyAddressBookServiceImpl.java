/*
 * Queries address-book entries joined to their group, so filters can use the group's owner,
 * organization and application columns. Each query wraps a WHERE clause with the shared SELECT and
 * ORDER fragments, so every list is sorted by ordernumber descending and then by objectname. where
 * builds the filter text and, in placeholder order, fills a parameter list that the caller owns,
 * which is why bindGrid and getTotalCount each create a fresh list. Writes go straight to
 * frame_myaddressbook without touching groups.
 */
package com.quaralia.frame.service.organ.addressbook.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.organ.addressbook.api.IFrameMyAddressBookServiceInternal;
import com.quaralia.frame.service.organ.addressbook.entity.FrameMyAddressBook;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.stereotype.Service;

/**
 * 地址簿项，基于 Frame_MyAddressBook 及其分组 Frame_MyAddressGroup；按排序号降序
 */
@Service
public class FrameMyAddressBookServiceImpl implements IFrameMyAddressBookServiceInternal
{
    /**
     * Ends with "where ", so every caller must append a condition before ORDER.
     */
    private static final String SELECT = "select b.* from frame_myaddressbook b"
            + " join frame_myaddressgroup g on g.groupguid = b.groupguid where ";

    private static final String ORDER = " order by b.ordernumber desc, b.objectname";

    /**
     * Holds one placeholder for the caller's organization. It matches public groups with a blank
     * appguid that belong to that organization or to none; for example, "A" matches groups of A
     * and groups with an empty belongbaseouguid.
     */
    private static final String PUBLIC_GROUP = "g.owneruserguid = 'public' and (g.appguid is null or g.appguid = '')"
            + " and (g.belongbaseouguid is null or g.belongbaseouguid = '' or g.belongbaseouguid = ?)";

    private CommonDao dao()
    {
        return CommonDao.getInstance();
    }

    /**
     * 给出分组时只按分组；否则按所有者，且有所有者时按所属机构（"empty" 为无所属机构）
     */
    private String where(String groupGuid, String objectName, String ownerUserGuid, String mobile, String baseOuGuid,
            List<Object> params)
    {
        // The always-true start lets each later condition begin with "and", even when no filter
        // applies.
        StringBuilder sql = new StringBuilder("1 = 1");
        // The group takes precedence: once groupGuid is set, the owner and organization arguments
        // are ignored.
        if (StringUtil.isNotBlank(groupGuid)) {
            sql.append(" and b.groupguid = ?");
            params.add(groupGuid);
        }
        else if (StringUtil.isNotBlank(ownerUserGuid)) {
            sql.append(" and g.owneruserguid = ?");
            params.add(ownerUserGuid);
            // "empty" is checked before the blank test because it is a marker, not a guid.
            // Example: owner "u1" with "empty" matches u1's groups that have no organization,
            // while a blank baseOuGuid leaves the organization open.
            if ("empty".equals(baseOuGuid)) {
                sql.append(" and (g.belongbaseouguid is null or g.belongbaseouguid = '')");
            }
            else if (StringUtil.isNotBlank(baseOuGuid)) {
                sql.append(" and g.belongbaseouguid = ?");
                params.add(baseOuGuid);
            }
        }
        // Substring match; the text is wrapped in %, so "Li" matches any name containing "Li".
        if (StringUtil.isNotBlank(objectName)) {
            sql.append(" and b.objectname like ?");
            params.add("%" + objectName + "%");
        }
        if (StringUtil.isNotBlank(mobile)) {
            // Matches entries whose objectguid is the guid of a user whose mobile contains the
            // text; with this filter set, rows with any other objectguid are excluded.
            sql.append(" and b.objectguid in (select userguid from frame_user where mobile like ?)");
            params.add("%" + mobile + "%");
        }
        return sql.toString();
    }

    @Override
    public List<FrameMyAddressBook> bindGrid(String groupGuid, String objectName, int first, int pageSize,
            String ownerUserGuid, String mobile, String baseOuGuid)
    {
        List<Object> params = new ArrayList<>();
        // Parameters are collected while the clause is built and then passed as one array, so
        // their order follows the placeholders.
        String sql = SELECT + where(groupGuid, objectName, ownerUserGuid, mobile, baseOuGuid, params) + ORDER;
        // Pages the same filtered, ordered set that getTotalCount counts.
        return dao().findPageList(sql, FrameMyAddressBook.class, first, pageSize, null, null, params.toArray());
    }

    @Override
    public int getTotalCount(String groupGuid, String objectName, String ownerUserGuid, String mobile,
            String baseOuGuid)
    {
        List<Object> params = new ArrayList<>();
        // Repeats the join instead of using SELECT so that the group columns referenced by where
        // resolve, and leaves out ORDER because a count needs no sorting.
        return dao().queryInt("select count(*) from frame_myaddressbook b join frame_myaddressgroup g"
                + " on g.groupguid = b.groupguid where "
                + where(groupGuid, objectName, ownerUserGuid, mobile, baseOuGuid, params), params.toArray());
    }

    @Override
    public void addddressBook(FrameMyAddressBook addressBook)
    {
        // A rowguid supplied by the caller is kept; a blank one is replaced by a random UUID.
        if (StringUtil.isBlank(addressBook.getRowguid())) {
            addressBook.setRowguid(UUID.randomUUID().toString());
        }
        dao().insert(addressBook);
    }

    @Override
    public boolean isExistUser(String objectGuid, String groupGuid)
    {
        // True if the object appears in the group at least once.
        return dao().queryInt("select count(*) from frame_myaddressbook where objectguid = ? and groupguid = ?",
                objectGuid, groupGuid) > 0;
    }

    @Override
    public void deleteAddressBook(String objectGuid, String groupGuid)
    {
        dao().execute("delete from frame_myaddressbook where objectguid = ? and groupguid = ?", objectGuid, groupGuid);
    }

    @Override
    public void deleteAddressBook(String groupGuid, boolean flag)
    {
        // Removes every entry of the group; the group row itself remains.
        dao().execute("delete from frame_myaddressbook where groupguid = ?", groupGuid);
    }

    @Override
    public void deleteAddressBookByRowGuid(String rowGuid)
    {
        // Deletes by the entity's declared key, rowguid.
        dao().deleteByKey(FrameMyAddressBook.class, rowGuid);
    }

    @Override
    public void update_OrderNumber(String rowGuid, int orderNumber)
    {
        dao().execute("update frame_myaddressbook set ordernumber = ? where rowguid = ?", orderNumber, rowGuid);
    }

    @Override
    public List<FrameMyAddressBook> getAllPrivate(String userGuid)
    {
        // Entries of every group the user owns, across all organizations and applications.
        return dao().findList(SELECT + "g.owneruserguid = ?" + ORDER, FrameMyAddressBook.class, userGuid);
    }

    @Override
    public List<FrameMyAddressBook> getAllPublic(String baseOuGuid)
    {
        // baseOuGuid fills the single placeholder in PUBLIC_GROUP.
        return dao().findList(SELECT + PUBLIC_GROUP + ORDER, FrameMyAddressBook.class, baseOuGuid);
    }

    @Override
    public List<FrameMyAddressBook> selectByGroupguid(String groupGuid)
    {
        return dao().findList(SELECT + "b.groupguid = ?" + ORDER, FrameMyAddressBook.class, groupGuid);
    }

    @Override
    public int selectCountByGroupguid(String groupGuid)
    {
        return dao().queryInt("select count(*) from frame_myaddressbook where groupguid = ?", groupGuid);
    }

    @Override
    public List<FrameMyAddressBook> selectByObjectName(String objectName, String userGuid)
    {
        // A null name becomes "%%", which matches every non-null name in the user's own groups or
        // in public groups. Unlike getAllPublic, this query does not narrow public groups by
        // organization or application.
        return dao().findList(SELECT + "b.objectname like ? and (g.owneruserguid = ? or g.owneruserguid = 'public')"
                + ORDER, FrameMyAddressBook.class, "%" + (objectName == null ? "" : objectName) + "%", userGuid);
    }
}
