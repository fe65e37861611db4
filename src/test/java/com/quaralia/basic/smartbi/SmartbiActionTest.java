/*
 * Tests the BI report actions through the REST route with a logged-in session and checks their
 * effect in the BI user directory. The init commands push departments, users, roles and user-role
 * links; the report pages return embed addresses carrying user and password; the export action
 * returns an Excel or PDF body; and the sync job, triggered through Quartz, pushes a user inserted
 * by SQL.
 */
package com.quaralia.basic.smartbi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaralia.basic.controller.orga.OrgaWebTest;
import com.quaralia.basic.smartbi.task.SmartbiSyncSchedule;
import com.quaralia.core.dao.CommonDao;

import java.io.ByteArrayInputStream;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.quartz.Scheduler;
import org.quartz.impl.SchedulerRepository;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import smartbi.sdk.service.user.UserManagerService;

/**
 * BI 报表：首次同步、嵌入地址、导出、定时增量同步，经路由并已登录
 */
class SmartbiActionTest extends OrgaWebTest
{
    /**
     * Directory handle from the BI SDK, which every test reads to check what was pushed.
     */
    private static final UserManagerService BI = UserManagerService.directory();

    @Test
    void firstSyncPushesDepartmentsUsersAndRoles() throws Exception
    {
        // Runs the four commands in this order, and each must answer status code 200.
        for (String cmd : new String[] {"smartbiInitOU", "smartbiInitUser", "smartbiInitRole",
                "smartbiInitUserRoleRelation" }) {
            assertEquals(200, post("smartbiinitaction", cmd, "[]").getJSONObject("status").getIntValue("code"));
        }
        assertEquals("系统管理部", BI.getDepartmentById("ou-admin").getAlias());
        assertEquals("ou-admin", BI.getUserByName("zhangsan").getDepartmentId());
        assertEquals("adminGroup", BI.getRoleById("role-admin").getAlias());
        assertTrue(BI.getUserById("user-admin").getRoleIds().contains("role-admin"));
    }

    @Test
    void reportPagesGiveTheirEmbedAddresses() throws Exception
    {
        String base = "http://localhost:8080/smartbi/vision/";
        // Only the prefix up to the password parameter is checked, since the password value
        // follows it.
        assertTrue(url("smartbiindexaction").startsWith(base + "index.jsp?user=zhangsan&password="));
        assertTrue(url("smartbireportshowaction").startsWith(base + "openresource.jsp?resid=r1&user=zhangsan&password="));
        String paras = url("smartbireportshowparasaction");
        assertTrue(paras.startsWith(base + "openresource.jsp?resid=r1&paramsInfoBase64="), paras);
        assertTrue(paras.contains("&refresh=true&user=zhangsan&password="), paras);
    }

    /**
     * Posts page_Load as zhangsan with resid r1 and an empty pageUrl, and returns custom.reporturl
     * from the reply.
     */
    private String url(String bean) throws Exception
    {
        return postAs("zhangsan", bean, "page_Load?resid=r1", "{\"pageUrl\":\"\"}").getJSONObject("custom")
                .getString("reporturl");
    }

    @Test
    void exportReturnsTheReportFile() throws Exception
    {
        // Users are pushed before the export of resid users.
        post("smartbiinitaction", "smartbiInitUser", "[]");
        MockHttpServletResponse res = mvc().perform(MockMvcRequestBuilders
                .get("/rest/smartbiexportaction/getContent?isCommondto=true&resid=users&filetype=excel2007&filename=名单")
                .servletPath("/rest").session(session("admin"))).andReturn().getResponse();
        assertTrue(res.getHeader("Content-disposition").contains("%E5%90%8D%E5%8D%95.xls"), res.getHeader("Content-disposition"));
        // The body is parsed as an XLSX workbook, and its first sheet must start with the header
        // 登录名.
        try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(res.getContentAsByteArray()))) {
            assertEquals("登录名", book.getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
        }
        // Without filetype, the export answers with content type application/pdf.
        assertEquals("application/pdf", mvc().perform(MockMvcRequestBuilders
                .get("/rest/smartbiexportaction/getContent?isCommondto=true&resid=users").servletPath("/rest")
                .session(session("admin"))).andReturn().getResponse().getContentType());
    }

    @Test
    void scheduledJobPushesChanges() throws Exception
    {
        Scheduler scheduler = null;
        // Picks the registered scheduler that holds the sync job key; if several match, the last
        // one wins.
        for (Scheduler s : SchedulerRepository.getInstance().lookupAll()) {
            if (s.checkExists(SmartbiSyncSchedule.JOB_KEY)) {
                scheduler = s;
            }
        }
        assertNotNull(scheduler);
        CommonDao.getInstance().execute("insert into frame_user (userguid, loginid, displayname, ouguid, isenabled)"
                + " values ('user-j428', 'lisi428', '李四', 'ou-admin', 1)");
        scheduler.triggerJob(SmartbiSyncSchedule.JOB_KEY);
        // triggerJob runs the job asynchronously, so the test polls up to 100 times at 100 ms,
        // about ten seconds, before asserting.
        for (int i = 0; i < 100 && BI.getUserById("user-j428") == null; i++) {
            Thread.sleep(100);
        }
        assertEquals("李四", BI.getUserById("user-j428").getAlias());
    }
}
