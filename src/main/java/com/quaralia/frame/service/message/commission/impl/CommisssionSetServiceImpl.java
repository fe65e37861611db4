/*
 * Stores and checks delegations in frame_commissionset and frame_commissionhandle through the
 * shared CommonDao. Listing and permission queries append ACTIVE, which needs the current time
 * twice, so each of them takes one Date and binds it to both placeholders. Time delegations (type
 * 20) are checked by leader and item delegations (type 30) through their handle rows. Deleting a
 * delegation removes its handle rows first. Inserts fill a random UUID key when none is given.
 */
package com.quaralia.frame.service.message.commission.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.frame.service.message.commission.api.ICommisssionSetServiceInternal;
import com.quaralia.frame.service.message.commission.entity.FrameCommissionHandle;
import com.quaralia.frame.service.message.commission.entity.FrameCommissionSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.stereotype.Service;

/**
 * 委托服务，表 Frame_CommissionSet 与 Frame_CommissionHandle
 */
@Service
public class CommisssionSetServiceImpl implements ICommisssionSetServiceInternal
{
    /** 有效：事项委托一直有效，时间委托在起止时间内 */
    private static final String ACTIVE = " and (commissiontype <> 20 or ((commissionfromdate is null or commissionfromdate <= ?)"
            + " and (commissiontodate is null or commissiontodate >= ?)))";

    private CommonDao dao()
    {
        return CommonDao.getInstance();
    }

    @Override
    public List<FrameCommissionSet> listByUserGuid(String userGuid)
    {
        // One timestamp fills both ACTIVE placeholders, so the start and end checks compare
        // against the same instant.
        Date now = new Date();
        // Arguments bind in order: the user guid, then the two ACTIVE times. Item delegations
        // always pass. A time delegation that started yesterday with no end passes; one that ended
        // yesterday does not.
        return dao().findList("select * from frame_commissionset where commissionuserguid = ?" + ACTIVE
                + " order by createdate", FrameCommissionSet.class, userGuid, now, now);
    }

    @Override
    public List<FrameCommissionSet> listByLeadUserGuid(String userGuid)
    {
        Date now = new Date();
        // Same ACTIVE filter, matched on the leader instead of the delegate.
        return dao().findList("select * from frame_commissionset where leaduserguid = ?" + ACTIVE
                + " order by createdate", FrameCommissionSet.class, userGuid, now, now);
    }

    @Override
    public boolean isExistsMessage(String commissionGuid, String messageItemGuid)
    {
        return dao().queryInt("select count(*) from frame_commissionhandle where commissionguid = ? and messageitemsguid = ?",
                commissionGuid, messageItemGuid) > 0;
    }

    @Override
    public void insert(FrameCommissionHandle handle)
    {
        // A key is generated only when none or a blank one is given, so a key set by the caller is
        // kept.
        if (handle.getHandleGuid() == null || handle.getHandleGuid().isBlank()) {
            handle.setHandleGuid(UUID.randomUUID().toString());
        }
        dao().insert(handle);
    }

    @Override
    public boolean checkCanDeal(String userGuid, String transactorGuid)
    {
        Date now = new Date();
        // userGuid is matched as the delegate and transactorGuid as the leader; only time
        // delegations inside their dates count.
        return dao().queryInt("select count(*) from frame_commissionset where commissionuserguid = ? and leaduserguid = ?"
                + " and commissiontype = 20" + ACTIVE, userGuid, transactorGuid, now, now) > 0;
    }

    @Override
    public Boolean checkHandleDeal(String userGuid, String waitHandleGuid)
    {
        // Gathers the delegate of every item delegation that lists this to-do item; no date window
        // applies to item delegations here.
        List<String> users = dao().findList("select s.commissionuserguid from frame_commissionhandle h"
                + " join frame_commissionset s on s.commissionguid = h.commissionguid"
                + " where s.commissiontype = 30 and h.messageitemsguid = ?", String.class, waitHandleGuid);
        // null means that no item delegation covers the item at all. false means one does, but
        // only for other users.
        if (users.isEmpty()) {
            return null;
        }
        // E.g. delegates [A, B] with userGuid B give true.
        return users.contains(userGuid);
    }

    @Override
    public List<FrameCommissionHandle> getHandle(String commissionGuid)
    {
        return dao().findList("select * from frame_commissionhandle where commissionguid = ?",
                FrameCommissionHandle.class, commissionGuid);
    }

    @Override
    public void delectMessageItemGuidBycommissionGuid(String commissionGuid, String messageItemGuid)
    {
        // A null or blank item guid widens the delete to all items of the delegation.
        if (messageItemGuid == null || messageItemGuid.isBlank()) {
            dao().execute("delete from frame_commissionhandle where commissionguid = ?", commissionGuid);
        }
        else {
            dao().execute("delete from frame_commissionhandle where commissionguid = ? and messageitemsguid = ?",
                    commissionGuid, messageItemGuid);
        }
    }

    @Override
    public void delectMessageItemGuidByOU(String commissionGuid, String userGuid, String ouGuid)
    {
        // The subquery picks the to-do items held by that user in that ouGuid, so only those items
        // are detached from the delegation.
        dao().execute("delete from frame_commissionhandle where commissionguid = ? and messageitemsguid in"
                + " (select messageitemguid from messages_center where userguid = ? and ouguid = ?)", commissionGuid,
                userGuid, ouGuid);
    }

    @Override
    public List<FrameCommissionSet> selectCommisson(int first, int pageSize)
    {
        return dao().findPageList("select * from frame_commissionset", FrameCommissionSet.class, first, pageSize,
                "createdate", "desc");
    }

    @Override
    public int selectCommissonCount()
    {
        return dao().queryInt("select count(*) from frame_commissionset");
    }

    @Override
    public List<FrameCommissionSet> selectCommissionByLeadUserGuid(String leadUserGuid)
    {
        // Unlike listByLeadUserGuid there is no ACTIVE filter, so expired time delegations are
        // listed too.
        return dao().findList("select * from frame_commissionset where leaduserguid = ? order by createdate desc",
                FrameCommissionSet.class, leadUserGuid);
    }

    @Override
    public FrameCommissionSet getDetail(String commissionGuid)
    {
        return dao().find(FrameCommissionSet.class, commissionGuid);
    }

    @Override
    public void delete(String commissionGuid)
    {
        // Handle rows are deleted first so that none stay linked to a removed delegation.
        dao().execute("delete from frame_commissionhandle where commissionguid = ?", commissionGuid);
        dao().deleteByKey(FrameCommissionSet.class, commissionGuid);
    }

    @Override
    public boolean checkHasExistCommission(String commissionUserGuid, String leadUserGuid, Integer commissionType,
            Date fromDate, Date toDate)
    {
        return checkHasExistCommission(commissionUserGuid, leadUserGuid, null, commissionType, fromDate, toDate);
    }

    @Override
    public boolean checkHasExistCommission(String commissionUserGuid, String leadUserGuid,
            String excludeCommissionGuid, Integer commissionType, Date fromDate, Date toDate)
    {
        StringBuilder sql = new StringBuilder("select count(*) from frame_commissionset where commissionuserguid = ?"
                + " and leaduserguid = ? and commissiontype = ?");
        List<Object> params = new ArrayList<>(Arrays.asList(commissionUserGuid, leadUserGuid, commissionType));
        // A blank exclusion adds no clause, so an edited delegation clashes with its own row
        // unless its guid is passed.
        if (excludeCommissionGuid != null && !excludeCommissionGuid.isBlank()) {
            sql.append(" and commissionguid <> ?");
            params.add(excludeCommissionGuid);
        }
        // 时间段有重叠才算已存在；没有起止时间视为不限
        if (toDate != null) {
            // E.g. an existing period from 1 to 10 and a new one from 5 to 20 clash, since 1 <= 20
            // and 10 >= 5; an existing period from 1 to 4 fails the clause below.
            sql.append(" and (commissionfromdate is null or commissionfromdate <= ?)");
            params.add(toDate);
        }
        // A null bound drops its half of the test, so an open-ended new period clashes with more
        // rows.
        if (fromDate != null) {
            sql.append(" and (commissiontodate is null or commissiontodate >= ?)");
            params.add(fromDate);
        }
        // Each clause is appended together with its value, which keeps params in placeholder
        // order.
        return dao().queryInt(sql.toString(), params.toArray()) > 0;
    }

    @Override
    public void addFrameCommissionSet(FrameCommissionSet set)
    {
        // Same key rule as insert.
        if (set.getCommissionGuid() == null || set.getCommissionGuid().isBlank()) {
            set.setCommissionGuid(UUID.randomUUID().toString());
        }
        dao().insert(set);
    }

    @Override
    public void updateFrameCommissionSet(FrameCommissionSet set)
    {
        dao().update(set);
    }
}
