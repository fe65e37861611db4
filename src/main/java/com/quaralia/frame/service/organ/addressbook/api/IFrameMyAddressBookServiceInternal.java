/*
 * Contract for address-book entries. It covers filtered paging and counting, insertion, a
 * membership check, deletion by member, group or row key, sort-number updates, and lookups by
 * owner, public scope, group or name.
 */
package com.quaralia.frame.service.organ.addressbook.api;

import com.quaralia.frame.service.organ.addressbook.entity.FrameMyAddressBook;

import java.util.List;

/**
 * 地址簿项。ownerUserGuid："public" 为公共地址簿，空为不限；baseOuGuid："empty" 为无所属机构的分组，null 为不限
 */
public interface IFrameMyAddressBookServiceInternal
{
    /**
     * Inserts one entry.
     */
    void addddressBook(FrameMyAddressBook addressBook);

    /**
     * Returns one page, given by first and pageSize, of the same filtered set that getTotalCount
     * counts with the same filters.
     */
    List<FrameMyAddressBook> bindGrid(String groupGuid, String objectName, int first, int pageSize,
            String ownerUserGuid, String mobile, String baseOuGuid);

    /**
     * 从分组中移除一个成员
     */
    void deleteAddressBook(String objectGuid, String groupGuid);

    /**
     * 删除分组中的全部项
     */
    void deleteAddressBook(String groupGuid, boolean flag);

    /**
     * Deletes one entry by its row key.
     */
    void deleteAddressBookByRowGuid(String rowGuid);

    List<FrameMyAddressBook> getAllPrivate(String userGuid);

    List<FrameMyAddressBook> getAllPublic(String baseOuGuid);

    int getTotalCount(String groupGuid, String objectName, String ownerUserGuid, String mobile, String baseOuGuid);

    boolean isExistUser(String objectGuid, String groupGuid);

    List<FrameMyAddressBook> selectByGroupguid(String groupGuid);

    List<FrameMyAddressBook> selectByObjectName(String objectName, String userGuid);

    int selectCountByGroupguid(String groupGuid);

    /**
     * Sets an entry's sort number; the implementation lists entries by it in descending order.
     */
    void update_OrderNumber(String rowGuid, int orderNumber);
}
