/*
 * Drives the message services in the MessageUiServicesConfig context and checks what they do
 * straight in the tables through CommonDao. One test sends a reminder to two users over the
 * internal channel, checks the message, log and online-message rows, then marks the messages read
 * and moves them to history. Another inserts an API channel that points at a local HTTP stub,
 * which first answers 500 so that the send is queued in messages_waitsend, then answers 200 for
 * the resend. The last moves to-do items into handled history and the recycle bin, then restores
 * one. Random identifiers keep each run's counts to its own rows.
 */
package com.quaralia.frame.service.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.frame.service.MessageUiServicesConfig;
import com.quaralia.frame.service.message.api.IMessagesCenterService;
import com.quaralia.frame.service.message.entity.MessagesCenter;
import com.quaralia.frame.service.message.entity.MessagesCenterHistroy;
import com.quaralia.frame.service.message.remind.api.IMessagesMessageService;
import com.quaralia.frame.service.message.remind.api.IMessagesRemindService;
import com.quaralia.frame.service.message.remind.api.IMessagesWaitSendService;
import com.quaralia.frame.service.message.remind.entity.MessagesLog;
import com.quaralia.frame.service.message.remind.entity.MessagesMessage;
import com.quaralia.frame.service.message.remind.entity.MessagesWaitSend;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

@SpringJUnitConfig(MessageUiServicesConfig.class)
class MessageServicesTest
{
    @Autowired
    private IMessagesRemindService remindService;

    @Autowired
    private IMessagesWaitSendService waitSendService;

    @Autowired
    private IMessagesMessageService messageService;

    @Autowired
    private IMessagesCenterService centerService;

    /**
     * DAO singleton used to seed and read tables directly, alongside the services under test.
     */
    private final CommonDao dao = CommonDao.getInstance();

    @Test
    void sendMessageWritesOneMessageAndOneLogPerReceiverThroughTheInternalChannel()
    {
        // A random client identifier marks this run's messages, so the queries below skip rows
        // from earlier runs.
        String client = UUID.randomUUID().toString();
        // Two receivers joined by a semicolon give two message rows; the client identifier is what
        // the queries below filter on.
        remindService.sendMessage("请审批报销单", "user-admin;user-zhangsan", "user-admin", "管理员", "waithandle",
                "frame/pages/x", "1", "正文", "", null, client, null, null, null, null, null, "appkey", null);

        List<MessagesMessage> messages = dao.findList("select * from messages_message where clientidentifier = ?"
                + " order by targetuserid", MessagesMessage.class, client);
        // One message row per receiver; sorting by target user id puts user-admin first.
        assertEquals(2, messages.size());
        assertEquals("user-admin", messages.get(0).getTargetUserID());
        // A new message starts at status 0 and keeps urgency level 1, and the type id waithandle
        // resolves to the type GUID type-waithandle.
        assertEquals(0, messages.get(1).getStatus());
        assertEquals(1, messages.get(1).getUrgencyLevel());
        assertEquals("type-waithandle", messages.get(1).getTypeGuid());
        // Each message gets exactly one log row on the inner channel, with status 1 and a reminder
        // text that holds the new to-do phrase followed by the title.
        for (MessagesMessage m : messages) {
            List<MessagesLog> logs = dao.findList("select * from messages_log where messagesmessageguid = ?",
                    MessagesLog.class, m.getMessageGuid());
            assertEquals(1, logs.size());
            assertEquals(1, logs.get(0).getStatus());
            assertEquals("channel-inner", logs.get(0).getChannelGuid());
            assertTrue(logs.get(0).getRemindContent().contains("您有新的待办：请审批报销单"));
        }
        // The pattern has no wildcard, so like acts as an exact match on content that starts with
        // the receiver's name; >= 1 allows rows left for this user by earlier runs.
        assertTrue(dao.queryInt("select count(*) from messages_onlinemessageinfo where userguid = 'user-zhangsan'"
                + " and content like ?", "张三，您有新的待办：请审批报销单") >= 1);

        // 标记已读后可移到历史表
        messageService.updateMessage(null, null, null, null, null, client, "", "", "", null, null, 1);
        // This call takes no filter, so the counts that follow are narrowed to this run by client
        // identifier.
        messageService.moveAllReadedToHistory();
        assertEquals(0, dao.queryInt("select count(*) from messages_message where clientidentifier = ?", client));
        // Both read rows have left messages_message and now sit in messages_message_history.
        assertEquals(2, dao.queryInt("select count(*) from messages_message_history where clientidentifier = ?", client));
    }

    @Test
    void failedApiChannelQueuesTheSendAndResendClearsIt() throws Exception
    {
        // The status code the stub answers with: 500 makes the first push fail, and it is set to
        // 200 before the resend.
        AtomicInteger answer = new AtomicInteger(500);
        // Request bodies in arrival order: index 0 is the first push, and the size counts the
        // attempts.
        List<String> bodies = new ArrayList<>();
        // Port 0 lets the system pick a free port, which is read back below to build the channel
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/push", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                bodies.add(out.toString(StandardCharsets.UTF_8));
            }
            // Length -1 sends no response body; the request body is read in full before the answer
            // goes out.
            exchange.sendResponseHeaders(answer.get(), -1);
            exchange.close();
        });
        server.start();
        try {
            // An eight-character random suffix keeps the channel, type, rule and user rows unique
            // and also serves as the client identifier.
            String suffix = UUID.randomUUID().toString().substring(0, 8);
            dao.execute("insert into messages_channel (rowguid, channelid, channelname, channelapiurl, ordernumber,"
                    + " concurrency) values (?, ?, ?, ?, 9, 2)", "ch-" + suffix, "api" + suffix, "接口" + suffix,
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/push");
            dao.execute("insert into messages_type (rowguid, typeid, typename, ordernumber) values (?, ?, ?, 9)",
                    "ty-" + suffix, "t" + suffix, "类型" + suffix);
            // An enabled rule links the new type to the new channel, with a template made only of
            // the title.
            dao.execute("insert into messages_rule (rowguid, typeguid, channelguid, isenable, messagetemplate)"
                    + " values (?, ?, ?, 1, '{@title}')", "ru-" + suffix, "ty-" + suffix, "ch-" + suffix);
            // Binds the second user to the new channel, with channel data that must turn up in the
            // pushed body.
            dao.execute("insert into messages_user (rowguid, userid, username, channelid, userchanneldata)"
                    + " values (?, 'user-zhangsan', '张三', ?, '13800000009')", "mu-" + suffix, "api" + suffix);

            // Sending with the new type id routes the message through the rule to the stub.
            remindService.sendMessage("接口提醒", "user-zhangsan", "user-admin", "管理员", "t" + suffix, null, "0",
                    null, "", null, suffix, null, null, null, null, null, null, null);

            String messageGuid = dao.queryString("select messageguid from messages_message where clientidentifier = ?",
                    suffix);
            assertNotNull(messageGuid);
            // The first push carried the user's channel data and the title filled in by the
            // template.
            assertTrue(bodies.get(0).contains("13800000009") && bodies.get(0).contains("接口提醒"));
            // After the 500 answer the log stays at status 0, and a wait-send row is queued for
            // the channel with zero retries and the message as JSON.
            assertEquals(0, dao.find("select * from messages_log where messagesmessageguid = ?", MessagesLog.class,
                    messageGuid).getStatus());
            MessagesWaitSend row = dao.find("select * from messages_waitsend where messagesmessageguid = ?",
                    MessagesWaitSend.class, messageGuid);
            assertEquals("ch-" + suffix, row.getChannelGuid());
            assertEquals(0, row.getRetryCount());
            assertTrue(row.getJsonData().contains("接口提醒"));

            answer.set(200);
            // resend takes the wait-send row GUID and pushes again, and the stub now answers 200.
            waitSendService.resend(row.getStr("rowguid"));

            // A successful resend removes the wait-send row, writes a status 1 log with
            // retriedcount 1, and makes a second request, so there are two bodies in all.
            assertNull(waitSendService.getMessagesWaitSendByGuid(row.getStr("rowguid")));
            MessagesLog retried = dao.find("select * from messages_log where messagesmessageguid = ? and status = 1",
                    MessagesLog.class, messageGuid);
            assertEquals(1, retried.getInt("retriedcount"));
            assertEquals(2, bodies.size());
        }
        finally {
            // Stops the stub at once in finally, even when an assertion has failed.
            server.stop(0);
        }
    }

    @Test
    void handledAndDeletedToDosMoveToHistoryAndBack()
    {
        // A random user GUID keeps the counts to this test's items.
        String user = "u-" + UUID.randomUUID();
        for (String guid : new String[] {user + "-1", user + "-2"}) {
            MessagesCenter item = new MessagesCenter();
            item.setMessageItemGuid(guid);
            item.setUserGuid(user);
            item.setMessageType("办理");
            item.setTitle("公文 " + guid);
            item.setGenerateDate(new Date());
            dao.insert(item);
        }
        // Both inserted items count as open for this user and message type.
        assertEquals(2, centerService.getTotalCount(user, null, null, null, "办理", null, -1, null, null, null));

        // Marking one item handled and deleting the other both take them out of the open count.
        centerService.updateMessageHandled(user + "-1", new Date(), user, user, user);
        centerService.deleteMessage(user + "-2", user);

        assertEquals(0, centerService.getTotalCount(user, null, null, null, "办理", null, -1, null, null, null));
        // Handled items come back from the history query as MessagesCenterHistroy, with the
        // operator given to updateMessageHandled as the operator for display.
        List<MessagesCenterHistroy> done = centerService.queryForList(user, null, null, null, "已办", null,
                " order by DoneDate desc", -1, null, null, null, 0, 10);
        assertEquals(1, done.size());
        assertEquals(MessagesCenterHistroy.class, done.get(0).getClass());
        assertEquals(user, done.get(0).getOperatorForDisplayGuid());
        // The deleted item is counted under the recycle-bin category and matches the title search
        // text.
        assertEquals(1, centerService.getTotalCount(user, null, null, "公文", "回收站", null, -1, null, null, null));

        // Restoring brings the deleted item back; getDetail returns it for its owner and null for
        // any other user.
        centerService.restoreHandledMessage(user + "-2", user);
        assertNotNull(centerService.getDetail(user + "-2", user));
        assertNull(centerService.getDetail(user + "-2", "someone-else"));
    }
}
