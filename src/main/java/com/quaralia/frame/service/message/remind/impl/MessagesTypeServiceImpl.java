/*
 * Reads and maintains messages_type rows through CommonDao. Besides key lookup, full listing, a
 * count and a paged search, it offers duplicate checks on typeid and typename that skip the row
 * being edited, so callers can run them before insertType or updateType. Insert assigns a random
 * UUID key when none is set.
 */
package com.quaralia.frame.service.message.remind.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.frame.service.message.remind.api.IMessagesTypeService;
import com.quaralia.frame.service.message.remind.entity.MessagesType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.stereotype.Service;

/**
 * 消息类型服务
 */
@Service
public class MessagesTypeServiceImpl implements IMessagesTypeService
{
    private CommonDao dao()
    {
        return CommonDao.getInstance();
    }

    @Override
    public MessagesType getTypeByGuid(String rowGuid)
    {
        return dao().find(MessagesType.class, rowGuid);
    }

    @Override
    public List<MessagesType> listAllType()
    {
        // Sorted by ordernumber, with typeid breaking ties.
        return dao().findList("select * from messages_type order by ordernumber, typeid", MessagesType.class);
    }

    @Override
    public int countAllType()
    {
        return dao().queryInt("select count(*) from messages_type");
    }

    @Override
    public PageData<MessagesType> paginatorAllType(String typeID, String typeName, int first, int pageSize,
            String sortField, String sortOrder)
    {
        StringBuilder sql = new StringBuilder("select * from messages_type where 1 = 1");
        List<Object> params = new ArrayList<>();
        if (typeID != null && !typeID.isBlank()) {
            // Both filters are substring matches: typeID " ab " is trimmed and bound as "%ab%".
            sql.append(" and typeid like ?");
            params.add("%" + typeID.trim() + "%");
        }
        if (typeName != null && !typeName.isBlank()) {
            sql.append(" and typename like ?");
            params.add("%" + typeName.trim() + "%");
        }
        // Without a sort field the page is ordered by ordernumber ascending, and any sortOrder
        // given is ignored.
        boolean sorted = sortField != null && !sortField.isBlank();
        return dao().findPage(sql.toString(), MessagesType.class, first, pageSize, sorted ? sortField : "ordernumber",
                sorted ? sortOrder : "asc", params.toArray());
    }

    @Override
    public boolean isExistTypeID(String typeID, String excludeRowGuid)
    {
        // excludeRowGuid is the key of the row being edited, so that row's own typeid does not
        // count as a duplicate; for a new row, null is replaced by an empty string so the
        // placeholder still gets a value.
        return dao().queryInt("select count(*) from messages_type where typeid = ? and rowguid <> ?", typeID,
                excludeRowGuid == null ? "" : excludeRowGuid) > 0;
    }

    @Override
    public boolean isExistTypeName(String typeName, String excludeRowGuid)
    {
        // Uses the same exclusion rule as the typeid check, applied to typename with exact
        // equality.
        return dao().queryInt("select count(*) from messages_type where typename = ? and rowguid <> ?", typeName,
                excludeRowGuid == null ? "" : excludeRowGuid) > 0;
    }

    @Override
    public void insertType(MessagesType type)
    {
        if (type.getRowGuid() == null || type.getRowGuid().isBlank()) {
            type.setRowGuid(UUID.randomUUID().toString());
        }
        dao().insert(type);
    }

    @Override
    public void updateType(MessagesType type)
    {
        dao().update(type);
    }

    @Override
    public void deleteByGuid(String rowGuid)
    {
        dao().deleteByKey(MessagesType.class, rowGuid);
    }
}
