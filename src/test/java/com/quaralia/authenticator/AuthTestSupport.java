/*
 * Drives the web application through MockMvc the way a servlet container would. mvc chains a
 * request-context filter ahead of the Shiro filter. post, login and page send requests on a given
 * session and json decodes the answers. user and dropUsers create and remove test accounts in
 * frame_user. bridge exposes a MockMvc on a local HTTP port, so code that calls the single sign-on
 * server over real HTTP reaches the same application in-process.
 */
package com.quaralia.authenticator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dto.DtoTestSupport;
import com.quaralia.frame.service.organ.util.UserEncodeUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.servlet.Filter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpMethod;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 测试用：请求经 web.xml 的 RequestContextListener 与Shiro过滤器到达应用；单点服务端替身之间的HTTP调用
 * 由本机端口转给同一个应用
 */
public final class AuthTestSupport
{
    /**
     * No instances are made; all members are static.
     */
    private AuthTestSupport()
    {
    }

    /** 像 RequestContextListener 那样先绑定容器的请求（非 Mock 类），再经 Shiro 过滤器 */
    public static MockMvc mvc(WebApplicationContext wac, Filter shiroFilter)
    {
        // Runs first in the chain so that Shiro and the application find the current request bound
        // in RequestContextHolder.
        Filter requestContext = (req, res, chain) -> {
            // The wrapper makes the bound request a non-mock class, as a container request would
            // be. The same wrapper is passed down the chain, so the holder and later filters share
            // one object.
            HttpServletRequest request = new HttpServletRequestWrapper((HttpServletRequest) req);
            RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request, (HttpServletResponse) res));
            chain.doFilter(request, res);
        };
        // Order matters: requestContext comes before shiroFilter so the binding exists when Shiro
        // runs.
        return MockMvcBuilders.webAppContextSetup(wac).addFilters(requestContext, shiroFilter).build();
    }

    /** POST（ajax），参数成对给出 */
    public static MockHttpServletResponse post(MockMvc mvc, MockHttpSession session, String uri, String... params)
            throws Exception
    {
        // MockMvc needs the servlet path to be a prefix of the URI. Setting /rest for /rest/ URIs
        // makes the application see that prefix as the servlet path, as under a container mapping;
        // other URIs get the empty servlet path.
        MockHttpServletRequestBuilder request = MockMvcRequestBuilders.post(uri).session(session)
                .header("X-Requested-With", "XMLHttpRequest").servletPath(uri.startsWith("/rest/") ? "/rest" : "");
        // Names and values alternate, and an odd trailing name is ignored, so ("a", "1", "b")
        // sends only a=1.
        for (int i = 0; i + 1 < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        return mvc.perform(request).andReturn().getResponse();
    }

    public static JSONObject json(MockHttpServletResponse res) throws Exception
    {
        // Decodes the body as UTF-8 explicitly rather than with the mock response's default
        // encoding, so Chinese messages compare correctly.
        return JSON.parseObject(res.getContentAsString(StandardCharsets.UTF_8));
    }

    /** 测试用户：密码 Right@123，部门 ou-admin */
    public static void user(String userGuid, String loginId, String mobile)
    {
        // merge ... key (userguid) inserts or updates, so calling it again for the same guid
        // rewrites the row instead of failing on a duplicate key. displayname repeats loginId, and
        // loginId is also passed to the password encryption.
        CommonDao.getInstance().execute("merge into frame_user (userguid, loginid, displayname, ouguid, mobile,"
                + " password, isenabled, updatepwd) key (userguid) values (?, ?, ?, 'ou-admin', ?, ?, 1, current_timestamp)",
                userGuid, loginId, loginId, mobile, new UserEncodeUtil().encryption("Right@123", loginId));
    }

    /** 删除测试用户及其兼职，免得留在部门里 */
    public static void dropUsers(String... userGuids)
    {
        for (String userGuid : userGuids) {
            CommonDao.getInstance().execute("delete from frame_user where userguid = ?", userGuid);
            // Also removes the user's secondary-department rows.
            CommonDao.getInstance().execute("delete from frame_user_secondou where userguid = ?", userGuid);
        }
    }

    /** 表单登录，应答JSON */
    public static JSONObject login(MockMvc mvc, MockHttpSession session, String... params) throws Exception
    {
        return json(post(mvc, session, "/login", params));
    }

    /** 以该会话的身份提交页面 cmd */
    public static JSONObject page(MockMvc mvc, MockHttpSession session, String bean, String cmd, String cmdParams,
            JSONObject... components) throws Exception
    {
        // The request comes from DtoTestSupport.request and carries the session, so the command
        // runs as the user logged in on it.
        return json(mvc.perform(DtoTestSupport.request(bean, cmd, cmdParams, components).session(session)).andReturn()
                .getResponse());
    }

    /** 本机随机端口上的HTTP服务，把请求转给 mvc；地址为 http://localhost:端口 */
    public static HttpServer bridge(MockMvc mvc) throws IOException
    {
        // Port 0 lets the operating system pick a free port, which the caller reads from the
        // returned server's address; backlog 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            try {
                forward(mvc, exchange);
            }
            catch (Exception e) {
                // A failure while forwarding becomes a 500 status, where -1 means no body.
                exchange.sendResponseHeaders(500, -1);
            }
            finally {
                // Closing in finally ends the exchange on both success and failure, so the HTTP
                // caller is not left waiting.
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void forward(MockMvc mvc, HttpExchange exchange) throws Exception
    {
        // Method, URI and body are copied and the servlet path is always /rest, so forwarded URIs
        // are expected to start with /rest. Content-Type is the only request header copied.
        MockHttpServletRequestBuilder request = MockMvcRequestBuilders
                .request(HttpMethod.valueOf(exchange.getRequestMethod()), exchange.getRequestURI()).servletPath("/rest")
                .content(exchange.getRequestBody().readAllBytes());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null) {
            request.contentType(type);
        }
        MockHttpServletResponse res = mvc.perform(request).andReturn().getResponse();
        byte[] body = res.getContentAsByteArray();
        if (res.getContentType() != null) {
            // Content-Type must be set before sendResponseHeaders, because headers cannot change
            // after that call.
            exchange.getResponseHeaders().set("Content-Type", res.getContentType());
        }
        // HttpServer treats length 0 as chunked and -1 as no body, so an empty response is sent
        // with -1.
        exchange.sendResponseHeaders(res.getStatus(), body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }
}
