/*
 * Processes one incoming chat payload on its own thread. It sets the tenant context when tenant
 * mode is on and opens a data-source transaction. For a "message" payload it stores the content
 * through the session service and pushes every message returned to clients. Delivery uses the
 * class named by the exun.sendmessage.custom setting when one is resolved, and
 * EXunWebSocketService otherwise. The transaction is committed on success, rolled back on most
 * failures, and closed in every case.
 */
package com.quaralia.basic.controller.communication.exun.thread;

import com.quaralia.basic.controller.communication.exun.service.EXunWebSocketService;
import com.quaralia.basic.controller.communication.exun.socket.MessageReceive;
import com.quaralia.core.EpointFrameDsManager;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.lessee.LesseeContextManager;
import com.quaralia.core.utils.reflect.ReflectUtil;
import com.quaralia.frame.service.im.api.IEXunSessionService;
import com.quaralia.frame.service.im.entity.EXunMessage;

import java.util.Date;
import java.util.List;

public class MessageSendThread extends Thread {
    /**
     * 发送消息
     */
    private static final String SEND_MESSAGE = "message";

    /**
     * Payload set by the constructor and read only inside run, so it must be supplied before the
     * thread starts.
     */
    private MessageReceive data;

    public MessageSendThread(MessageReceive data) {
        this.data = data;
    }

    @Override
    public void run() {
        // 设置多租户上下文
        if (ConfigUtil.isOpenTenantMode()) {
            String tenantSysName = data.getTenantsysname();
            // Without a tenant name no context is initialised here, and the work below runs in
            // whatever context the thread already has.
            if (tenantSysName != null) {
                LesseeContextManager.initContextWithoutWeb(tenantSysName);
            }
        }

        try {
            EpointFrameDsManager.begin(null);
            // Only the "message" type does any work; any other type still begins and commits an
            // empty transaction.
            if (SEND_MESSAGE.equals(data.getType())) {
                // 会话id
                String sessionid = data.getSessionid();
                // 发送内容
                String content = data.getContent();
                // 发送人guid
                String userGuid = data.getFrom_uid();
                // 发送人名字
                String userName = data.getFrom_name();
                IEXunSessionService eXunSessionService = ContainerFactory.getContainInfo()
                        .getComponent(IEXunSessionService.class);
                List<EXunMessage> messages = eXunSessionService.sendMessage(sessionid, userGuid, userName, content,
                        data.getType(), new Date(), null, null);

                // Resolved once before the loop, so a single custom instance handles every message
                // of this batch.
                Object customWebSocketService = ReflectUtil
                        .getObjByClassName(ConfigUtil.getConfigValue("exun.sendmessage.custom"));
                for (EXunMessage message : messages) {
                    if (customWebSocketService != null) {
                        ReflectUtil.invokeMethodWithObjHasParame(customWebSocketService, "sendMessage",
                                new Object[] { message, data.getType() });
                    }
                    else {
                        // 默认的Socket通知
                        EXunWebSocketService eXunWebSocketService = new EXunWebSocketService();
                        eXunWebSocketService.sendMessage(message, data.getType());
                    }
                }
            }
            EpointFrameDsManager.commit();
        }
        catch (Exception e) {
            // Rollback is skipped only when the cause's class name ends with TransactionException;
            // the stack trace is still printed and close still runs.
            if (e.getCause() == null || !e.getCause().getClass().getName().endsWith("TransactionException")) {
                EpointFrameDsManager.rollback();
            }
            e.printStackTrace();
        }
        finally {
            // Runs after either the commit or the catch, so the data source is released on both
            // paths.
            EpointFrameDsManager.close();
        }
    }

}
