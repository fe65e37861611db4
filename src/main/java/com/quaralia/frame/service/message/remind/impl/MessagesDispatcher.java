/*
 * Delivers a stored message to its target user. choose keeps the type's enabled rules whose
 * channels the user has not switched off and can be reached on. dispatch fills each rule's
 * template, sends through send, writes one messages_log row per attempt and queues each failure in
 * messages_waitsend. resend later takes a queue row and either repeats one channel send or runs a
 * full dispatch. send caps concurrent sends per channel with semaphores held in the static LIMITS
 * map, and posts to a channel's API URL through one shared HttpClient when a URL is set.
 */
package com.quaralia.frame.service.message.remind.impl;

import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.frame.service.message.remind.channel.IRemindChannel;
import com.quaralia.frame.service.message.remind.entity.MessagesChannel;
import com.quaralia.frame.service.message.remind.entity.MessagesLog;
import com.quaralia.frame.service.message.remind.entity.MessagesMessage;
import com.quaralia.frame.service.message.remind.entity.MessagesRule;
import com.quaralia.frame.service.message.remind.entity.MessagesType;
import com.quaralia.frame.service.message.remind.entity.MessagesUser;
import com.quaralia.frame.service.message.remind.entity.MessagesWaitSend;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 消息分发：选渠道、按模板生成文字、交给渠道发送、记日志、失败入待重发队列
 */
final class MessagesDispatcher
{
    /**
     * This separator joins the trace, the text and a timestamp into one remindcontent value in
     * log.
     */
    static final String SEP = "_gtig_epoint_";

    /** 失败后下次重发的间隔 */
    static final long RETRY_DELAY_MILLIS = 5 * 60 * 1000L;

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{@(\\w+)\\}");

    /**
     * This holds one semaphore per channel rowguid, created on the first send through that channel
     * with that channel's concurrency at that moment. A later change to the channel's concurrency
     * does not resize an existing semaphore.
     */
    private static final Map<String, Semaphore> LIMITS = new ConcurrentHashMap<>();

    /**
     * The client is shared and has a 10-second connect timeout. Each request in post adds its own
     * 30-second overall timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private MessagesDispatcher()
    {
    }

    private static CommonDao dao()
    {
        return CommonDao.getInstance();
    }

    /** 选出的渠道（rowguid -> 地址，及其渠道与规则）及用户关闭的渠道 */
    static final class Choice
    {
        /**
         * This is insertion-ordered, so dispatch sends in the order of the rule query, which is
         * channel ordernumber.
         */
        final Map<String, String> channels = new LinkedHashMap<>();

        /**
         * channels, found and rules are all keyed by channel rowguid, and choose fills all three
         * together.
         */
        final Map<String, MessagesChannel> found = new HashMap<>();

        final Map<String, MessagesRule> rules = new HashMap<>();

        /**
         * This holds the channel guids that the user's personal rules switch off for this type.
         */
        final List<String> forbidden = new ArrayList<>();
    }

    /**
     * 类型已启用的规则，去掉用户关闭的渠道，只留用户在其上有地址的渠道（InitUserField 为 EMPTY 的渠道不需要地址）
     */
    static Choice choose(String user, MessagesType type)
    {
        Choice choice = new Choice();
        // The user string is matched as a user id directly, or through frame_user as a
        // displayname, so personal rules saved under either form apply.
        choice.forbidden.addAll(dao().findList(
                "select channelguid from messages_personalrule where typeguid = ? and (userid = ? or userid in"
                        + " (select userguid from frame_user where displayname = ?))", String.class,
                type.getRowGuid(), user, user));
        // An isenable of 1 or of 2 counts as enabled. Joining to messages_channel orders the rules
        // by channel ordernumber.
        List<MessagesRule> rules = dao().findList("select r.* from messages_rule r join messages_channel c"
                + " on c.rowguid = r.channelguid where r.typeguid = ? and r.isenable in (1, 2) order by c.ordernumber",
                MessagesRule.class, type.getRowGuid());
        for (MessagesRule rule : rules) {
            // A switched-off channel is skipped before any address lookup.
            if (choice.forbidden.contains(rule.getChannelGuid())) {
                continue;
            }
            MessagesChannel channel = dao().find(MessagesChannel.class, rule.getChannelGuid());
            // This looks up the address by the channel's channelid, with the user given as either
            // userid or username.
            MessagesUser address = dao().find(
                    "select * from messages_user where channelid = ? and (userid = ? or username = ?)", MessagesUser.class,
                    channel.getChannelID(), user, user);
            // A stored address wins, and a null address value is sent as an empty receiver.
            if (address != null) {
                choice.channels.put(channel.getRowGuid(),
                        address.getUserChannelData() == null ? "" : address.getUserChannelData());
            }
            else if ("EMPTY".equalsIgnoreCase(channel.getInitUserField())) {
                choice.channels.put(channel.getRowGuid(), "");
            }
            else {
                continue;
            }
            // This is reached only for kept channels, so every key in channels also has an entry
            // in found and rules.
            choice.found.put(channel.getRowGuid(), channel);
            choice.rules.put(channel.getRowGuid(), rule);
        }
        return choice;
    }

    /** 把一条已入库的消息分发到各渠道 */
    static void dispatch(MessagesMessage message, MessagesType type)
    {
        // All logs from one dispatch share this sendTime, which lets listLogByMessagesMessageGuid
        // find them together within one second.
        Date sendTime = new Date();
        Choice choice = choose(message.getTargetUserID(), type);
        String head = "start===>forbiddenchannels:[" + String.join(",", choice.forbidden) + "]===>channels";
        if (choice.channels.isEmpty()) {
            // With no usable channel, one log row is written with a null channel and a null
            // status, and nothing is queued.
            log(message, null, sendTime, head + "===>end:无可用渠道", "", null, 0, null, "无可用渠道");
            return;
        }
        for (Map.Entry<String, String> e : choice.channels.entrySet()) {
            // The get cannot miss, because choose puts each rule under the same key as its
            // channel.
            String text = fill(choice.rules.get(e.getKey()).getMessageTemplate(), message);
            Result result = send(choice.found.get(e.getKey()), message, e.getValue(), text);
            // Only a failed send gets a retry time. STATUS_OK and STATUS_NOT_SUPPORTED leave
            // waitTime null and are not queued.
            Date waitTime = result.status == IRemindChannel.STATUS_FAILED
                    ? new Date(System.currentTimeMillis() + RETRY_DELAY_MILLIS) : null;
            // A first attempt is logged with a retry count of 0.
            log(message, e.getKey(), sendTime, head + "===>channel:" + e.getKey() + "===>end:" + result.end(), text,
                    result.status, 0, waitTime, result.remark);
            if (result.status == IRemindChannel.STATUS_FAILED) {
                // The queue row gets the same waitTime that was logged, so the log and the queue
                // agree on when the retry is due.
                queue(message, e.getKey(), e.getValue(), text, waitTime);
            }
        }
    }

    /** 重发队列中的一行；成功即移出队列 */
    static void resend(MessagesWaitSend row)
    {
        // A missing payload becomes an empty object, so later getString calls return null instead
        // of failing.
        JSONObject json = row.getJsonData() == null ? new JSONObject() : JSONObject.parseObject(row.getJsonData());
        MessagesMessage message = dao().find(MessagesMessage.class, row.getMessagesMessageGuid());
        // A row whose message no longer exists is dropped with no send or log.
        if (message == null) {
            dao().delete(row);
            return;
        }
        // The channelguid column takes priority, and the JSON copy is used only when the column is
        // blank.
        String channelGuid = isBlank(row.getChannelGuid()) ? json.getString("channelguid") : row.getChannelGuid();
        MessagesType type = dao().find(MessagesType.class, message.getTypeGuid());
        MessagesChannel channel = isBlank(channelGuid) ? null : dao().find(MessagesChannel.class, channelGuid);
        // No resolvable channel means a whole-message row. Deleting it before dispatch matters
        // because dispatch queues its own per-channel rows for any failures, so this row would
        // otherwise be processed again.
        if (channel == null) {
            // 尚未分发的消息：整体分发一次
            dao().delete(row);
            if (type != null) {
                dispatch(message, type);
            }
            return;
        }
        // The stored rendered text is preferred, and the message title is the fallback.
        String text = json.getString("content");
        if (text == null) {
            text = message.getTitle();
        }
        String receiver = json.getString("receiver");
        if (receiver == null && type != null) {
            // Without a stored receiver, the address is worked out again through choose. This
            // yields null if the channel is no longer chosen for the user.
            receiver = choose(message.getTargetUserID(), type).channels.get(channelGuid);
        }
        Result result = send(channel, message, receiver, text);
        // The count starts from the row's value. For example, a row with retrycount 2 is logged as
        // retry 3 and, if it fails again, stored as 3.
        int retried = (row.getRetryCount() == null ? 0 : row.getRetryCount()) + 1;
        Date waitTime = result.status == IRemindChannel.STATUS_FAILED
                ? new Date(System.currentTimeMillis() + RETRY_DELAY_MILLIS) : null;
        log(message, channelGuid, new Date(), "start===>step:重发===>channel:" + channelGuid + "===>end:" + result.end(),
                text, result.status, retried, waitTime, result.remark);
        // Only STATUS_FAILED keeps the row with a new due time. Success and STATUS_NOT_SUPPORTED
        // both remove it.
        if (result.status == IRemindChannel.STATUS_FAILED) {
            row.setRetryCount(retried);
            row.setWaitSendTime(waitTime);
            dao().update(row);
        }
        else {
            dao().delete(row);
        }
    }

    static void queue(MessagesMessage message, String channelGuid, String receiver, String text, Date waitTime)
    {
        // The backing LinkedHashMap keeps the JSON keys in insertion order.
        JSONObject json = new JSONObject(new LinkedHashMap<>());
        json.put("title", message.getTitle());
        // A null channel is stored as an empty string and marks a whole-message row, and receiver
        // and content are then left out.
        json.put("channelguid", channelGuid == null ? "" : channelGuid);
        if (channelGuid != null) {
            json.put("receiver", receiver);
            json.put("content", text);
        }
        MessagesWaitSend row = new MessagesWaitSend();
        row.setRowGuid(UUID.randomUUID().toString());
        row.setMessagesMessageGuid(message.getMessageGuid());
        row.setChannelGuid(channelGuid);
        row.setJsonData(json.toJSONString());
        row.setRetryCount(0);
        // A null waitTime makes the row due at once.
        row.setWaitSendTime(waitTime == null ? new Date() : waitTime);
        dao().insert(row);
    }

    private static void log(MessagesMessage message, String channelGuid, Date sendTime, String trace, String text,
            Integer status, int retried, Date waitTime, String remark)
    {
        MessagesLog log = new MessagesLog();
        log.setRowGuid(UUID.randomUUID().toString());
        log.setMessagesMessageGuid(message.getMessageGuid());
        log.setTypeGuid(message.getTypeGuid());
        log.setChannelGuid(channelGuid);
        log.setSendTime(sendTime);
        log.setFromUserName(message.getFromUserName());
        // The target's display name is logged, or the target's id when the name is blank.
        log.setTargetUserName(isBlank(message.getTargetUserName()) ? message.getTargetUserID() : message.getTargetUserName());
        // For example, this yields the trace, then SEP, then the sent text, then SEP, then the
        // current epoch milliseconds.
        log.setRemindContent(trace + SEP + text + SEP + System.currentTimeMillis());
        log.setStatus(status);
        log.setRetriedCount(retried);
        log.setWaitSendTime(waitTime);
        log.setRemark(remark);
        dao().insert(log);
    }

    /** 模板中的 {@列名} 换成消息的值，如 {@title}、{@targetusername}；无模板时用标题 */
    static String fill(String template, MessagesMessage message)
    {
        // A blank template means the plain title is sent.
        if (isBlank(template)) {
            return message.getTitle();
        }
        Matcher m = PLACEHOLDER.matcher(template);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            // The placeholder name is lowercased to a column name, so "{@TargetUserName}" reads
            // targetusername. A column with no value becomes an empty string.
            String value = message.getStr(m.group(1).toLowerCase());
            // quoteReplacement keeps "$" and "\" in message values literal. For example, a title
            // "A$1" stays "A$1" instead of being read as a group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    static final class Result
    {
        int status;

        String remark;

        Result(int status, String remark)
        {
            this.status = status;
            this.remark = remark;
        }

        /**
         * This gives the label used in the log trace. Any status other than STATUS_OK and
         * STATUS_NOT_SUPPORTED is labelled as a failure.
         */
        String end()
        {
            return status == IRemindChannel.STATUS_OK ? "发送成功"
                    : status == IRemindChannel.STATUS_NOT_SUPPORTED ? "不支持发送" : "发送失败";
        }
    }

    /** 交给渠道发送：有 API 地址时 POST 到该地址，否则调用渠道实现类；按渠道的并发数限流 */
    static Result send(MessagesChannel channel, MessagesMessage message, String receiver, String text)
    {
        // A null, zero or negative concurrency falls back to 8 permits. It only takes effect when
        // the channel's semaphore is first created.
        int concurrency = channel.getConcurrency() == null || channel.getConcurrency() <= 0 ? 8 : channel.getConcurrency();
        Semaphore limit = LIMITS.computeIfAbsent(channel.getRowGuid(), k -> new Semaphore(concurrency));
        try {
            // This blocks until a permit is free. If the wait is interrupted, the interrupt flag
            // is restored and a failed result is returned without holding a permit.
            limit.acquire();
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new Result(IRemindChannel.STATUS_FAILED, "interrupted");
        }
        try {
            // An API URL takes precedence, and the implementation class is then never loaded.
            if (!isBlank(channel.getChannelAPIUrl())) {
                return post(channel, message, receiver, text);
            }
            if (isBlank(channel.getChannelImpClass())) {
                return new Result(IRemindChannel.STATUS_NOT_SUPPORTED, "渠道未配置实现类或接口地址");
            }
            Object impl;
            try {
                // A new instance is created on every send through its public no-argument
                // constructor.
                impl = Class.forName(channel.getChannelImpClass()).getDeclaredConstructor().newInstance();
            }
            catch (ReflectiveOperationException | LinkageError e) {
                // A class that cannot be loaded or built is reported as STATUS_NOT_SUPPORTED,
                // which is not queued for retry.
                return new Result(IRemindChannel.STATUS_NOT_SUPPORTED, "渠道实现类不可用：" + channel.getChannelImpClass());
            }
            if (!(impl instanceof IRemindChannel)) {
                return new Result(IRemindChannel.STATUS_NOT_SUPPORTED, "渠道实现类不可用：" + channel.getChannelImpClass());
            }
            // The channel implementation's own return value becomes the status, with no remark.
            return new Result(((IRemindChannel) impl).send(channel, message, receiver, text), null);
        }
        catch (Exception e) {
            return new Result(IRemindChannel.STATUS_FAILED, String.valueOf(e.getMessage()));
        }
        finally {
            // Releasing in finally returns the permit on every path that acquired it, including
            // the early returns above.
            limit.release();
        }
    }

    private static Result post(MessagesChannel channel, MessagesMessage message, String receiver, String text)
            throws Exception
    {
        // The JSON keys are posted in this order, and null values such as a missing linkurl are
        // omitted by fastjson.
        JSONObject body = new JSONObject(new LinkedHashMap<>());
        body.put("messageguid", message.getMessageGuid());
        body.put("channelid", channel.getChannelID());
        body.put("receiver", receiver);
        body.put("targetuserid", message.getTargetUserID());
        body.put("title", message.getTitle());
        body.put("content", text);
        body.put("linkurl", message.getLinkUrl());
        body.put("urgencylevel", message.getUrgencyLevel());
        HttpRequest request = HttpRequest.newBuilder(URI.create(channel.getChannelAPIUrl()))
                .timeout(Duration.ofSeconds(30)).header("Content-Type", "application/json;charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(body.toJSONString(), StandardCharsets.UTF_8)).build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        // Any 2xx status counts as delivered. For example, 200 and 204 succeed, while 302 or 500
        // give STATUS_FAILED with a remark such as "HTTP 500".
        if (response.statusCode() / 100 == 2) {
            return new Result(IRemindChannel.STATUS_OK, null);
        }
        return new Result(IRemindChannel.STATUS_FAILED, "HTTP " + response.statusCode());
    }

    static boolean isBlank(String s)
    {
        return s == null || s.isBlank();
    }
}
