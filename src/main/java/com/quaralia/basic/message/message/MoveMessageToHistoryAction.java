/*
 * Exposes a request-scoped endpoint whose move call has the message service move every read
 * message to history, then returns a completion text to the caller under the msg key.
 */
package com.quaralia.basic.message.message;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.frame.service.message.remind.api.IMessagesMessageService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("movemessagetohistoryaction")
@Scope("request")
public class MoveMessageToHistoryAction extends BaseController
{
    @Autowired
    IMessagesMessageService messagesMessageService;

    @Override
    public void pageLoad() {

    }

    public void move() {
        // The service call takes no user argument, so which read messages it moves is decided
        // entirely inside the service.
        messagesMessageService.moveAllReadedToHistory();
        addCallbackParam("msg", "迁移完毕");
    }
}
