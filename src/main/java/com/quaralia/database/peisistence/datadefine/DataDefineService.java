/*
 * Checks whether a table exists on one data source, using a single pooled connection taken in the
 * constructor. The connection stays held until closeDataSource closes it, so isExistTable must be
 * called before closeDataSource.
 */
package com.quaralia.database.peisistence.datadefine;

import com.quaralia.database.jdbc.config.DataSourceFactory;
import com.quaralia.database.jdbc.connection.DataSourceConfig;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 一个数据源上的结构（DDL）服务，自行打开连接
 */
public class DataDefineService
{
    private Connection conn;

    public DataDefineService(DataSourceConfig config) {
        this.conn = DataSourceFactory.getConnection(config);
    }

    public boolean isExistTable(String tableName) {
        try {
            // Metadata lookups match names exactly, and databases fold unquoted names to different
            // cases. For example, "App_Info" is tried as App_Info, then app_info, then APP_INFO.
            for (String name : new String[] {tableName, tableName.toLowerCase(), tableName.toUpperCase() }) {
                // JDBC treats the table name as a pattern, so "_" and "%" in it act as wildcards.
                try (ResultSet rs = conn.getMetaData().getTables(null, null, name, null)) {
                    if (rs.next()) {
                        return true;
                    }
                }
            }
            return false;
        }
        catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void closeDataSource() {
        try {
            if (conn != null) {
                conn.close();
            }
        }
        catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        finally {
            // The field is cleared even when close throws, so a second call does nothing.
            conn = null;
        }
    }
}
