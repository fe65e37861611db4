/*
 * Binds one framework-datasource connection with auto-commit off to the current thread, so every
 * CommonDao from getInstance() on that thread joins the same transaction. The expected order is
 * begin, work, commit or rollback, then close in all cases; close rolls back anything uncommitted
 * and releases the connection. SQL failures surface as the unchecked FrameTransactionException.
 */
package com.quaralia.core;

import com.quaralia.database.jdbc.config.DataSourceFactory;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

/**
 * 线程内的事务范围：一个线程（请求）共用框架数据源的一个连接和一个事务
 */
public class EpointFrameDsManager
{
    private static final ThreadLocal<Connection> current = new ThreadLocal<>();

    private EpointFrameDsManager() {
    }

    /** 提交或回滚失败 */
    public static class FrameTransactionException extends RuntimeException
    {
        private static final long serialVersionUID = 1L;

        public FrameTransactionException(Throwable cause) {
            super(cause);
        }
    }

    public static void begin(HttpServletRequest request) {
        // A second begin on the same thread keeps the open connection, so nested calls share one
        // transaction.
        if (current.get() == null) {
            Connection conn = DataSourceFactory.getConnection(DataSourceFactory.getFrameDs());
            try {
                conn.setAutoCommit(false);
            }
            catch (SQLException e) {
                throw new FrameTransactionException(e);
            }
            current.set(conn);
        }
    }

    /** 当前线程事务中的连接，未开始时为 null */
    public static Connection getConnection() {
        return current.get();
    }

    public static void commit() {
        Connection conn = current.get();
        if (conn != null) {
            try {
                conn.commit();
            }
            catch (SQLException e) {
                throw new FrameTransactionException(e);
            }
        }
    }

    public static void rollback() {
        Connection conn = current.get();
        if (conn != null) {
            try {
                conn.rollback();
            }
            catch (SQLException e) {
                throw new FrameTransactionException(e);
            }
        }
    }

    public static void close() {
        Connection conn = current.get();
        // Cleared first so the thread drops the connection even if rollback or close throws.
        current.remove();
        if (conn != null) {
            try {
                try {
                    // Rollback discards work that was never committed, and auto-commit is restored
                    // before the connection is closed.
                    conn.rollback();
                    conn.setAutoCommit(true);
                }
                finally {
                    conn.close();
                }
            }
            catch (SQLException e) {
                throw new FrameTransactionException(e);
            }
        }
    }
}
