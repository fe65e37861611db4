/*
 * Immutable holder of a JDBC URL, user name and password.
 */
package com.quaralia.database.jdbc.connection;

/**
 * 数据源连接配置（驱动由 url 决定）
 */
public class DataSourceConfig
{
    /**
     * DataSourceFactory uses this value as the key for its pools.
     */
    private final String url;

    private final String username;

    private final String password;

    public DataSourceConfig(String url, String username, String password) {
        this.url = url;
        this.username = username;
        this.password = password;
    }

    public String getUrl() {
        return url;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
