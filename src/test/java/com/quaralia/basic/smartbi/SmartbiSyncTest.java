package com.quaralia.basic.smartbi;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaralia.core.dao.CommonDao;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import smartbi.sdk.ClientConnector;
import smartbi.sdk.service.spreadsheetreport.SSReport;

/**
 * 组织同步到 BI 服务器（J263–J266），再导出报表（J270）：报表中有同步过去的用户、部门与角色
 */
class SmartbiSyncTest
{
    @Test
    void pushedOrganisationShowsInAnExportedReport() throws Exception
    {
        CommonDao dao = CommonDao.getInstance();
        dao.execute("merge into frame_config (configguid, configname, configvalue) key (configname)"
                + " values ('cfg-smartbi-url', 'smartbi_loginurl', 'http://localhost:8080/smartbi')");
        dao.execute("merge into frame_role (roleguid, rolename) key (roleguid) values ('role-j266', 'BI查看')");
        dao.execute("merge into frame_userrolerelation (userguid, roleguid) key (userguid, roleguid)"
                + " values ('user-zhangsan', 'role-j266')");
        SmartbiSync sync = new SmartbiSync();
        sync.initSmartBIOU();
        sync.initSmartBIUser();
        sync.initSmartBIRole();
        sync.initSmartBIUserRoleRelationToRole();

        ClientConnector conn = new ClientConnector("http://localhost:8080/smartbi");
        assertTrue(conn.open("admin", null));
        SSReport report = new SSReport(conn);
        report.open("users");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        report.doExport("EXCEL2007", out);
        StringBuilder text = new StringBuilder();
        try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(out.toByteArray()))) {
            for (Row row : book.getSheetAt(0)) {
                text.append(row.getCell(0)).append('|').append(row.getCell(1)).append('|').append(row.getCell(2))
                        .append('|').append(row.getCell(3)).append('\n');
            }
        }
        assertTrue(text.toString().contains("zhangsan|张三|系统管理部|BI查看"), text.toString());
    }
}
