package com.quaralia.basic.util;

import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.security.SafeUtil;
import com.quaralia.core.utils.security.validate.Validate;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.message.remind.config.MessagesRemindKeyNames;
import com.quaralia.frame.service.message.remind.entity.MessagesMessage;
import com.quaralia.frame.service.message.remind.entity.MessagesType;
import com.quaralia.frame.service.ui.portal.api.IFramePortalElementData;
import com.quaralia.frame.service.ui.portal.api.PortalColumn;
import com.quaralia.frame.service.ui.portal.entity.FramePortalColumn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 统一消息操作类代办事宜 统一消息的数据
 */
@PortalColumn(name = "协同办公-统一消息", value = "messages")
@RestController("messageselementdataaction")
@Scope("request")
public class MessagesElementDataAction extends AppAction implements IFramePortalElementData
{

    @Override
    public void pageLoad() {
        
    }

    /**
     * 获取子栏目名称列表
     */
    public List<Map<String, Object>> getOtherSubColumns() {
        List<MessagesType> typeList = messagesmessageservice
                .listMessagesTypesUsed(userSession.getUserGuid(), null, null);
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        if (typeList == null || typeList.isEmpty()) {
            return result;
        }

        for (MessagesType type : typeList) {
            Map<String, Object> subColumnMap = new HashMap<String, Object>();
            subColumnMap.put("name", type.getTypeName());
            subColumnMap.put("id", type.getTypeID());
            subColumnMap.put("url",
                    "messageselementdataaction/getElementData?typeGuid=" + type.getRowGuid());
            result.add(subColumnMap);
        }
        return result;
    }

    /**
     * HTML元素数据
     */
    public String getElementData() {
        // 开始查询
        String typeGuid = getRequestParameter("typeGuid");
        if (StringUtil.isBlank(typeGuid)) {
            // 获取默认待处理
            MessagesType type = messagesmessageservice.getMessagesTypeByTypeID("waithandle");
            typeGuid = type.getRowGuid();
        }
        final Map<String, Object> result = new HashMap<String, Object>();
        List<MessagesMessage> dv_Msg = messagesmessageservice.paginatorMessage(null, null, null,
                userSession.getUserGuid(), typeGuid, null, "",
                MessagesRemindKeyNames.MESSAGES_STATUS_TOREAD + "", "",
                null, null, "", "", "", null, null, null, 0, getElementPageNum(null), "sendtime",
                getMsgCenterOrder());
        if (dv_Msg != null && !dv_Msg.isEmpty()) {
            List<Map<String, Object>> messageList = new ArrayList<Map<String, Object>>();
            for (MessagesMessage message : dv_Msg) {
                Map<String, Object> messageMap = new HashMap<String, Object>();
                messageMap.put("title", SafeUtil.getValidInput(message.getTitle(),
                        new Validate.ValidateType[] {Validate.ValidateType.HTML }));
                messageMap.put("url", changeUrl(message.getLinkUrl(), message.getAPPKey(),
                        message.getMessageGuid()));
                messageMap.put("content", SafeUtil.getValidInput(
                        StringUtil.isNotBlank(message.getMessageContent()) ? message
                                .getMessageContent() : message.getTitle(),
                        new Validate.ValidateType[] {Validate.ValidateType.HTML }));
                messageMap.put("date", EpointDateUtil.convertDate2String(message.getSendTime(),
                        "MM-dd"));
                messageMap.put("id", message.getMessageGuid());
                messageList.add(messageMap);
            }
            result.put("itemList", messageList);
        }
        return JsonUtil.objectToJson(result);
    }

    /*
     * 获取栏目个性显示的数字。在插栏目的个性中设定，这里获取在门户上显示
     * 
     * @see
     * com.quaralia.frame.service.ui.portal.api.IFramePortalElementData#getSubColumnDataCount()
     */
    public List<Map<String, Object>> getSubColumnDataCount() {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        List<FramePortalColumn> subColumnList = getSubCloumnByElementGuid(null);
        for (final FramePortalColumn column : subColumnList) {
            if (column.getIsShowNum() && StringUtil.isNotBlank(column.getColumnValue())) {
                // 根据typeid获取typeguid
                MessagesType type = messagesmessageservice.getMessagesTypeByTypeID(column
                        .getColumnValue());
                if (type == null) {
                    continue;
                }
                final String typeGuid = type.getRowGuid();
                int totalCount = messagesmessageservice.countMessage(null, null, null, null, null,
                        userSession.getUserGuid(), typeGuid, null, null,
                        MessagesRemindKeyNames.MESSAGES_STATUS_TOREAD + "", null,
                        null, null, null, null, null, null, null, null, null);
                Map<String, Object> countMap = new HashMap<String, Object>();
                countMap.put("id", column.getColumnValue());
                countMap.put("count", totalCount);
                result.add(countMap);
            }
        }
        return result;
    }
}
