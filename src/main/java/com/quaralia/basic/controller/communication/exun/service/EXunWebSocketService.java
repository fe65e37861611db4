/*
 * Builds JSON messages for the eXun socket and pushes them through the static broadcaster in
 * EXunWebSocket. sendMessage turns an EXunMessage into a map, and send stamps the recipient guid
 * into the JSON. broadcast may then encode it for that recipient before handing it to the
 * broadcaster, and MessageFilter delivers it only to connections whose uid matches that guid. A
 * static block fills the shared handler map from configuration when the class loads.
 */
package com.quaralia.basic.controller.communication.exun.service;

import com.quaralia.basic.controller.communication.exun.socket.EXunWebSocket;
import com.quaralia.core.dto.security.URLCopyDefense;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.security.SafeUtil;
import com.quaralia.core.utils.security.validate.Validate;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.im.entity.EXunMessage;
import com.quaralia.frame.service.organ.user.api.IUserServiceInternal;
import com.quaralia.frame.service.organ.user.entity.FrameUser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EXunWebSocketService {
	/**
	 * Maps a configured class name to its colon-separated parameters, or to null when it has none.
	 */
	public static Map<String, String[]> handler = new HashMap<String, String[]>();
	
	 static{
			String msgHandler = ConfigUtil.getConfigValue("MessageRemindClass9");
	        // A missing config value falls back to the two default class names.
	        if (StringUtil.isBlank(msgHandler)) {
	            msgHandler = "com.quaralia.basic.ui.messages.impl.SystemMessageImpl9;"
	                    + "com.quaralia.basic.ui.messages.impl.WaitHandleMessageImpl9";
	        }
	        // The value "empty", in any letter case, leaves the map empty. An entry "A:x:y" maps A
	        // to [x, y], and "B" maps B to null; if a name is repeated, the last entry's
	        // parameters are kept.
	        if (!msgHandler.equalsIgnoreCase("empty") && StringUtil.isNotBlank(msgHandler)) {
	        	String[] msgClasses = msgHandler.split(";");
	        	for(String item:msgClasses){
	        		String[] items=item.split(":");
	        		int length = items.length;
	        		String[] params = null;
	        		if(length>1){
	        			params = new String[length-1];
	        			for(int i=1;i<length;i++){
	        				params[i-1]=items[i];
	        			}
	        		}
	        		handler.put(items[0], params);
	        	}
	        }
	 }

	/*
	 * 发送消息
	 */
	public void sendMessage(EXunMessage message, String sessiontype) {
		String data = null;
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("type", message.getType());
		result.put("sessionid", message.getSessionid());
		result.put("sessiontype", sessiontype);
		result.put("from_uid", message.getFromUserGuid());
		// Content goes through SafeUtil with the EXUN validation type before it is sent.
		result.put("content",
				SafeUtil.getValidInput(message.getContent(), new Validate.ValidateType[] { Validate.ValidateType.EXUN }));
		result.put("time", EpointDateUtil.convertDate2String(message.getSendTime(), "yyyy-MM-dd HH:mm:ss"));
		// File messages also carry a download link built from the attachment, session and sender
		// guids, plus the file size.
		if ("file".equals(message.getType())) {
			result.put("href", "frame/pages/basic/attach/exunattachdown?attachGuid=" + message.getAttachguid()
					+ "&sessionid=" + message.getSessionid() + "&senduser=" + message.getFromUserGuid());
			result.put("size", message.getFilesize());
		}
		data = JsonUtil.objectToJson(result);
		send(message.getToUserGuid(), data);
	}

	/*
	 * 发送消息
	 */
	public static void send(String toUserGuid, String json) {
		// A blank json is broadcast unchanged, without toUserGuid, and MessageFilter aborts blank
		// messages, so it reaches no one.
		if (StringUtil.isNotBlank(json)) {
			Map jsonMap = JsonUtil.jsonToMap(json);
			jsonMap.put("toUserGuid", toUserGuid);
			json = JsonUtil.objectToJson(jsonMap);
		}
		broadcast(json);
	}
	
	/*
	 * 广播
	 */
	public static void broadcast(String json) {
		// Nothing is sent until the socket endpoint has had its broadcaster injected.
		if (null != EXunWebSocket.broadcaster) {
			try {
				String rtnJson = json;
				//是否防拷贝处理
				boolean needDefence = false;
				//拷贝防御
				List<String> urlCopyDefenseList = URLCopyDefense.getUrlCopyDefenseList();
				if (!urlCopyDefenseList.isEmpty()) {
					//判断当前消息是否需要防拷贝
					Iterator<String> iterator = urlCopyDefenseList.iterator();
					while(iterator.hasNext()) {
						String defenseStr = iterator.next();
						// Defence is needed as soon as any listed string appears anywhere in the
						// raw JSON.
						if (json.contains(defenseStr)) {
							needDefence = true;
							break;
						}
					}
				}
				
				if (needDefence) {
					//获取接收方loginname
					Map jsonMap = JsonUtil.jsonToMap(json);
					IUserServiceInternal userService = ContainerFactory.getContainInfo().getComponent(IUserServiceInternal.class);
					// The recipient is read from the toUserGuid key that send adds; if no user is
					// found, the JSON goes out unencoded.
					FrameUser user = userService.getUserByUserField("userGuid", jsonMap.get("toUserGuid").toString());
					if (null != user) {
						//防拷贝处理
						rtnJson = URLCopyDefense.encode(json,user.getLoginId());
					}
				}
				EXunWebSocket.broadcaster.broadcast(rtnJson);
			} catch (Exception e) {
				// Any failure, in the lookup, the encoding or the broadcast itself, is printed,
				// and the message is not broadcast.
				e.printStackTrace();
			}
		}
	}
}
