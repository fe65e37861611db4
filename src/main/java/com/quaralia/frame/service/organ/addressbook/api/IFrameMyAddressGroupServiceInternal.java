/*
 * Contract for address-book groups, covering tree listing and counting by parent, duplicate-name
 * checks within a scope, insertion with organization rights, update, deletion, and private or
 * public lookups.
 */
package com.quaralia.frame.service.organ.addressbook.api;

import com.quaralia.frame.service.organ.addressbook.entity.FrameMyAddressGroup;

import java.util.List;

/**
 * 地址簿分组。parentGroupGuid 为空表示顶层；ownerUserGuid 为空表示不限；baseOuGuid："empty" 为无所属机构，空为不限；appGuid 为 null 表示不限
 */
public interface IFrameMyAddressGroupServiceInternal
{
    /**
     * Counts the same set that listAddressGroupByParentGuid returns for the same arguments.
     */
    int countAddressGroupsByParentGuid(String parentGroupGuid, String ownerUserGuid, String baseOuGuid,
            String appGuid);

    /**
     * Removes the group row only; rights and entries have separate delete methods.
     */
    void delete(String groupGuid);

    void deleteAddressGroupRightByGroupGuid(String groupGuid);

    /**
     * Counts entries placed directly in the group.
     */
    Integer getAddressBookSum(String groupGuid);

    FrameMyAddressGroup getAddressGroupByGuid(String groupGuid);

    /**
     * ouGuids lists organization guids separated by semicolons or commas; each non-blank part
     * becomes one right row of type 'ou'.
     */
    void insert(String groupGuid, String groupName, String ownerUserGuid, String belongBaseOuGuid, int orderNumber,
            String parentGroupGuid, String ouGuids, String appGuid, String isFilter);

    /**
     * 同一范围内是否已有同名分组（groupGuid 为要排除的自身分组）
     */
    boolean isExistSameGroup(String groupName, String groupGuid, String ownerUserGuid, String baseOuGuid);

    /**
     * Adds an application scope; the four-argument form passes null here, which leaves the
     * application open.
     */
    boolean isExistSameGroup(String groupName, String groupGuid, String ownerUserGuid, String baseOuGuid,
            String appGuid);

    List<FrameMyAddressGroup> listAddressGroupByParentGuid(String parentGroupGuid, String ownerUserGuid,
            String baseOuGuid, String appGuid);

    /**
     * Counts the user's groups that have no parent.
     */
    int selectCount_AllTopPrivate(String userGuid);

    /**
     * groupType "1"：该用户的个人分组；其他：公共分组
     */
    List<FrameMyAddressGroup> select_All(String groupType, String userGuid, String baseOuGuid);

    List<FrameMyAddressGroup> select_AllPrivate(String userGuid);

    List<FrameMyAddressGroup> select_AllPublic(String baseOuGuid);

    /**
     * The user's groups with no parent.
     */
    List<FrameMyAddressGroup> select_AllTopPrivate(String userGuid);

    /**
     * Public groups with no parent, visible to the given organization.
     */
    List<FrameMyAddressGroup> select_AllTopPublic(String baseOuGuid);

    void update(FrameMyAddressGroup group);
}
