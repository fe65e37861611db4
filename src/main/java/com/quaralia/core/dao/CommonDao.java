/*
 * Runs parameterised SQL, maps rows to Record subclasses or to a single column value, and builds
 * insert, update and delete statements from BaseEntity records. Every call passes through with: an
 * instance from getInstance() reuses the thread's EpointFrameDsManager connection when begin has
 * been called, otherwise each call opens and closes its own connection, so separate calls are not
 * in one transaction. Checked SQLExceptions become IllegalStateException. Column lists come from
 * JDBC metadata once per URL and table and are shared by all instances.
 */
package com.quaralia.core.dao;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.EpointFrameDsManager;
import com.quaralia.core.grammar.Record;
import com.quaralia.database.jdbc.config.DataSourceFactory;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.database.peisistence.crud.impl.model.PageData;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * 通用数据访问：带 ? 参数的 SQL，行映射为 Record、实体或单列值；框架数据源上加入线程事务
 */
public class CommonDao
{
    /**
     * Sort fields must be a bare or dotted identifier such as t.name; input like "name desc" or
     * "a,b" is rejected before it reaches the ORDER BY text.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_.]*");

    /**
     * Keyed by URL plus lowercased table; entries are never removed, so columns added to a table
     * later are not seen by insert or update until restart.
     */
    private static final Map<String, Set<String>> columnCache = new ConcurrentHashMap<>();

    private final DataSourceConfig config;

    /**
     * True only for getInstance(); other instances never join the thread transaction, even on the
     * same database.
     */
    private final boolean frame;

    private CommonDao(DataSourceConfig config, boolean frame) {
        this.config = config;
        this.frame = frame;
    }

    public static CommonDao getInstance() {
        return new CommonDao(DataSourceFactory.getFrameDs(), true);
    }

    public static CommonDao getInstance(DataSourceConfig config) {
        return new CommonDao(config, false);
    }

    public DataSourceConfig getDataSource() {
        return config;
    }

    private interface Work<R>
    {
        R run(Connection conn) throws SQLException;
    }

    private <R> R with(Work<R> work) {
        // The thread's connection is owned by EpointFrameDsManager and left open here; only a
        // connection opened in this method is closed.
        Connection scoped = frame ? EpointFrameDsManager.getConnection() : null;
        try {
            if (scoped != null) {
                return work.run(scoped);
            }
            try (Connection conn = DataSourceFactory.getConnection(config)) {
                return work.run(conn);
            }
        }
        catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object... params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object p = params[i];
            // Bound by 1-based position; a java.util.Date, including java.sql.Date, is sent as a
            // Timestamp so its time of day is kept, while other values go to setObject unchanged.
            ps.setObject(i + 1, p instanceof Date && !(p instanceof Timestamp) ? new Timestamp(((Date) p).getTime()) : p);
        }
        return ps;
    }

    public <T> List<T> findList(String sql, Class<T> clazz, Object... params) {
        return query(sql, clazz, 0, params);
    }

    /** maxRows 为 0 时不限行数 */
    private <T> List<T> query(String sql, Class<T> clazz, int maxRows, Object... params) {
        return with(conn -> {
            List<T> list = new ArrayList<>();
            try (PreparedStatement ps = prepare(conn, sql, params)) {
                // 0 means no limit; find passes 1 so at most one row is fetched.
                ps.setMaxRows(maxRows);
                try (ResultSet rs = ps.executeQuery()) {
                    ResultSetMetaData md = rs.getMetaData();
                    while (rs.next()) {
                        list.add(toRow(rs, md, clazz));
                    }
                }
            }
            return list;
        });
    }

    public <T> T find(String sql, Class<T> clazz, Object... params) {
        List<T> list = query(sql, clazz, 1, params);
        // Null both for no row and for a first column that is SQL NULL.
        return list.isEmpty() ? null : list.get(0);
    }

    public <T extends BaseEntity> T find(Class<T> clazz, Object key) {
        BaseEntity proto = newInstance(clazz);
        // Matches on the first key column only and returns the first row found.
        return find("select * from " + proto.getSql_TableName() + " where " + proto.getSql_PrimaryKey()[0] + " = ?", clazz, key);
    }

    public <T> PageData<T> findPage(String sql, Class<T> clazz, int first, int pageSize, String sortField, String sortOrder,
            Object... params) {
        List<T> list = findPageList(sql, clazz, first, pageSize, sortField, sortOrder, params);
        // With pageSize <= 0 the list already holds every row, so its size is the total; otherwise
        // the original, unsorted SQL is counted with the same parameters.
        return new PageData<>(list, pageSize <= 0 ? list.size() : queryInt("select count(*) from (" + sql + ") t_count", params));
    }

    /** 只取一页的行，不统计总行数（pageSize <= 0 时取全部） */
    public <T> List<T> findPageList(String sql, Class<T> clazz, int first, int pageSize, String sortField, String sortOrder,
            Object... params) {
        String query = sql;
        if (sortField != null && !sortField.isBlank()) {
            if (!IDENTIFIER.matcher(sortField).matches()) {
                throw new IllegalArgumentException("sort field: " + sortField);
            }
            // Wrapping in a derived table lets any select be sorted; "desc" in any case sorts
            // descending and anything else, null included, ascending.
            query = "select * from (" + sql + ") t_page order by " + sortField + ("desc".equalsIgnoreCase(sortOrder) ? " desc" : " asc");
        }
        if (pageSize <= 0) {
            return findList(query, clazz, params);
        }
        // The page values go after the caller's parameters to match the appended limit and offset
        // marks: params [5], pageSize 10, first 20 become [5, 10, 20], returning rows 21 to 30; a
        // negative first becomes 0.
        Object[] paged = new Object[(params == null ? 0 : params.length) + 2];
        if (params != null) {
            System.arraycopy(params, 0, paged, 0, params.length);
        }
        paged[paged.length - 2] = pageSize;
        paged[paged.length - 1] = Math.max(first, 0);
        return findList(query + " limit ? offset ?", clazz, paged);
    }

    public int queryInt(String sql, Object... params) {
        // Any numeric column works and a missing row gives 0; a numeric string is parsed through
        // BigDecimal.
        Number n = find(sql, Number.class, params);
        return n == null ? 0 : n.intValue();
    }

    public String queryString(String sql, Object... params) {
        return find(sql, String.class, params);
    }

    public int execute(String sql, Object... params) {
        return with(conn -> {
            try (PreparedStatement ps = prepare(conn, sql, params)) {
                return ps.executeUpdate();
            }
        });
    }

    public int insert(BaseEntity entity) {
        Set<String> columns = columns(entity.getSql_TableName());
        StringJoiner names = new StringJoiner(", ");
        StringJoiner marks = new StringJoiner(", ");
        List<Object> values = new ArrayList<>();
        for (Map.Entry<String, Object> e : entity.entrySet()) {
            // Only record keys that are table columns, compared in lowercase, are written, so
            // extra keys are skipped silently and a null value is still inserted as NULL; for
            // {userguid, displayname, tmpflag} with no tmpflag column the SQL is insert into t
            // (userguid, displayname) values (?, ?).
            if (columns.contains(e.getKey().toLowerCase())) {
                names.add(e.getKey().toLowerCase());
                marks.add("?");
                values.add(e.getValue());
            }
        }
        return execute("insert into " + entity.getSql_TableName() + " (" + names + ") values (" + marks + ")", values.toArray());
    }

    public int update(BaseEntity entity) {
        Set<String> columns = columns(entity.getSql_TableName());
        Set<String> keys = new LinkedHashSet<>();
        for (String k : entity.getSql_PrimaryKey()) {
            keys.add(k.toLowerCase());
        }
        StringJoiner sets = new StringJoiner(", ");
        List<Object> values = new ArrayList<>();
        for (Map.Entry<String, Object> e : entity.entrySet()) {
            String col = e.getKey().toLowerCase();
            // Key columns stay out of SET and appear only in the WHERE clause.
            if (columns.contains(col) && !keys.contains(col)) {
                sets.add(col + " = ?");
                values.add(e.getValue());
            }
        }
        // No settable column means no statement at all and a result of 0.
        if (values.isEmpty()) {
            return 0;
        }
        // keyWhere runs while the SQL string is built, before toArray, so key values land after
        // the SET values in the same order as the marks.
        return execute("update " + entity.getSql_TableName() + " set " + sets + keyWhere(entity, values), values.toArray());
    }

    public int delete(BaseEntity entity) {
        List<Object> values = new ArrayList<>();
        // keyWhere fills values, so every key column must hold its value in the record.
        return execute("delete from " + entity.getSql_TableName() + keyWhere(entity, values), values.toArray());
    }

    public <T extends BaseEntity> int deleteByKey(Class<T> clazz, Object key) {
        BaseEntity proto = newInstance(clazz);
        return execute("delete from " + proto.getSql_TableName() + " where " + proto.getSql_PrimaryKey()[0] + " = ?", key);
    }

    private static String keyWhere(BaseEntity entity, List<Object> values) {
        StringJoiner where = new StringJoiner(" and ", " where ", "");
        for (String k : entity.getSql_PrimaryKey()) {
            where.add(k + " = ?");
            // Values are looked up by the annotation's key names, which Entity documents as
            // lowercase.
            values.add(entity.get(k));
        }
        return where.toString();
    }

    /** 表的列名（小写） */
    private Set<String> columns(String table) {
        // Metadata is read once per key; the lookup goes through with, so it uses the thread
        // transaction's connection when there is one.
        return columnCache.computeIfAbsent(config.getUrl() + "|" + table.toLowerCase(), k -> with(conn -> {
            Set<String> set = new LinkedHashSet<>();
            DatabaseMetaData md = conn.getMetaData();
            // Tries the name as given, then lower and upper case, stopping at the first that
            // yields columns, since databases store unquoted names in different cases; a table
            // found in none caches an empty set.
            for (String name : new String[] {table, table.toLowerCase(), table.toUpperCase() }) {
                try (ResultSet rs = md.getColumns(null, null, name, null)) {
                    while (rs.next()) {
                        set.add(rs.getString("COLUMN_NAME").toLowerCase());
                    }
                }
                if (!set.isEmpty()) {
                    break;
                }
            }
            return set;
        }));
    }

    @SuppressWarnings("unchecked")
    private static <T> T toRow(ResultSet rs, ResultSetMetaData md, Class<T> clazz) throws SQLException {
        // Record types get every column under its lowercased label, so aliases apply; any other
        // type takes column 1 only, converted.
        if (Record.class.isAssignableFrom(clazz)) {
            Record row = (Record) newInstance(clazz);
            for (int i = 1; i <= md.getColumnCount(); i++) {
                row.put(md.getColumnLabel(i).toLowerCase(), value(rs.getObject(i)));
            }
            return (T) row;
        }
        return convert(value(rs.getObject(1)), clazz);
    }

    private static Object value(Object v) throws SQLException {
        // Large objects are read fully into a String or byte[] so the value stays usable after the
        // result set closes.
        if (v instanceof Clob) {
            Clob c = (Clob) v;
            return c.getSubString(1, (int) c.length());
        }
        if (v instanceof Blob) {
            Blob b = (Blob) v;
            return b.getBytes(1, (int) b.length());
        }
        return v;
    }

    @SuppressWarnings("unchecked")
    private static <T> T convert(Object v, Class<T> clazz) {
        // Conversion example: the string " 42" requested as Integer is trimmed, parsed to
        // BigDecimal 42 and narrowed to 42; a target not matched below, such as Number, gets the
        // parsed Number itself.
        if (v == null || clazz.isInstance(v)) {
            return (T) v;
        }
        if (clazz == String.class) {
            return (T) v.toString();
        }
        Number n = v instanceof Number ? (Number) v : new BigDecimal(v.toString().trim());
        if (clazz == Integer.class) {
            return (T) Integer.valueOf(n.intValue());
        }
        if (clazz == Long.class) {
            return (T) Long.valueOf(n.longValue());
        }
        if (clazz == Double.class) {
            return (T) Double.valueOf(n.doubleValue());
        }
        if (clazz == BigDecimal.class) {
            // Going through toString keeps a Double's printed digits, e.g. 0.1 becomes 0.1 rather
            // than its binary expansion.
            return (T) new BigDecimal(n.toString());
        }
        return (T) n;
    }

    private static <T> T newInstance(Class<T> clazz) {
        try {
            // Needs an accessible no-argument constructor; otherwise the reflective failure is
            // rethrown as IllegalStateException.
            return clazz.getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
