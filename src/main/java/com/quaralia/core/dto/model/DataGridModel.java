/*
 * Holds a table's server-side state for one request. Paging, sort, selected keys, posted rows and
 * changed rows are set from outside, and fetchData is then called with the stored offset, size and
 * sort. Subclasses supply fetchData and the row count used for paging, while getRowClass tells
 * converters which type to build each posted row as.
 */
package com.quaralia.core.dto.model;

import com.quaralia.core.dto.base.Field;
import com.quaralia.core.grammar.Record;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 分页表格的服务端模型：框架写入提交的分页、排序、选中行和行数据，输出时调用 fetchData 取一页
 */
public abstract class DataGridModel<T>
{
    private int first;

    /**
     * Defaults to 10 rows until a posted page size is set.
     */
    private int pageSize = 10;

    private String sortField;

    private String sortOrder;

    /**
     * Total row count reported for paging; it starts at 0 and is not computed here.
     */
    private int rowCount;

    private List<T> wrappedData = new ArrayList<>();

    private List<T> changedData = new ArrayList<>();

    private List<String> selectKeys = new ArrayList<>();

    private String[] encryptFieldNames;

    /**
     * Field equality is by name, so a name added twice is kept once.
     */
    private Set<Field> allowFieldSyncSet = new HashSet<>();

    /**
     * 取一页数据
     *
     * @param first 从 0 开始的行偏移
     */
    public abstract List<T> fetchData(int first, int pageSize, String sortField, String sortOrder);

    /**
     * 行的类型 T（取自匿名子类的泛型父类）；Object、Map 或无法确定时为 Record
     */
    public Class<?> getRowClass()
    {
        Class<?> cls = getClass();
        // Walks up from the runtime class to the direct subclass of DataGridModel, whose generic
        // superclass carries T; e.g. new DataGridModel<User>(){} gives User.
        while (cls.getSuperclass() != DataGridModel.class) {
            cls = cls.getSuperclass();
        }
        Type type = cls.getGenericSuperclass();
        if (type instanceof ParameterizedType) {
            // A parameterized T such as List<String> is reduced to its raw class List.
            Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
            if (arg instanceof ParameterizedType) {
                arg = ((ParameterizedType) arg).getRawType();
            }
            // A type variable, Object or Map names no concrete row type, so these cases, like a
            // raw superclass, fall back to Record.
            if (arg instanceof Class && arg != Object.class && arg != Map.class) {
                return (Class<?>) arg;
            }
        }
        return Record.class;
    }

    public int getFirst()
    {
        return first;
    }

    public void setFirst(int first)
    {
        this.first = first;
    }

    public int getPageSize()
    {
        return pageSize;
    }

    public void setPageSize(int pageSize)
    {
        this.pageSize = pageSize;
    }

    public String getSortField()
    {
        return sortField;
    }

    public void setSortField(String sortField)
    {
        this.sortField = sortField;
    }

    public String getSortOrder()
    {
        return sortOrder;
    }

    public void setSortOrder(String sortOrder)
    {
        this.sortOrder = sortOrder;
    }

    public int getRowCount()
    {
        return rowCount;
    }

    public void setRowCount(int rowCount)
    {
        this.rowCount = rowCount;
    }

    public List<T> getWrappedData()
    {
        return wrappedData;
    }

    public void setWrappedData(List<T> wrappedData)
    {
        this.wrappedData = wrappedData;
    }

    public List<T> getChangedData()
    {
        return changedData;
    }

    public void setChangedData(List<T> changedData)
    {
        this.changedData = changedData;
    }

    public List<String> getSelectKeys()
    {
        return selectKeys;
    }

    public void setSelectKeys(List<String> selectKeys)
    {
        this.selectKeys = selectKeys;
    }

    public String[] getEncryptFieldNames()
    {
        return encryptFieldNames;
    }

    public void setEncryptFieldNames(String[] encryptFieldNames)
    {
        this.encryptFieldNames = encryptFieldNames;
    }

    public Set<Field> getAllowFieldSyncSet()
    {
        return allowFieldSyncSet;
    }

    public void setAllowFieldSyncSet(Set<Field> allowFieldSyncSet)
    {
        this.allowFieldSyncSet = allowFieldSyncSet;
    }
}
