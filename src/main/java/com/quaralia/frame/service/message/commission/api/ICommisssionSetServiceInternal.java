/*
 * Adds the upkeep of delegations to the checks: paging and finding delegations, creating, updating
 * and deleting them, and managing the items tied to item-based delegations.
 */
package com.quaralia.frame.service.message.commission.api;

import com.quaralia.frame.service.message.commission.entity.FrameCommissionHandle;
import com.quaralia.frame.service.message.commission.entity.FrameCommissionSet;

import java.util.Date;
import java.util.List;

/**
 * 委托设置的维护
 */
public interface ICommisssionSetServiceInternal extends ICommisssionSetService
{
    List<FrameCommissionHandle> getHandle(String commissionGuid);

    /** messageItemGuid 为空时删除该委托的全部事项 */
    void delectMessageItemGuidBycommissionGuid(String commissionGuid, String messageItemGuid);

    /**
     * Removes the delegation's items that the to-do center records for this user in this ouGuid.
     */
    void delectMessageItemGuidByOU(String commissionGuid, String userGuid, String ouGuid);

    List<FrameCommissionSet> selectCommisson(int first, int pageSize);

    int selectCommissonCount();

    List<FrameCommissionSet> selectCommissionByLeadUserGuid(String leadUserGuid);

    FrameCommissionSet getDetail(String commissionGuid);

    /**
     * The implementation removes the delegation's handle rows before the delegation itself.
     */
    void delete(String commissionGuid);

    /**
     * Same as the overload below with no delegation excluded.
     */
    boolean checkHasExistCommission(String commissionUserGuid, String leadUserGuid, Integer commissionType,
            Date fromDate, Date toDate);

    /**
     * excludeCommissionGuid keeps one delegation out of the check, so an edited row does not clash
     * with itself; a blank value excludes nothing.
     */
    boolean checkHasExistCommission(String commissionUserGuid, String leadUserGuid, String excludeCommissionGuid,
            Integer commissionType, Date fromDate, Date toDate);

    void addFrameCommissionSet(FrameCommissionSet set);

    void updateFrameCommissionSet(FrameCommissionSet set);
}
