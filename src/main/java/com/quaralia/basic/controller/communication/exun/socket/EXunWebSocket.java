/*
 * Atmosphere managed endpoint at /websocket/eXun. Its injected static broadcaster is the one
 * EXunWebSocketService broadcasts through, and MessageFilter is applied to every broadcast. Each
 * incoming message is decoded into MessageReceive, checked by ParamCheck, tagged with the
 * tenantsysname header and handed to its own new MessageSendThread. Connect, disconnect and
 * heartbeat events are logged at debug level, and heartbeats may lengthen the HTTP session. Every
 * handler returns early for cancelled resources.
 */
package com.quaralia.basic.controller.communication.exun.socket;

import com.quaralia.basic.controller.communication.exun.filter.MessageFilter;
import com.quaralia.basic.controller.communication.exun.thread.MessageSendThread;
import com.quaralia.core.exception.paramcheck.ParamCheckException;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.log.LogUtil;
import com.quaralia.frame.security.api.ParamCheck;
import com.quaralia.frame.security.util.ReturnResult;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpSession;

import org.atmosphere.config.service.Disconnect;
import org.atmosphere.config.service.Heartbeat;
import org.atmosphere.config.service.ManagedService;
import org.atmosphere.config.service.Message;
import org.atmosphere.config.service.Ready;
import org.atmosphere.cpr.AtmosphereResource;
import org.atmosphere.cpr.AtmosphereResourceEvent;
import org.atmosphere.cpr.Broadcaster;
import org.slf4j.Logger;

/**
 * maxInactiveActivity is 120000 ms, two minutes without activity.
 */
@ManagedService(path = "/websocket/eXun", atmosphereConfig = { "org.atmosphere.cpr.CometSupport.maxInactiveActivity=120000" }, broadcastFilters = {
		MessageFilter.class })
public class EXunWebSocket {

	private transient Logger logger = LogUtil.getSLF4JLog(this.getClass());

	// Static so that EXunWebSocketService can reach it; it stays null until injection, and
	// broadcast sends nothing meanwhile.
	@Inject
	@Named("/websocket/eXun")
	public static Broadcaster broadcaster;

	/**
	 * New connection
	 */
	@Ready
	public void onReady(AtmosphereResource r) {
		if (!isInScope(r)) {
			return;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("user connected : " + r.getRequest().getHeader("uid"));
		}

	}

	/**
	 * Disconnected
	 */
	@Disconnect
	public void onDisconnect(AtmosphereResourceEvent event) {
		if (!isInScope(event.getResource())) {
			return;
		}
		// The uid header identifies the user; it is the same header MessageFilter compares with
		// toUserGuid.
		String userGuid = event.getResource().getRequest().getHeader("uid");
		// A cancelled event is logged as an accidental drop and a client close is logged
		// separately; other disconnects log nothing.
		if (event.isCancelled()) {
			if (logger.isDebugEnabled()) {
				logger.debug("user accidental disconnected : " + userGuid);
			}
		} else if (event.isClosedByClient() && logger.isDebugEnabled()) {
			logger.debug("user disconnected : " + userGuid);
		}
	}

	/**
	 * Checks the request parameters and hands the received message to a send thread.
	 *
	 * @param r
	 *            the socket that sent it (each call gets its own)
	 * @param data
	 *            the decoded {@link MessageReceive}
	 */
	@Message(decoders = { MessageReceiveDecoder.class })
	public void onMessage(AtmosphereResource r, MessageReceive data) throws IOException {
		if (!isInScope(r)) {
			return;
		}
		ReturnResult rs = ParamCheck.checkAll(r.getRequest(), r.getResponse());
		if (!rs.getSuccess()) {
			logger.error(rs.getErrorCode() + ";" + rs.getErrorLogInfo());
			// A failed check throws before any thread starts, so nothing is sent.
			throw new ParamCheckException(rs.getErrorCode() + ":" + rs.getErrorShowInfo());
		} else {
			String tenantsysname = r.getRequest().getHeader("tenantsysname");
			data.setTenantsysname(tenantsysname);
			
			// Each message gets its own thread, so onMessage returns without waiting for the send,
			// and nothing orders the sends of two messages.
			MessageSendThread t = new MessageSendThread(data);
			t.start();
		}
	}

	@Heartbeat
	public void onHeartbeat(final AtmosphereResourceEvent event) {
		if (!isInScope(event.getResource())) {
			return;
		}
		// 主动延时session
		if (ConfigUtil.isEnableAutoDelay()) {
			HttpSession session = event.getResource().getRequest().getSession();
			if (session != null) {
				long timeNow = System.currentTimeMillis();
				// This is two minutes before the session would expire, counting from its creation:
				// a session created at T with an 1800 s interval gets timeOut T + 1,680,000 ms.
				// Once now passes that point, the interval grows by 300 s, which moves the point
				// five minutes later.
				long timeOut = session.getCreationTime() + session.getMaxInactiveInterval() * 1000 - 1000 * 60 * 2;
				if (timeOut < timeNow) {
					session.setMaxInactiveInterval(session.getMaxInactiveInterval() + 5 * 60);
				}
			}
		}

		if (logger.isDebugEnabled())
			logger.debug("Heartbeat send by {" + event.getResource().uuid() + "}");
	}

	/**
	 * Whether the resource is still active.
	 *
	 * @return false if the resource has been cancelled
	 */
	private boolean isInScope(AtmosphereResource r) {
		return !r.isCancelled();
	}
}
