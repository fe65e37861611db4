/*
 * Handles the chat client's requests for conversations, groups, messages and file uploads. Each
 * public method reads the signed-in user from the inherited userSession, calls the session,
 * message, session-user, user and attach services taken from the container, and returns a map of
 * reply fields. pageLoad chooses the ExunHandler that supplies display names and picture bytes, so
 * it has to run before any method that calls getUserInfo or getPicUrl. Group changes, uploads and
 * sent messages are pushed to the other participants through EXunWebSocketService after the stored
 * data changes. The two-argument getPicUrl also removes members who no longer exist, so some read
 * methods can change membership.
 */
package com.quaralia.basic.controller.communication.exun;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.controller.communication.exun.service.EXunWebSocketService;
import com.quaralia.basic.faces.fileupload.AttachStorage;
import com.quaralia.basic.faces.util.DataUtil;
import com.quaralia.core.annotation.scan.ExunImpl;
import com.quaralia.core.utils.code.Base64Util;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.log.LogUtil;
import com.quaralia.core.utils.reflect.ReflectUtil;
import com.quaralia.core.utils.security.SafeUtil;
import com.quaralia.core.utils.security.validate.Validate;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.core.utils.web.SpringScan;
import com.quaralia.frame.service.attach.api.IAttachService;
import com.quaralia.frame.service.attach.entity.FrameAttachInfo;
import com.quaralia.frame.service.exun.ExunHandler;
import com.quaralia.frame.service.im.api.IEXunMessageService;
import com.quaralia.frame.service.im.api.IEXunSessionService;
import com.quaralia.frame.service.im.api.IEXunSessionUserService;
import com.quaralia.frame.service.im.entity.EXunMessage;
import com.quaralia.frame.service.im.entity.EXunSession;
import com.quaralia.frame.service.im.entity.EXunSessionUser;
import com.quaralia.frame.service.organ.user.api.IUserService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;

/**
 * 企信相关接口
 */
public class EXunBaseAction extends BaseController
{
	private transient Logger log=LogUtil.getSLF4JLog(EXunBaseAction.class);
  //判断当前使用实现类
    private ExunHandler exunHandler;
    /**
     * Protected operation-name constants, kept static and final so subclasses share one set of
     * string values.
     */
    protected static final String OPEN_CHAT = "opensession";
    protected static final String UPDATE_CHAT_STATUS = "updatestatus";
    protected static final String IGNORE_CHAT_MSG = "ignoremessage";
    protected static final String USER_INFO = "getuserinfo";
    protected static final String GROUP_INFO = "getgroupinfo";
    protected static final String HISTORY_CHAT = "loadrecentsession";
    protected static final String HISTORY_CHAT_MESSAGE = "loadhistorymessage";
    protected static final String OPEN_GROUP = "creategroup";
    protected static final String EDIT_GROUP = "editgroup";
    protected static final String RENAME_GROUP = "renamegroup";
    protected static final String QUIT_GROUP = "quitgroup";
    protected static final String FILE_UPLOAD = "uploadfile";
    protected static final String USER_LIST = "getuserlist";
    /**
     * Each service is looked up once per action instance, when the field initializers run and
     * before any method body. All methods share these references.
     */
    protected IEXunSessionService eXunSessionService = ContainerFactory.getContainInfo()
            .getComponent(IEXunSessionService.class);

    protected IEXunMessageService eXunMessageService = ContainerFactory.getContainInfo()
            .getComponent(IEXunMessageService.class);
    
    protected IEXunSessionUserService eXunSessionUserService = ContainerFactory.getContainInfo()
            .getComponent(IEXunSessionUserService.class);

    protected IUserService frameUserService = ContainerFactory.getContainInfo().getComponent(IUserService.class);
    protected IAttachService attachService = ContainerFactory.getContainInfo().getComponent(IAttachService.class);
    
    /**
     * Operation-name constant of the same kind as the list above, with the value deletemessage.
     */
    protected static final String History_SES = "deletemessage";

    /**
     * Chooses the handler in a fixed order. A non-blank ExunImplClass9 config value wins.
     * Otherwise the classes annotated with ExunImpl are scanned. If neither gives a name, the
     * built-in default class name is used. The chosen name is instantiated by reflection and kept
     * in exunHandler for all later calls on this instance.
     */
    @Override
    public void pageLoad() {
    	//判断当前使用实现类，
    			String exunHandlerConfig = ConfigUtil.getConfigValue("ExunImplClass9");
    			if(StringUtil.isBlank(exunHandlerConfig)){
    				//寻找类注解。
    				List<String> cacheCls = SpringScan.getFitCls(ExunImpl.class);
    				// Only an exactly-one scan result is taken. Zero matches, several matches or a
    				// null list all fall through to the default, because there is no rule for
    				// choosing between several.
    				if(cacheCls!=null && cacheCls.size()==1){
    					exunHandlerConfig = cacheCls.get(0);
    				}
    				if(StringUtil.isBlank(exunHandlerConfig)){
    					exunHandlerConfig = "com.quaralia.basic.bizlogic.exun.impl.ExunDefaultImpl9";
    				}
    			}
    			// If the named class does not implement ExunHandler, this cast throws
    			// ClassCastException and exunHandler stays unset.
    			exunHandler = (ExunHandler) ReflectUtil.getObjByClassName(exunHandlerConfig);
    }

    /**
     * Opens a one-to-one conversation between the current user and openUserguid. When the service
     * returns null, the reply carries success false and an empty sessionid instead of failing.
     */
    public Map<String, Object> createSession(String openUserguid) {
        boolean success = true;
        String sessionid = "";
        EXunSession session = eXunSessionService.createSession(openUserguid, userSession.getDisplayName(),
                userSession.getUserGuid());
        if (session != null) {
            sessionid = session.getSessionid();
        }
        else {
            success = false;
        }
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("success", success);
        result.put("sessionid", sessionid);
        return result;
    }

    /**
     * Marks the conversation's messages as ignored for the current user only. The reply reports
     * success whenever the service call returns without throwing.
     */
    public Map<String, Object> ignoreMessage(String sessionid) {
        eXunMessageService.ignoreMessage(sessionid, userSession.getUserGuid());
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("success", true);
        return result;
    }

    /**
     * A blank userguid (null or empty) means the current user, so getUserInfo("") answers with the
     * caller's own uid, name and picture. This uses the one-argument getPicUrl, which never
     * removes anyone.
     */
    public Map<String, Object> getUserInfo(String userguid) {
        Map<String, Object> result = new HashMap<String, Object>();
        if (StringUtil.isBlank(userguid)) {
            userguid = userSession.getUserGuid();
        }
        result.put("uid", userguid);
        result.put("name", exunHandler.getUserInfo(userguid));
        result.put("imgUrl", getPicUrl(userguid));
        return result;
    }

    /**
     * Builds the recent-conversation list for the current user. A friend session with exactly two
     * members yields one entry for the other member. Any other friend session yields entries from
     * the recipients of its messages. A group session yields one entry named after the session.
     * Sessions of any other type are skipped. For each entry, the read flag, date and preview come
     * from the first message in the list the service returns for this user.
     */
    public Map<String, Object> getHistorySession() {
        String userguid = userSession.getUserGuid();
        Map<String, Object> result = new HashMap<String, Object>();
        List<EXunSession> sessionList = eXunSessionService.getHistorySessionList(userguid);
        EXunSession session;
        List<EXunSessionUser> userList;
        List<EXunMessage> messages;
        String userName;
        List<Map<String, Object>> sessionMapList = new ArrayList<Map<String, Object>>();
        Map<String, Object> sessionMap;
        List<EXunMessage> touserguid;
        boolean hasRead = false;
        String date = "";
        String message = "";
        for (int i = 0; i < sessionList.size(); i++) {
            session = sessionList.get(i);
            userList = eXunSessionUserService.getUserBySessionID(session.getSessionid());
            touserguid = eXunMessageService.getTouserguid(session.getSessionid());
            // The literal is compared first, so a session with a null type matches neither branch
            // and is left out without an exception.
            if ("friend".equals(session.getType())) {
                // 发送过消息接收过消息
                if (userList.size() == 2) {
                    for (EXunSessionUser user1 : userList) {
                        // Skipping the current user means a two-member session produces one entry,
                        // the other participant.
                        if (!userguid.equals(user1.getUserguid())) {
                            userName = exunHandler.getUserInfo(user1.getUserguid());
                            // Participants whose display name resolves blank are left out of the
                            // list entirely.
                            if (StringUtil.isBlank(userName)) {
                                continue;
                            }
                            // hasRead, date and message are reset for every entry, so values from
                            // one entry never carry into the next.
                            hasRead = true;
                            date = "";
                            message = "";
                            messages = eXunMessageService.getMessageBySessionid(session.getSessionid(),userguid);
                            if (!messages.isEmpty()) {
                                // A null read time on the first message marks the entry unread. An
                                // empty message list leaves hasRead true, with a blank date and
                                // preview.
                                if (messages.get(0).getReadTime() == null) {
                                    hasRead = false;
                                }
                                // The pattern gives month, day, hour and minute, with no year and
                                // no seconds.
                                date = EpointDateUtil.convertDate2String(messages.get(0).getSendTime(), "MM-dd HH:mm");
                                message = messages.get(0).getContent();
                            }
                            sessionMap = new HashMap<String, Object>();
                            sessionMap.put("sessionId", session.getSessionid());
                            sessionMap.put("uid", user1.getUserguid());
                            sessionMap.put("type", session.getType());
                            sessionMap.put("name", userName);
                            // The two-argument lookup removes this user from the session when they
                            // are missing from the user table, and then gives an empty imgUrl.
                            sessionMap.put("imgUrl", getPicUrl(user1.getUserguid(),session.getSessionid()));
                            sessionMap.put("hasRead", hasRead);
                            sessionMap.put("date", date);
                            // The preview text goes through SafeUtil with the EDITOR rule before
                            // it is returned.
                            sessionMap.put("message", SafeUtil.getValidInput(message, Validate.ValidateType.EDITOR));
                            sessionMapList.add(sessionMap);
                        }
                    }
                }
                // 只有发送没有接收
                else {
                    // Here each message whose recipient is not the current user produces its own
                    // entry. Two such messages to the same person therefore give two entries.
                    for (EXunMessage user1 : touserguid) {
                        if (!userguid.equals(user1.getToUserGuid())) {
                            userName = exunHandler.getUserInfo(user1.getToUserGuid());
                            if (StringUtil.isBlank(userName)) {
                                continue;
                            }
                            hasRead = true;
                            date = "";
                            message = "";
                            messages = eXunMessageService.getMessageBySessionid(session.getSessionid(),userguid);
                            if (!messages.isEmpty()) {
                                if (messages.get(0).getReadTime() == null) {
                                    hasRead = false;
                                }
                                date = EpointDateUtil.convertDate2String(messages.get(0).getSendTime(), "MM-dd HH:mm");
                                message = messages.get(0).getContent();
                            }
                            sessionMap = new HashMap<String, Object>();
                            sessionMap.put("sessionId", session.getSessionid());
                            sessionMap.put("uid", user1.getToUserGuid());
                            sessionMap.put("type", session.getType());
                            sessionMap.put("name", userName);
                            sessionMap.put("imgUrl", getPicUrl(user1.getToUserGuid(),session.getSessionid()));
                            sessionMap.put("hasRead", hasRead);
                            sessionMap.put("date", date);
                            sessionMap.put("message", SafeUtil.getValidInput(message, Validate.ValidateType.EDITOR));
                            sessionMapList.add(sessionMap);
                        }
                    }
                }

            }
            else if ("group".equals(session.getType())) {
                hasRead = true;
                date = "";
                message = "";
                messages = eXunMessageService.getMessageBySessionid(session.getSessionid(),userguid);
                if (!messages.isEmpty()) {
                    if (messages.get(0).getReadTime() == null) {
                        hasRead = false;
                    }
                    date = EpointDateUtil.convertDate2String(messages.get(0).getSendTime(), "MM-dd HH:mm");
                    message = messages.get(0).getContent();
                }
                sessionMap = new HashMap<String, Object>();
                sessionMap.put("sessionId", session.getSessionid());
                // A group entry uses the session id as its uid and carries no imgUrl. It adds
                // createDate, formatted with the converter's default pattern.
                sessionMap.put("uid", session.getSessionid());
                sessionMap.put("type", session.getType());
                sessionMap.put("name", session.getSessionname());
                sessionMap.put("hasRead", hasRead);
                sessionMap.put("date", date);
                sessionMap.put("message", SafeUtil.getValidInput(message, Validate.ValidateType.EDITOR));
                sessionMap.put("createDate", EpointDateUtil.convertDate2String(session.getLaunchdate()));
                sessionMapList.add(sessionMap);
            }
        }
        result.put("sessionlist", sessionMapList);
        return result;
    }

    /**
     * Returns an empty map when sessionid matches no session. Otherwise it lists every member with
     * a name and picture. Members no longer in the user table are removed from the group while
     * this list is built, and are returned with an empty imgUrl.
     */
    public Map<String, Object> getGroupInfo(String sessionid) {
        Map<String, Object> result = new HashMap<String, Object>();
        EXunSession session = eXunSessionService.getSessionByID(sessionid);
        if (session != null) {
            result.put("uid", sessionid);
            result.put("name", session.getSessionname());
            // The creation date is shown as date only, with no time part.
            result.put("createDate", EpointDateUtil.convertDate2String(session.getLaunchdate(), "yyyy-MM-dd"));
            List<Map<String, Object>> members = new ArrayList<Map<String, Object>>();
            List<EXunSessionUser> users = eXunSessionUserService.getUserBySessionID(sessionid);
            String userguid;
            for (int i = 0; i < users.size(); i++) {
                Map<String, Object> member = new HashMap<String, Object>();
                userguid = users.get(i).getUserguid();
                member.put("uid", userguid);
                member.put("name", exunHandler.getUserInfo(userguid));
                member.put("imgUrl", getPicUrl(userguid,session.getSessionid()));
                members.add(member);
            }
            result.put("members", members);
        }
        return result;
    }

    /**
     * Pages are ten messages long, and pageIndex counts from 1. The offset is (pageIndex - 1) *
     * 10, so pageIndex 3 asks the service for 10 messages starting at offset 20. For a group, the
     * reply also lists the distinct senders found on this page only.
     */
    public Map<String, Object> getHistoryMessage(String sessionid, int pageIndex) {
        Map<String, Object> result = new HashMap<String, Object>();
        EXunSession session = eXunSessionService.getSessionByID(sessionid);
        List<Map<String, Object>> messagelist = new ArrayList<Map<String, Object>>();
        List<String> userGuids = new ArrayList<String>();
        if (session != null) {
            List<EXunMessage> messageList = eXunMessageService.getMessageBySessionid(sessionid,
                    userSession.getUserGuid(), null, null, null, null, null, (pageIndex - 1) * 10, 10, null);
            EXunMessage message;
            // Walking backwards returns the page in the reverse of the service's order.
            for (int i = messageList.size() - 1; i >= 0; i--) {
                message = messageList.get(i);
                Map<String, Object> messageMap;
                // Each sender is recorded once, in the order first met during the reversed walk.
                if (!userGuids.contains(message.getFromUserGuid())) {
                    userGuids.add(message.getFromUserGuid());
                }
                messageMap = new HashMap<String, Object>();
                // Only the types "message" and "file" fill the map. A message of any other type
                // still adds an empty map to messagelist.
                if ("message".equals(message.getType())) {
                    messageMap.put("uid", message.getFromUserGuid());
                    messageMap.put("content",
                            SafeUtil.getValidInput(message.getContent(), Validate.ValidateType.EXUN));
                    // A null send or read time becomes an empty string rather than a formatted
                    // value.
                    messageMap.put("time",
                            (message.getSendTime() == null) ? ""
                                    : EpointDateUtil.convertDate2String(message.getSendTime(),
                                            "yyyy-MM-dd HH:mm:ss"));
                    messageMap.put("readtime",
                            (message.getReadTime() == null) ? ""
                                    : EpointDateUtil.convertDate2String(message.getReadTime(),
                                            "yyyy-MM-dd HH:mm:ss"));
                }
                else if ("file".equals(message.getType())) {
                    // If the download URL already has a query, the attachment id is appended with
                    // "&", otherwise with "?". So a base of p?x=1 becomes p?x=1&attachGuid=G, and
                    // a plain p becomes p?attachGuid=G.
                    boolean flag = ConfigUtil.DOWNLOADURL.indexOf('?') >= 0;
                    messageMap.put("uid", message.getFromUserGuid());
                    messageMap.put("type", "file");
                    messageMap.put("href", ConfigUtil.DOWNLOADURL + (flag ? "&" : "?") + "attachGuid="
                            + message.getAttachguid());
                    messageMap.put("content", message.getContent());
                    messageMap.put("size", message.getFilesize());
                    messageMap.put("time",
                            (message.getSendTime() == null) ? ""
                                    : EpointDateUtil.convertDate2String(message.getSendTime(),
                                            "yyyy-MM-dd HH:mm:ss"));
                    messageMap.put("readtime",
                            (message.getReadTime() == null) ? ""
                                    : EpointDateUtil.convertDate2String(message.getReadTime(),
                                            "yyyy-MM-dd HH:mm:ss"));
                }
                messagelist.add(messageMap);
            }
            // The member list for a group is built from the senders on this page, not from the
            // session's full membership.
            if ("group".equals(session.getType())) {
                List<Map<String, Object>> members = new ArrayList<Map<String, Object>>();
                Map<String, Object> member;
                for (String memberguid : userGuids) {
                    member = new HashMap<String, Object>();
                    member.put("uid", memberguid);
                    member.put("name", exunHandler.getUserInfo(memberguid));
                    member.put("imgUrl", getPicUrl(memberguid));
                    members.add(member);
                }
                result.put("member", members);
            }
        }
        result.put("messagelist", messagelist);
        return result;
    }

    /**
     * Creates a group owned by the current user from a semicolon-separated memberids string. Each
     * non-blank id gets a bare creategroup push that carries no group details. For "a;;b" the
     * split gives "a", "" and "b", and only a and b are notified. The reply repeats the new
     * session id as both groupid and sessionid.
     */
    public Map<String, Object> createGroup(String memberids, String groupname) {
        Map<String, Object> result = new HashMap<String, Object>();
        EXunSession session = eXunSessionService.createGroup(userSession.getUserGuid(), userSession.getDisplayName(),
                memberids, groupname);
        result.put("success", true);
        result.put("groupid", session.getSessionid());
        result.put("sessionid", session.getSessionid());
        String[] members = memberids.split(";");
        String json;
        for (String member : members) {
            if (StringUtil.isNotBlank(member)) {
                json = "{\"type\": \"creategroup\"}";
                EXunWebSocketService.send(member, json);
            }
        }
        return result;
    }

    /**
     * Resolves each id to a display name and joins the names with semicolons, trimming the final
     * one, so "u1;u2" becomes "Ann;Bob". The service receives these names and returns JSON text,
     * which is announced to every id in memberids unless it is "[]".
     */
    public Map<String, Object> editGroup(String sessionid, String memberids) {
        Map<String, Object> result = new HashMap<String, Object>();
        StringBuffer names = new StringBuffer();
        String nameItem = "";
        if (StringUtil.isNotBlank(memberids)) {
            String[] ids = memberids.split(";");
            for (String id : ids) {
                names.append(exunHandler.getUserInfo(id)+ ";");
            }
            nameItem = names.toString();
            if (nameItem.endsWith(";")) {
                nameItem = nameItem.substring(0, nameItem.length() - 1);
            }
        }
        nameItem = eXunSessionService.editGroup(sessionid, memberids, nameItem);
        result.put("success", true);
        // The service's return is placed unquoted after "members":, so it must already be JSON
        // text. "[]" is taken to mean there is nothing to announce.
        if (!"[]".equals(nameItem)) {
            String systemMessage = "{\"type\": \"joingroup\",\"sessionid\": \"" + sessionid + "\",\"groupid\": \""
                    + sessionid + "\",\"members\":" + nameItem + "}";
            String[] allMember = memberids.split(";");
            for (String member : allMember) {
                EXunWebSocketService.send(member, systemMessage);
            }
        }
        return result;
    }

    /**
     * The service renames the group and returns the members to notify. The actor's display name
     * and the new name are encoded with JsonUtil.objectToJson, so quotes inside them are escaped
     * in the pushed payload.
     */
    public Map<String, Object> renameGroup(String sessionid, String name) {
        Map<String, Object> result = new HashMap<String, Object>();
        List<EXunSessionUser> userList = eXunSessionService.renameGroup(sessionid, userSession.getDisplayName(), name);
        String content = "{\"type\": \"renamegroup\",\"sessionid\": \"" + sessionid + "\",\"groupid\": \"" + sessionid
                + "\",\"member\": " + JsonUtil.objectToJson(userSession.getDisplayName()) + ",\"name\": "
                + JsonUtil.objectToJson(name) + "}";
        for (EXunSessionUser user : userList) {
            EXunWebSocketService.send(user.getUserguid(), content);
        }
        result.put("groupid", sessionid);
        result.put("name", name);
        result.put("success", true);
        return result;
    }

    /**
     * Removes the current user from the group. Every user the service returns gets a quitgroup
     * push naming the leaving user.
     */
    public Map<String, Object> quitGroup(String sessionid) {
        Map<String, Object> result = new HashMap<String, Object>();
        List<EXunSessionUser> userList = eXunSessionUserService.quitGroup(sessionid, userSession.getUserGuid(),
                userSession.getDisplayName());
        String content = "{\"type\": \"quitgroup\",\"sessionid\": \"" + sessionid + "\",\"groupid\": \"" + sessionid
                + "\",\"member\": " + JsonUtil.objectToJson(userSession.getDisplayName()) + "}";
        for (EXunSessionUser user : userList) {
            EXunWebSocketService.send(user.getUserguid(), content);
        }
        result.put("success", true);
        return result;
    }

    /**
     * Handles each uploaded file in turn. It gives the file a new attachment guid, stores it as an
     * EXUN-tagged attachment, records a "file" message in the session and pushes it to every other
     * member. The reply's href uses the guid of the last file handled. Any exception sets success
     * false, but files stored before the failure stay stored and the href is still returned.
     */
    public Map<String, Object> uploadFile(String sessionid, HttpServletRequest request) {
        Map<String, Object> result = new HashMap<String, Object>();
        EXunMessage message = new EXunMessage();
        boolean success = true;
        // A guid is set before the loop so the href has a value even when the request carries no
        // files.
        String attachguid = UUID.randomUUID().toString();
        try {
            List<AttachStorage> files = DataUtil.getFileList(request);
            FrameAttachInfo frameAttachInfo;
            // All files from one request share this single send timestamp.
            Date now = new Date();
            EXunWebSocketService eXunWebSocketService;
            for (AttachStorage attachStorage : files) {
                attachguid = UUID.randomUUID().toString();
                frameAttachInfo = new FrameAttachInfo();
                frameAttachInfo.setAttachGuid(attachguid);
                frameAttachInfo.setAttachLength(attachStorage.getSize());
                // The client tag, info and guid are all set to the same constant, EXUN.
                frameAttachInfo.setCliengTag("EXUN");
                frameAttachInfo.setCliengInfo("EXUN");
                frameAttachInfo.setCliengGuid("EXUN");
                frameAttachInfo.setUploadUserGuid(userSession.getUserGuid());
                frameAttachInfo.setUploadUserDisplayName(userSession.getDisplayName());
                frameAttachInfo.setContentType(attachStorage.getContentType());
                frameAttachInfo.setAttachFileName(attachStorage.getAttachFileName());
                IAttachService.upload(frameAttachInfo, attachStorage.getIn());
                eXunSessionService.sendMessage(sessionid, userSession.getUserGuid(), userSession.getDisplayName(),
                        attachStorage.getAttachFileName(), "file", now, attachguid, attachStorage.getSize());
                // Members are read again for each file, and the sender is skipped so they do not
                // receive their own upload.
                List<EXunSessionUser> users = eXunSessionUserService.getUserBySessionID(sessionid);
                for (EXunSessionUser user : users) {
                    if (!userSession.getUserGuid().equals(user.getUserguid())) {
                        // The one message object has all its fields set before each push, so every
                        // push carries the current recipient.
                        message.setToUserGuid(user.getUserguid());
                        message.setType("file");
                        message.setSessionid(sessionid);
                        message.setFromUserGuid(userSession.getUserGuid());
                        message.setContent(attachStorage.getAttachFileName());
                        message.setFilesize(attachStorage.getSize());
                        message.setAttachguid(attachguid);
                        eXunWebSocketService = new EXunWebSocketService();
                        eXunWebSocketService.sendMessage(message, "file");
                    }
                }
            }
        }
        catch (Exception e) {
        	// The failure is printed to standard error and reported only through the success flag.
        	e.printStackTrace();
            success = false;
        }
        result.put("success", success);
        // The link points to the exunattachdown page with the last attachment guid, the session
        // and the sending user.
        result.put("href", "frame/pages/basic/attach/exunattachdown?attachGuid=" + attachguid + "&sessionid="
                + sessionid + "&senduser=" + userSession.getUserGuid());
        return result;
    }

    /**
     * The sender stored and pushed is always the signed-in user from userSession. The service
     * stores a text message with no attachment guid or size and returns message records. Each
     * record is pushed over the websocket as type "message".
     */
    public Map<String, Object> sendMessage(String sessionid, String fromuid, String fromname, String content) {
        Map<String, Object> result = new HashMap<String, Object>();
        List<EXunMessage> messages = eXunSessionService.sendMessage(sessionid, userSession.getUserGuid(),
                userSession.getDisplayName(), content, "message",
                new Date(), null, null);
        for (EXunMessage message : messages) {
            EXunWebSocketService eXunWebSocketService = new EXunWebSocketService();
            eXunWebSocketService.sendMessage(message, "message");
        }

        result.put("success", true);
        return result;
    }
    
    /**
     * Wraps the handler's picture bytes as an inline base64 JPEG data URL, without checking
     * whether the user exists.
     */
    private String getPicUrl(String userguid) {
          byte[] picInfo = exunHandler.getUserPicContent(userguid);
    	  return "data:image/jpeg;base64," + Base64Util.encode(picInfo);
    }

    /**
     * Looks the user up in the user table by the userGuid field before building the picture URL.
     */
    private String getPicUrl(String userguid, String sessionId) {
        if (frameUserService.getUserByUserField("userGuid", userguid) != null) {
        	byte[] picInfo = exunHandler.getUserPicContent(userguid);
        	return "data:image/jpeg;base64," + Base64Util.encode(picInfo);
        }
        else {
            // 用户已不存在时将其移出会话
            eXunSessionUserService.quitGroup(sessionId, userguid, "系统中不存在用户");
            return "";
        }
    }

    /**
     * Removes the conversation from the current user's history. success true is set only when the
     * service reports a count above zero. For a count of zero, the reply is an empty map with no
     * success key.
     */
    public Map<String, Object> deleteMessage(String sessionid) {
    	Map<String, Object> result = new HashMap<String, Object>();
    	String userguid = userSession.getUserGuid();
    	int sessionList = eXunSessionService.delHistorySession(userguid,sessionid);
    	if(sessionList>0){
    		result.put("success", true);
    	}
    	return result;
    }

}
