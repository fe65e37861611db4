/*
 * Declares reading, paging, uniqueness checks and changes for message types. Each type has a text
 * ID and a display name. The two isExist methods check one of these each and take a rowguid to
 * leave out of the check.
 */
package com.quaralia.frame.service.message.remind.api;

import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.frame.service.message.remind.entity.MessagesType;

import java.util.List;

/**
 * 消息类型，按 OrderNumber 排序
 */
public interface IMessagesTypeService
{
    MessagesType getTypeByGuid(String rowGuid);

    List<MessagesType> listAllType();

    int countAllType();

    PageData<MessagesType> paginatorAllType(String typeID, String typeName, int first, int pageSize, String sortField,
            String sortOrder);

    boolean isExistTypeID(String typeID, String excludeRowGuid);

    boolean isExistTypeName(String typeName, String excludeRowGuid);

    void insertType(MessagesType type);

    void updateType(MessagesType type);

    void deleteByGuid(String rowGuid);
}
