/*
 * Tests ModulePermissionFilter placed after the Shiro filter, with each request sent from a
 * logged-in session. visit builds a fresh MockMvc with a binding filter, Shiro and the module
 * filter, in that order. A request blocked by the module filter surfaces as a ServletException
 * caused by NoAuthException, which visit reports as false. The tests turn features on through
 * frame_config rows and system properties, and undo each change in a finally block so later tests
 * see the defaults.
 */
package com.quaralia.basic.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaralia.basic.controller.orga.OrgaWebTest;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.exception.security.NoAuthException;
import com.quaralia.frame.service.ui.uiset.module.entity.FrameModule;

import javax.servlet.Filter;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 模块访问权限过滤器，按 web.xml 的顺序排在 Shiro 之后；页面请求以 getPageSuffix（.html）结尾
 */
class ModulePermissionFilterTest extends OrgaWebTest
{
    /**
     * A page the tests expect zhangsan to be denied and admin to reach.
     */
    private static final String MESSAGE_TYPES = "/framemanager/messages/type/messagestypelist.html";

    /**
     * The delegation page, whose module is module-00010003; zhangsan may open it unless a custom
     * check forbids it.
     */
    private static final String COMMISSION = "/frame/pages/basic/sysconf/commission/mycommissionlist.html";

    /**
     * The Shiro filter must run before the module filter so the session's user is known when
     * module rights are checked.
     */
    @Autowired
    @Qualifier("shiroFilter")
    private Filter shiroFilter;

    /** 自定义模块权限校验：委托设置不可访问 */
    public static class NoCommission
    {
        /**
         * Denies only module-00010003, the delegation module, and allows every other module. It is
         * loaded by class name through the CustomModuleRightInterImpl system property.
         */
        public boolean checkModuleHasRight(FrameModule module)
        {
            return !"module-00010003".equals(module.getModuleGuid());
        }
    }

    /** 以 user 的会话请求页面；被过滤器拒绝时为 false */
    private boolean visit(String user, String url, String... headers) throws Exception
    {
        // 容器的 RequestContextListener 所绑定的请求（测试中 MockMvc 绑定的是 mock 请求）
        Filter bind = (req, res, chain) -> {
            // A wrapper is bound instead of the mock request itself, so the filter sees a request
            // like the one a real container listener would bind.
            HttpServletRequest wrapped = new HttpServletRequestWrapper((HttpServletRequest) req);
            RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(wrapped, (HttpServletResponse) res));
            chain.doFilter(wrapped, res);
        };
        try {
            // The default referer is localhost, so only the whitelist test chooses the client
            // address the filter sees.
            MockMvcBuilders.webAppContextSetup(wac).addFilters(bind, shiroFilter, new ModulePermissionFilter()).build()
                    .perform(MockMvcRequestBuilders.get(url).session(session(user)).header("referer",
                            headers.length > 0 ? headers[0] : "http://localhost:8080/"));
            return true;
        }
        catch (ServletException e) {
            // Any other ServletException fails here; exceptions of other types propagate and fail
            // the test.
            assertTrue(e.getCause() instanceof NoAuthException, e.toString());
            return false;
        }
    }

    private static void config(String name, String value)
    {
        // The merge is keyed on configname, so setting a name again replaces its value.
        CommonDao.getInstance().execute("MERGE INTO frame_config (configguid, configname, configvalue) KEY (configname)"
                + " VALUES (?, ?, ?)", "cfg-" + name, name, value);
    }

    @Test
    void moduleRightDecidesAndVisitsAreCounted() throws Exception
    {
        // coalesce turns "no visits yet" into 0, so the before + 1 check also works on the first
        // run.
        String count = "select coalesce(max(count), 0) from frame_modulefrequency where userguid = 'user-zhangsan'"
                + " and moduleguid = 'module-00010003'";
        int before = CommonDao.getInstance().queryInt(count);
        assertTrue(visit("zhangsan", COMMISSION));
        assertEquals(before + 1, CommonDao.getInstance().queryInt(count));
        assertFalse(visit("zhangsan", MESSAGE_TYPES));
        assertTrue(visit("admin", MESSAGE_TYPES));
        // A page that matches no module is let through, and so is a REST call that does not end in
        // the page suffix.
        assertTrue(visit("zhangsan", "/framemanager/unknown/page.html"));
        assertTrue(visit("zhangsan", "/rest/metrodataaction/page_Load"));

        // getOpenPages lists path prefixes that skip the right check, so zhangsan can reach the
        // otherwise denied page.
        System.setProperty("getOpenPages", "framemanager/messages/");
        try {
            assertTrue(visit("zhangsan", MESSAGE_TYPES));
        }
        finally {
            System.clearProperty("getOpenPages");
        }
    }

    @Test
    void moduleParamsRefererWhiteListThreeManagersWhiteListModeAndCustomCheck() throws Exception
    {
        CommonDao.getInstance().execute("MERGE INTO frame_module (moduleguid, modulecode, modulename, moduleurl, whitelist)"
                + " KEY (moduleguid) VALUES ('module-f423', 'F423', '审计日志', 'framemanager/log/list?kind=audit',"
                + " '10.0.0.0/8,192.168.1.5')");
        String audit = "/framemanager/log/list.html?kind=audit";
        // A different kind value does not match the module, so the page is not restricted.
        assertTrue(visit("zhangsan", "/framemanager/log/list.html?kind=login"));
        // zhangsan lacks the module right, so a whitelisted referer address does not help, with or
        // without a port.
        assertFalse(visit("zhangsan", audit, "http://10.1.2.3:8080/frame"));
        assertFalse(visit("zhangsan", audit, "http://10.1.2.3/frame"));
        assertTrue(visit("admin", audit, "http://10.1.2.3:8080/frame"));
        assertTrue(visit("admin", audit, "http://192.168.1.5:80/"));
        assertFalse(visit("admin", audit, "http://172.16.0.1:8080/"));

        // With three-manager mode and whitelist mode on, even admin is denied the message types
        // page, and a page with no module is no longer let through.
        config("ThreeManagerStatus", "1");
        config("ui_whitelist_enable", "1");
        try {
            assertFalse(visit("admin", MESSAGE_TYPES));
            assertFalse(visit("zhangsan", "/framemanager/unknown/page.html"));
        }
        finally {
            config("ThreeManagerStatus", "0");
            config("ui_whitelist_enable", "0");
        }

        // With the custom check installed, zhangsan loses the delegation page but keeps pages the
        // check allows.
        System.setProperty("CustomModuleRightInterImpl", NoCommission.class.getName());
        try {
            assertFalse(visit("zhangsan", COMMISSION));
            assertTrue(visit("zhangsan", "/frame/pages/basic/message/personalmessagelist.html"));
        }
        finally {
            System.clearProperty("CustomModuleRightInterImpl");
        }
    }
}
