/*
 * Declares the delegation checks used when listing and handling to-do items: which delegations
 * point to or from a user, and whether a user may act for another.
 */
package com.quaralia.frame.service.message.commission.api;

import com.quaralia.frame.service.message.commission.entity.FrameCommissionHandle;
import com.quaralia.frame.service.message.commission.entity.FrameCommissionSet;

import java.util.List;

/**
 * 委托：领导（委托人）让被委托人代办其待办，按时间（20）或按事项（30）
 */
public interface ICommisssionSetService
{
    /** 委托给该用户的有效委托 */
    List<FrameCommissionSet> listByUserGuid(String userGuid);

    /** 该用户委托出去的委托 */
    List<FrameCommissionSet> listByLeadUserGuid(String userGuid);

    /**
     * True when at least one handle row links this delegation to the given to-do item.
     */
    boolean isExistsMessage(String commissionGuid, String messageItemGuid);

    void insert(FrameCommissionHandle handle);

    /** 用户能否通过有效的时间委托替办理人办理 */
    boolean checkCanDeal(String userGuid, String transactorGuid);

    /** 用户能否通过事项委托办理该待办；无适用委托时为 null */
    Boolean checkHandleDeal(String userGuid, String waitHandleGuid);
}
