/*
 * Drives the chat feature end to end. An in-process Atmosphere framework, built once and kept in
 * static fields for all tests, hosts the socket handlers, and each Sock stands for one browser
 * connection whose server writes land in a queue. Tests open sockets first, create sessions or
 * groups through exunaction with exun, and send frames over a socket or through sendMessage. They
 * then read the receiver's queue with next, and check stored rows through the exunmessagelist
 * history grid or by counting exun_message rows. Several tests delete their session's messages in
 * cleanup, and system properties set by a test are cleared in a finally block.
 */
package com.quaralia.basic.controller.communication.exun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.controller.communication.exun.socket.EXunWebSocket;
import com.quaralia.basic.controller.orga.OrgaWebTest;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dto.DtoTestSupport;
import com.quaralia.frame.service.im.entity.EXunMessage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;

import org.atmosphere.cpr.Action;
import org.atmosphere.cpr.ApplicationConfig;
import org.atmosphere.cpr.AsynchronousProcessor;
import org.atmosphere.cpr.AtmosphereFramework;
import org.atmosphere.cpr.AtmosphereRequest;
import org.atmosphere.cpr.AtmosphereRequestImpl;
import org.atmosphere.cpr.AtmosphereResponse;
import org.atmosphere.cpr.AtmosphereResponseImpl;
import org.atmosphere.cpr.WebSocketProcessorFactory;
import org.atmosphere.websocket.WebSocket;
import org.atmosphere.websocket.WebSocketProcessor;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/**
 * 企信：两个登录用户经 EXunWebSocket（进程内的 Atmosphere，同 web.xml 的配置）收发消息，
 * 会话、群组与文件经页面 exunaction，历史经 exunmessagelist
 */
class ExunChatTest extends OrgaWebTest
{
    /**
     * Set lazily by framework() and shared by every Sock in every test.
     */
    private static AtmosphereFramework framework;

    /**
     * Assigned inside framework(). Each Sock constructor calls framework() in its super call, so
     * this is ready before open or send uses it.
     */
    private static WebSocketProcessor processor;

    /** 一个浏览器的 socket：收到的每条文本排队 */
    static class Sock extends WebSocket
    {
        /**
         * A blocking, thread-safe queue, because server threads write into it while the test
         * thread polls.
         */
        final BlockingQueue<String> got = new LinkedBlockingQueue<>();

        Sock(String uid) throws Exception
        {
            this(uid, null);
        }

        /** 握手时带着 HTTP 会话 */
        Sock(String uid, HttpSession session) throws Exception
        {
            this(uid, session, Map.of());
        }

        /** 握手地址带着查询参数 */
        Sock(String uid, HttpSession session, Map<String, String[]> query) throws Exception
        {
            // The super call runs framework() first, which guarantees that framework and processor
            // exist before processor.open below.
            super(framework().getAtmosphereConfig());
            // The uid header names the connecting user, and Connection: Upgrade marks a websocket
            // handshake. Headers and query are wrapped in HashMap so the request gets mutable maps
            // rather than the immutable Map.of ones.
            AtmosphereRequest req = new AtmosphereRequestImpl.Builder().servletPath("/websocket").pathInfo("/eXun")
                    .requestURI("/websocket/eXun").headers(new HashMap<>(Map.of("uid", uid, "Connection", "Upgrade")))
                    .queryStrings(new HashMap<>(query)).session(session).build();
            // The response is built around this socket, so everything the server writes reaches
            // write().
            processor.open(this, req, AtmosphereResponseImpl.newInstance(framework.getAtmosphereConfig(), req, this));
        }

        /** 下一条消息（至多等 5 秒） */
        JSONObject next() throws InterruptedException
        {
            // Returns null after five seconds with nothing received, so a missing message fails an
            // assertion instead of blocking the test.
            String s = got.poll(5, TimeUnit.SECONDS);
            return s == null ? null : JSON.parseObject(s);
        }

        void send(JSONObject frame)
        {
            // Feeds the frame's JSON text to the processor as if the browser had sent it over this
            // socket.
            processor.invokeWebSocketProtocol(this, frame.toJSONString());
        }

        @Override
        public boolean isOpen()
        {
            // Always reports open, so the server keeps writing to this socket.
            return true;
        }

        @Override
        public WebSocket write(String s)
        {
            // TrackMessageSizeInterceptor 在消息前加 "长度|"
            got.add(s.substring(s.indexOf('|') + 1));
            // The queue holds only the JSON part, which next() can parse.
            return this;
        }

        @Override
        public WebSocket write(byte[] b, int offset, int length)
        {
            // Byte writes are decoded as UTF-8 and take the same path as text, including the
            // prefix trimming.
            return write(new String(b, offset, length, StandardCharsets.UTF_8));
        }

        @Override
        public void close()
        {
        }
    }

    /** 进程内的 Atmosphere，配置同 web.xml 中的 servlet（扫描 socket 包） */
    private static synchronized AtmosphereFramework framework() throws Exception
    {
        // Synchronized with a null check, so the framework is built at most once even when called
        // from several threads.
        if (framework == null) {
            AtmosphereFramework f = new AtmosphereFramework();
            // There is no servlet container, so async support is replaced by one that suspends
            // every request and claims websocket support.
            f.setAsyncSupport(new AsynchronousProcessor(f.getAtmosphereConfig())
            {
                @Override
                public Action service(AtmosphereRequest req, AtmosphereResponse res) throws IOException, ServletException
                {
                    return suspended(req, res);
                }

                @Override
                public boolean supportWebSocket()
                {
                    return true;
                }
            });
            // Handlers are found by scanning the package of EXunWebSocket for annotations.
            f.addInitParameter(ApplicationConfig.ANNOTATION_PACKAGE, EXunWebSocket.class.getPackage().getName());
            f.addInitParameter(ApplicationConfig.WEBSOCKET_SUPPORT, "true");
            // JSR 356 is suppressed so the framework does not look for a container websocket
            // implementation.
            f.addInitParameter(ApplicationConfig.WEBSOCKET_SUPPRESS_JSR356, "true");
            f.addInitParameter(ApplicationConfig.ANALYTICS, "false");
            f.addInitParameter(ApplicationConfig.CLIENT_HEARTBEAT_INTERVAL_IN_SECONDS, "60");
            f.init(new MockServletConfig(new MockServletContext()));
            // Both fields are set only after init returns, so a failed init leaves framework null
            // and the next call tries again.
            processor = WebSocketProcessorFactory.getDefault().getWebSocketProcessor(f);
            framework = f;
        }
        return framework;
    }

    private JSONObject exun(String loginId, String cmd, Object... params) throws Exception
    {
        // The command's arguments are sent as a JSON array, and only the "result" object of the
        // answer is returned.
        return postAs(loginId, "exunaction", cmd, JSON.toJSONString(params)).getJSONObject("result");
    }

    private JSONArray history(String loginId, String sessionid, JSONObject... filters) throws Exception
    {
        // The filter components go first and the grid component last; for example, one filter
        // gives a two-element array.
        JSONObject[] comps = new JSONObject[filters.length + 1];
        System.arraycopy(filters, 0, comps, 0, filters.length);
        comps[filters.length] = grid("getDataGridData");
        // The session whose history is listed is chosen by the exunsessionid query parameter.
        return data(postAs(loginId, "exunmessagelist", "getDataGridData?exunsessionid=" + sessionid, null, comps),
                "grid");
    }

    private static JSONObject frame(String sessionid, String content)
    {
        // Every frame claims user-admin as sender, whichever socket sends it.
        return new JSONObject().fluentPut("type", "message").fluentPut("sessionid", sessionid)
                .fluentPut("content", content).fluentPut("from_uid", "user-admin").fluentPut("from_name", "管理员");
    }

    @Test
    void messageSentOverTheSocketReachesTheOtherUserAndItsHistory() throws Exception
    {
        Sock admin = new Sock("user-admin");
        Sock zhangsan = new Sock("user-zhangsan");
        String sid = exun("admin", "createSession", "user-zhangsan").getString("sessionid");
        // createSession from either side yields the same session id. Old messages of that session
        // are then deleted so the count below starts from zero.
        assertEquals(sid, exun("zhangsan", "createSession", "user-admin").getString("sessionid"));
        CommonDao.getInstance().execute("delete from exun_message where sessionid = ?", sid);

        admin.send(frame(sid, "J424你好"));
        JSONObject got = zhangsan.next();
        assertEquals("J424你好", got.getString("content"));
        assertEquals("user-admin", got.getString("from_uid"));
        assertEquals(sid, got.getString("sessionid"));
        // The pushed message names its receiver in toUserGuid.
        assertEquals("user-zhangsan", got.getString("toUserGuid"));

        // A message sent through the page reaches zhangsan's socket. The 300 ms poll that follows
        // shows it is not echoed back to the sender's socket.
        exun("admin", "sendMessage", sid, "user-admin", "管理员", "J51第二条");
        assertEquals("J51第二条", zhangsan.next().getString("content"));
        assertNull(admin.got.poll(300, TimeUnit.MILLISECONDS));
        assertEquals(2, CommonDao.getInstance().queryInt("select count(*) from exun_message where sessionid = ?", sid));

        JSONArray rows = history("zhangsan", sid);
        assertEquals(2, rows.size());
        // The history grid lists the newest message first, and the content and dateTo filters
        // narrow it; a dateTo long past leaves nothing.
        assertEquals("J51第二条", rows.getJSONObject(0).getString("content"));
        assertEquals("J424你好", history("zhangsan", sid, DtoTestSupport.comp("c", "textbox", "content", "J424"))
                .getJSONObject(0).getString("content"));
        assertEquals(0, history("zhangsan", sid, DtoTestSupport.comp("d", "textbox", "dateTo", "2001-01-01"))
                .size());
        // getHistoryMessage page 1 lists oldest first: the socket message comes first, and the
        // second entry names user-admin as uid.
        JSONArray page = exun("zhangsan", "getHistoryMessage", sid, 1).getJSONArray("messagelist");
        assertEquals("J424你好", page.getJSONObject(0).getString("content"));
        assertEquals("user-admin", page.getJSONObject(1).getString("uid"));

        // Deleting the newest message through the history page leaves one row.
        postAs("zhangsan", "exunmessagelist", "delete?exunsessionid=" + sid, JSON.toJSONString(
                new Object[] {rows.getJSONObject(0).getString("messageguid")}));
        assertEquals(1, history("zhangsan", sid).size());
    }

    @Test
    void twoSocketsSendingAtOnceAreEachCheckedByTheirOwnParameters() throws Exception
    {
        Sock clean = new Sock("user-admin");
        // Same user, but this socket's handshake query carries a markup-bearing parameter. The
        // test expects the server to store none of this socket's frames while storing all of the
        // clean socket's frames, even when both send at the same time.
        Sock refused = new Sock("user-admin", null, Map.of("x", new String[] {"<script>alert(1)</script>" }));
        String sid = exun("admin", "createSession", "user-zhangsan").getString("sessionid");
        String count = "select count(*) from exun_message where sessionid = ? and content like ?";
        Thread other = new Thread(() -> {
            for (int i = 0; i < 100; i++) {
                refused.send(frame(sid, "J424拒" + i));
            }
        });
        other.start();
        for (int i = 0; i < 100; i++) {
            clean.send(frame(sid, "J424收" + i));
        }
        other.join();
        // Polls the stored count of clean messages up to 100 times at 100 ms each, about ten
        // seconds, until all 100 are present. The extra 300 ms then gives any wrongly accepted
        // frame time to show up.
        for (int i = 0; i < 100 && CommonDao.getInstance().queryInt(count, sid, "J424收%") < 100; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(300);
        try {
            assertEquals(100, CommonDao.getInstance().queryInt(count, sid, "J424收%"));
            assertEquals(0, CommonDao.getInstance().queryInt(count, sid, "J424拒%"));
        }
        finally {
            CommonDao.getInstance().execute("delete from exun_message where sessionid = ?", sid);
        }
    }

    @Test
    void recentSessionsReadStateUserInfoAndDeletion() throws Exception
    {
        String sid = exun("admin", "createSession", "user-zhangsan").getString("sessionid");
        exun("admin", "sendMessage", sid, "user-admin", "管理员", "J43未读");
        // zhangsan's most recent session shows the sender's name and last message, unread until
        // ignoreMessage marks it read.
        JSONObject recent = exun("zhangsan", "getHistorySession").getJSONArray("sessionlist").getJSONObject(0);
        assertEquals("管理员", recent.getString("name"));
        assertEquals("J43未读", recent.getString("message"));
        assertEquals(false, recent.getBoolean("hasRead"));
        exun("zhangsan", "ignoreMessage", sid);
        assertEquals(true, exun("zhangsan", "getHistorySession").getJSONArray("sessionlist").getJSONObject(0)
                .getBoolean("hasRead"));
        JSONObject info = exun("admin", "getUserInfo", "user-zhangsan");
        assertEquals("张三", info.getString("name"));
        // The user's image is returned inline as a base64 JPEG data URL.
        assertTrue(info.getString("imgUrl").startsWith("data:image/jpeg;base64,"));

        // deleteMessage removes the session from zhangsan's recent list.
        assertEquals(true, exun("zhangsan", "deleteMessage", sid).getBoolean("success"));
        assertEquals(0, exun("zhangsan", "getHistorySession").getJSONArray("sessionlist").size());
        assertTrue(data(postAs("admin", "exunmessagelist", "getTreeData", null, tree("getTreeData", "ou-admin")),
                "tree").toJSONString().contains("user-admin"));
    }

    @Test
    void groupsNotifyTheirMembersAndFilesAreSent() throws Exception
    {
        // The extra user is inserted straight into frame_user so it can be added to a group as a
        // third member.
        CommonDao.getInstance().execute("insert into frame_user (userguid, loginid, displayname, ouguid)"
                + " values ('user-j47', 'j47', '李四', 'ou-admin')");
        Sock zhangsan = new Sock("user-zhangsan");
        Sock lisi = new Sock("user-j47");
        // Members are given as a semicolon-terminated guid list. zhangsan is told of the new group
        // by a creategroup push.
        String gid = exun("admin", "createGroup", "user-zhangsan;", "J46群").getString("groupid");
        assertEquals("creategroup", zhangsan.next().getString("type"));
        // Adding user-j47 pushes the member list to that user's socket.
        exun("admin", "editGroup", gid, "user-j47");
        assertEquals("李四", lisi.next().getJSONArray("members").getJSONObject(0).getString("name"));
        // The group then has three members: admin, zhangsan and user-j47.
        assertEquals(3, exun("zhangsan", "getGroupInfo", gid).getJSONArray("members").size());
        // The new name contains double quotes, and both members must receive it unchanged.
        exun("admin", "renameGroup", gid, "J48\"群\"");
        assertEquals("J48\"群\"", zhangsan.next().getString("name"));
        assertEquals("J48\"群\"", lisi.next().getString("name"));
        // When zhangsan quits, the remaining member gets a quitgroup push naming him.
        exun("zhangsan", "quitGroup", gid);
        JSONObject quit = lisi.next();
        assertEquals("quitgroup", quit.getString("type"));
        assertEquals("张三", quit.getString("member"));

        // A hand-built multipart body with boundary b0: CRLF line ends, a blank line before the
        // content, and a closing --b0--.
        String body = "--b0\r\nContent-Disposition: form-data; name=\"file\"; filename=\"j50.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nJ50内容\r\n--b0--\r\n";
        // The group id is the upload's parameter, and the request goes in admin's session as
        // multipart content.
        String answer = mvc().perform(DtoTestSupport.request("exunaction", "uploadFile", JSON.toJSONString(
                new Object[] {gid})).session(session("admin")).contentType("multipart/form-data; boundary=b0")
                .content(body.getBytes(StandardCharsets.UTF_8))).andReturn().getResponse()
                .getContentAsString(StandardCharsets.UTF_8);
        assertEquals(true, JSON.parseObject(answer).getJSONObject("result").getBoolean("success"), answer);
        // The group member receives a file message whose content is the file name and whose href
        // points at exunattachdown. The file name also appears in the group's history.
        JSONObject file = lisi.next();
        assertEquals("file", file.getString("type"));
        assertEquals("j50.txt", file.getString("content"));
        assertTrue(file.getString("href").contains("exunattachdown?attachGuid="));
        assertTrue(history("admin", gid).toJSONString().contains("j50.txt"));
    }

    /** 自定义发送类（exun.sendmessage.custom）收到的消息 */
    public static class CustomSender
    {
        /**
         * Static, so the test can read what any instance received, whichever instance the server
         * makes.
         */
        static final BlockingQueue<EXunMessage> SENT = new LinkedBlockingQueue<>();

        public void sendMessage(EXunMessage message, String type)
        {
            // Only the message is queued; the type argument is not kept.
            SENT.add(message);
        }
    }

    @Test
    void heartbeatCustomSenderAndCopyProtectedLinks() throws Exception
    {
        String sid = exun("admin", "createSession", "user-zhangsan").getString("sessionid");
        MockHttpSession http = new MockHttpSession();
        // Starting at 60 seconds, one heartbeat "X" raises the session's timeout to 360, which is
        // 60 plus five minutes.
        http.setMaxInactiveInterval(60);
        Sock admin = new Sock("user-admin", http);
        Sock zhangsan = new Sock("user-zhangsan");
        System.setProperty("isEnableAutoDelay", "true");
        System.setProperty("exun.sendmessage.custom", CustomSender.class.getName());
        System.setProperty("security_urlcopy_defense_urls", "frame/pages/j427");
        try {
            // 心跳：会话将到期时延长 5 分钟
            processor.invokeWebSocketProtocol(admin, "X");
            assertEquals(360, http.getMaxInactiveInterval());

            // 配置的发送类代替默认的 socket 推送
            admin.send(frame(sid, "J426自定义"));
            // With the custom sender set, the message arrives in SENT addressed to user-zhangsan,
            // and nothing reaches zhangsan's socket within 300 ms.
            EXunMessage sent = CustomSender.SENT.poll(5, TimeUnit.SECONDS);
            assertEquals("J426自定义", sent.getContent());
            assertEquals("user-zhangsan", sent.getToUserGuid());
            assertNull(zhangsan.got.poll(300, TimeUnit.MILLISECONDS));

            // 防拷贝地址带上接收人的登录名
            System.clearProperty("exun.sendmessage.custom");
            admin.send(frame(sid, "http://h/frame/pages/j427/doc.html"));
            String link = zhangsan.next().getString("content");
            // A link under the protected path reaches the receiver with a complexUrlSecretParam
            // appended and his login name as the final frameLoginID parameter.
            assertTrue(link.startsWith("http://h/frame/pages/j427/doc.html?complexUrlSecretParam="), link);
            assertTrue(link.endsWith("&frameLoginID=zhangsan"), link);
        }
        finally {
            // All three properties are cleared here so later tests see default behaviour even if
            // an assertion failed.
            System.clearProperty("isEnableAutoDelay");
            System.clearProperty("exun.sendmessage.custom");
            System.clearProperty("security_urlcopy_defense_urls");
            CommonDao.getInstance().execute("delete from exun_message where sessionid = ?", sid);
        }
    }
}
