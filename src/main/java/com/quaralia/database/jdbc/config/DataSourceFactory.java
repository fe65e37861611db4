/*
 * Builds the main data source settings from config keys and keeps one H2 connection pool per URL
 * in a concurrent map. getConnection creates a pool the first time a URL is used. When that URL
 * equals the main data source URL, open runs the schema script and then the data script on one
 * pooled connection before returning the pool. runScript drops whole-line comments and splits the
 * text into statements at semicolons that end a line.
 */
package com.quaralia.database.jdbc.config;

import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.jdbc.connection.DataSourceConfig;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.h2.jdbcx.JdbcConnectionPool;

/**
 * 数据源工厂：框架主数据源的配置与连接池；主库首次打开时执行 sql/schema.sql 与 sql/data.sql，补建缺少的表和数据
 */
public class DataSourceFactory
{
    /**
     * Keyed by URL only, so two configs with the same URL but different credentials share
     * whichever pool was created first.
     */
    private static final Map<String, JdbcConnectionPool> pools = new ConcurrentHashMap<>();

    private DataSourceFactory() {
    }

    /** 框架主数据源配置 */
    public static DataSourceConfig getFrameDs() {
        return new DataSourceConfig(ConfigUtil.getConfigValue("frame_ds_url"), ConfigUtil.getConfigValue("frame_ds_username"),
                ConfigUtil.getConfigValue("frame_ds_password"));
    }

    public static boolean existFrameDS() {
        // A blank URL means no main data source is configured.
        return StringUtil.isNotBlank(getFrameDs().getUrl());
    }

    /** 取一个连接（自动提交） */
    public static Connection getConnection(DataSourceConfig config) {
        try {
            // computeIfAbsent runs open at most once per URL, so the scripts run only when the
            // pool is created. If open throws, no entry is stored and the next call tries again.
            return pools.computeIfAbsent(config.getUrl(), url -> open(config)).getConnection();
        }
        catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JdbcConnectionPool open(DataSourceConfig config) {
        // A blank user name or password is passed to the pool as an empty string.
        JdbcConnectionPool pool = JdbcConnectionPool.create(config.getUrl(), StringUtil.isBlank(config.getUsername()) ? "" : config.getUsername(),
                StringUtil.isBlank(config.getPassword()) ? "" : config.getPassword());
        pool.setMaxConnections(50);
        // getFrameDs reads the config again here, so this comparison uses the current main URL.
        if (config.getUrl().equals(getFrameDs().getUrl())) {
            try (Connection conn = pool.getConnection()) {
                runScript(conn, "sql/schema.sql");
                runScript(conn, "sql/data.sql");
            }
            catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return pool;
    }

    private static void runScript(Connection conn, String resource) throws SQLException {
        String text;
        try (InputStream in = DataSourceFactory.class.getClassLoader().getResourceAsStream(resource)) {
            // A missing script resource is skipped without error.
            if (in == null) {
                return;
            }
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        catch (IOException e) {
            throw new IllegalStateException(e);
        }
        try (Statement st = conn.createStatement()) {
            // For example, "create table a(x int);\n-- note\ninsert into a values(1);" yields two
            // statements. A semicolon in the middle of a line, or a "--" after code on the same
            // line, is left in place.
            for (String sql : text.replaceAll("(?m)^\\s*--.*$", "").split(";\\s*(\\r?\\n|$)")) {
                if (!sql.isBlank()) {
                    st.execute(sql);
                }
            }
        }
    }
}
