/*
 * Builds FrameLog rows and inserts them through CommonDao, with one nested class for each kind of
 * log. Operation and ThreeManageOperation hand the same seventeen arguments to write, which copies
 * them onto a new entity. Visit fills its own subset of fields, and DataVisit takes an entity the
 * caller has filled. Every path ends in insert, which gives the row a fresh rowguid and its
 * logtype string.
 */
package com.quaralia.frame.service.log;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.grammar.Record;
import com.quaralia.frame.service.log.entity.FrameLog;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

/**
 * 写操作日志、三员操作日志、访问日志、数据访问日志（都在 frame_log，logtype 区分）
 */
public class FrameLogUtil
{
    /**
     * Private constructors here and in the nested classes allow no instances, so everything is
     * reached through static methods.
     */
    private FrameLogUtil()
    {
    }

    /**
     * 操作日志
     */
    public static class Operation
    {
        private Operation()
        {
        }

        /**
         * 操作内容转成 {内容文字, 表名}：文字原样、表名为空；实体则列出其字段，表名取实体的表
         */
        public static String[] parse(String operateType, Object content)
        {
            // Any other value, including null, falls through to the plain-text branch.
            if (content instanceof Record) {
                Record record = (Record) content;
                // A null operateType gives text that starts with the separator. Each field follows
                // as key=value plus a full-width semicolon, in the record's iteration order. For
                // example, type Add with name=x and age=3 gives 'Add：name=x；age=3；'.
                StringBuilder text = new StringBuilder(operateType == null ? "" : operateType).append("：");
                for (Map.Entry<String, Object> entry : record.entrySet()) {
                    text.append(entry.getKey()).append("=").append(entry.getValue()).append("；");
                }
                // A record without a table name yields an empty string rather than null.
                String table = record.getSql_TableName();
                return new String[] {text.toString(), table == null ? "" : table};
            }
            return new String[] {content == null ? "" : content.toString(), ""};
        }

        public static void info(String ip, String loginId, String userGuid, String displayName, String operateType,
                String operateObject, String subsystemType, String operateContent, String operateContentBefore,
                String operateTable, String baseOuGuid, String ouGuid, String mac, String operateContentAfter,
                Date operateDate, String moduleName, String moduleUrl)
        {
            // Stored with logtype 'operation'; the arguments pass to write unchanged.
            write("operation", ip, loginId, userGuid, displayName, operateType, operateObject, subsystemType,
                    operateContent, operateContentBefore, operateTable, baseOuGuid, ouGuid, mac, operateContentAfter,
                    operateDate, moduleName, moduleUrl);
        }
    }

    /**
     * 三员管理操作日志
     */
    public static class ThreeManageOperation
    {
        private ThreeManageOperation()
        {
        }

        public static void info(String ip, String loginId, String userGuid, String displayName, String operateType,
                String operateObject, String subsystemType, String operateContent, String operateContentBefore,
                String operateTable, String baseOuGuid, String ouGuid, String mac, String operateContentAfter,
                Date operateDate, String moduleName, String moduleUrl)
        {
            // Carries the same fields as Operation but is stored under logtype 'threemanage', so
            // the two logs can be told apart.
            write("threemanage", ip, loginId, userGuid, displayName, operateType, operateObject, subsystemType,
                    operateContent, operateContentBefore, operateTable, baseOuGuid, ouGuid, mac, operateContentAfter,
                    operateDate, moduleName, moduleUrl);
        }
    }

    /**
     * 访问日志（模块访问、登录、登出）
     */
    public static class Visit
    {
        private Visit()
        {
        }

        public static void info(String ip, String loginId, String userGuid, String displayName, String ouGuid,
                String moduleGuid, String moduleCode, String moduleName, String moduleUrl, String mac, String remark,
                Date visitDate)
        {
            // Visit rows leave the operate and table fields unset and fill module guid, code,
            // name, URL and remark instead. visitDate goes into operatedate.
            FrameLog log = new FrameLog();
            log.setFromip(ip);
            log.setLoginid(loginId);
            log.setUserguid(userGuid);
            log.setUserdisplayname(displayName);
            log.setOuguid(ouGuid);
            log.setModuleguid(moduleGuid);
            log.setModulecode(moduleCode);
            log.setModulename(moduleName);
            log.setModuleurl(moduleUrl);
            log.setMacaddress(mac);
            log.setRemark(remark);
            log.setOperatedate(visitDate);
            insert("visit", log);
        }
    }

    /**
     * 数据访问日志
     */
    public static class DataVisit
    {
        private DataVisit()
        {
        }

        public static void info(FrameLog log)
        {
            // The caller fills the entity, but insert overwrites rowguid and logtype, so any
            // values set on them beforehand are lost.
            insert("datavisit", log);
        }
    }

    /**
     * Copies each argument to one column; operateContent goes to content and operateTable to
     * tablename.
     */
    private static void write(String logType, String ip, String loginId, String userGuid, String displayName,
            String operateType, String operateObject, String subsystemType, String operateContent,
            String operateContentBefore, String operateTable, String baseOuGuid, String ouGuid, String mac,
            String operateContentAfter, Date operateDate, String moduleName, String moduleUrl)
    {
        FrameLog log = new FrameLog();
        log.setFromip(ip);
        log.setLoginid(loginId);
        log.setUserguid(userGuid);
        log.setUserdisplayname(displayName);
        log.setOperatetype(operateType);
        log.setOperateobject(operateObject);
        log.setSubsystemtype(subsystemType);
        log.setContent(operateContent);
        log.setOperatecontentbefore(operateContentBefore);
        log.setTableName(operateTable);
        log.setBaseouguid(baseOuGuid);
        log.setOuguid(ouGuid);
        log.setMacaddress(mac);
        log.setOperatecontentafter(operateContentAfter);
        log.setOperatedate(operateDate);
        log.setModulename(moduleName);
        log.setModuleurl(moduleUrl);
        insert(logType, log);
    }

    private static void insert(String logType, FrameLog log)
    {
        // Each call assigns a new random key.
        log.setRowguid(UUID.randomUUID().toString());
        log.setLogtype(logType);
        CommonDao.getInstance().insert(log);
    }
}
