/*
 * Base for services that reach the database through the CommonDao singleton. Each method forwards
 * to the DAO, and findOne builds a parameterized query from a column-to-value map.
 */
package com.quaralia.basic.bizlogic.mis;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.utils.DbKit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 通用实体数据访问服务
 */
public abstract class CommonService
{
    protected CommonDao getDao()
    {
        return CommonDao.getInstance();
    }

    /**
     * 按主键取一个实体，不存在时为 null
     */
    @SuppressWarnings("unchecked")
    public <T> T find(Class<T> clazz, Object primaryKey)
    {
        // clazz must be a BaseEntity subtype, otherwise asSubclass throws ClassCastException
        // before any query runs.
        return (T) getDao().find(clazz.asSubclass(BaseEntity.class), primaryKey);
    }

    /**
     * 取 sql 的第一行（或第一列，如 count）
     */
    public <T> T find(String sql, Class<T> clazz, Object... args)
    {
        return getDao().find(sql, clazz, args);
    }

    /**
     * 分页查询：first 为起始行，pageSize 为行数（<=0 为全部）
     */
    public <T> List<T> findList(String sql, int first, int pageSize, Class<T> clazz, Object... args)
    {
        return getDao().findPageList(sql, clazz, first, pageSize, null, null, args);
    }

    /**
     * 按条件（列名 = 值，多个条件为 and）取第一条实体，没有时为 null
     */
    public <T> T findOne(Map<String, ?> conditions, Class<T> clazz)
    {
        // clazz must carry @Entity, which supplies the table name. Column names are checked by
        // DbKit.isColumnName and values are bound as parameters: {loginid: "a", isenabled: 1}
        // gives "select * from T where 1 = 1 and loginid = ? and isenabled = ?". An empty map
        // matches every row.
        Entity entity = clazz.getAnnotation(Entity.class);
        StringBuilder sql = new StringBuilder("select * from ").append(entity.table()).append(" where 1 = 1");
        List<Object> args = new ArrayList<>();
        for (Map.Entry<String, ?> e : conditions.entrySet()) {
            String column = e.getKey();
            if (!DbKit.isColumnName(column)) {
                throw new IllegalArgumentException("column: " + column);
            }
            sql.append(" and ").append(column).append(" = ?");
            args.add(e.getValue());
        }
        return getDao().find(sql.toString(), clazz, args.toArray());
    }

    public int insert(Object entity)
    {
        // The cast throws ClassCastException for anything that is not a BaseEntity.
        return getDao().insert((BaseEntity) entity);
    }
}
