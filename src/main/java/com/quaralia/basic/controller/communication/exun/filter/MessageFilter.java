/*
 * Atmosphere broadcast filter that routes each broadcast to a single user. The first filter passes
 * every message through unchanged. The per-request filter delivers a message to a connection only
 * when that connection's uid header equals the toUserGuid field of the JSON message, which
 * EXunWebSocketService.send adds.
 */
package com.quaralia.basic.controller.communication.exun.filter;

import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;

import java.util.Map;

import org.atmosphere.cpr.AtmosphereResource;
import org.atmosphere.cpr.BroadcastFilter;
import org.atmosphere.cpr.PerRequestBroadcastFilter;

public class MessageFilter implements PerRequestBroadcastFilter {

    @Override
    public BroadcastFilter.BroadcastAction filter(String broadcasterId, Object originalMessage, Object message) {
        //所有消息都推送
        return new BroadcastFilter.BroadcastAction(message);
    }

    @Override
    public BroadcastFilter.BroadcastAction filter(String broadcasterId, AtmosphereResource r, Object originalMessage,
            Object message) {
        // A blank uid or a blank message falls through to ABORT, so the connection gets nothing.
        // Otherwise the message is cast to String and parsed as JSON.
        if (StringUtil.isNotBlank(r.getRequest().getHeader("uid")) && StringUtil.isNotBlank(message)) {
            Map<String, Object> messageMap = JsonUtil.jsonToMap((String) message);
            if (r.getRequest().getHeader("uid").equals(messageMap.get("toUserGuid"))) {
                // SKIP delivers the message and skips any remaining filters; the ABORT below drops
                // it for this connection.
                return new BroadcastFilter.BroadcastAction(BroadcastFilter.BroadcastAction.ACTION.SKIP, message);
            }
        }
        return new BroadcastFilter.BroadcastAction(BroadcastFilter.BroadcastAction.ACTION.ABORT, message);

    }

}
