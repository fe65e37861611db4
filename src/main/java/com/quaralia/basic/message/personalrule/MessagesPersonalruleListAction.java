/*
 * Backs a request-scoped page where the current user turns message channels on or off for each
 * message type. initDynamicChannel builds the grid columns: a type-name column, then one checkbox
 * column per non-null channel, named isdisbled followed by its index. The grid's fetchData loads
 * every type, slices out the page in memory, and for each type and channel position j sets
 * isdisbled{j} to 1 or 0. It sets isdisbled{j}hide instead when the type-channel rule is disabled
 * or missing. saveAll deletes all of the user's personal rules and inserts one for each visible
 * cell marked 1. The index suffix is a position in listAllChannel, so all three methods depend on
 * the service returning the channels in the same order.
 */
package com.quaralia.basic.message.personalrule;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.utils.memory.MemoryUtil;
import com.quaralia.frame.service.message.remind.api.IMessagesChannelService;
import com.quaralia.frame.service.message.remind.api.IMessagesPersonalRuleService;
import com.quaralia.frame.service.message.remind.api.IMessagesRuleService;
import com.quaralia.frame.service.message.remind.api.IMessagesTypeService;
import com.quaralia.frame.service.message.remind.entity.MessagesChannel;
import com.quaralia.frame.service.message.remind.entity.MessagesPersonalRule;
import com.quaralia.frame.service.message.remind.entity.MessagesRule;
import com.quaralia.frame.service.message.remind.entity.MessagesType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("messagespersonalrulelistaction")
@Scope("request")
public class MessagesPersonalruleListAction extends BaseController
{
    
    @Autowired
    private IMessagesPersonalRuleService messagesPersonalRuleService;
    @Autowired
    private IMessagesRuleService messagesRuleService;
    @Autowired
    private IMessagesTypeService messagesTypeService;
    
    @Autowired
    private IMessagesChannelService messagesChannelService;
    
    private MessagesPersonalRule dataBean;
    /**
     * Each row is a MessagesType entity with extra per-channel keys added by fetchData.
     */
    private DataGridModel<MessagesType> model;
    
    @Override
    public void pageLoad() {
        
    }
    
    public DataGridModel<MessagesType> getDataGridData() {
        if (model == null) {
            model = new DataGridModel<MessagesType>() {
                @Override
                public List<MessagesType> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    List<MessagesType> typeList = messagesTypeService.listAllType();
                    // The total comes from countAllType, not from the list size. The page is then
                    // cut from the full list in memory.
                    setRowCount(messagesTypeService.countAllType());
                    typeList = MemoryUtil.memoryPage(typeList, first, pageSize);
                    List<MessagesChannel> channelList = messagesChannelService.listAllChannel();
                    for (int i = 0; i < typeList.size(); i++) {
                        for (int j = 0; j < channelList.size(); j++) {
                            // Makes two service calls per cell. For example, 10 types and 3
                            // channels on a page cost 60 calls.
                            List<MessagesPersonalRule> personalRule = messagesPersonalRuleService
                                    .listMessagesPersonalRule(userSession.getUserGuid(), typeList.get(i)
                                            .getRowGuid(), channelList.get(j).getRowGuid());
                            
                            MessagesRule rule = messagesRuleService.getRuleByTypeAndChannel(
                                    typeList.get(i).getRowGuid(), channelList.get(j).getRowGuid());
                            if (rule != null) {
                                // An isEnable of 0 hides the cell with the value "disabled". Any
                                // other value shows a checkbox that is 1 when the user already has
                                // a personal rule. For example, an enabled rule at j = 2 plus an
                                // existing personal rule gives isdisbled2 = 1.
                                int e = rule.getIsEnable();
                                if (e == 0) {
                                    typeList.get(i).put("isdisbled" + j + "hide", "disabled");
                                }
                                else {
                                    if (personalRule.size() > 0) {
                                        typeList.get(i).put("isdisbled" + j + "", 1);
                                    }
                                    else {
                                        typeList.get(i).put("isdisbled" + j + "", 0);
                                    }
                                }
                            }
                            else {
                                // With no rule for this type and channel, the cell is hidden with
                                // the value "true".
                                typeList.get(i).put("isdisbled" + j + "hide", "true");
                            }
                        }
                    }
                    
                    return typeList;
                }
                
            };
        }
        return model;
    }
    
    public void saveAll() {
        String message = "修改成功";
        List<MessagesType> mainList = getDataGridData().getWrappedData();
        // Deletes all of the user's rules before inserting, so any cell not marked 1 ends up with
        // no personal rule.
        messagesPersonalRuleService.deleteByUserGuid(userSession.getUserGuid());
        List<MessagesChannel> allChannel = messagesChannelService.listAllChannel();
        for (int i = 0; i < mainList.size(); i++) {
            for (int j = 0; j < allChannel.size(); j++) {
                // Cells that have a hide key are skipped before the int cast. So every visible
                // cell must hold an integer value, because a null value would fail the unboxing.
                if (mainList.get(i).get("isdisbled" + j + "hide") == null
                        && (int) mainList.get(i).get("isdisbled" + j + "") == 1) {
                    MessagesPersonalRule personalRule = new MessagesPersonalRule();
                    // Each inserted rule gets a new random UUID as its row guid and is tied to the
                    // current user.
                    personalRule.setRowGuid(UUID.randomUUID().toString());
                    personalRule.setChannelGuid(allChannel.get(j).getRowGuid());
                    personalRule.setTypeGuid(mainList.get(i).getRowGuid());
                    personalRule.setUserID(userSession.getUserGuid());
                    messagesPersonalRuleService.insert(personalRule);
                }
                
            }
        }
        addCallbackParam("msg", l(message));
    }
    
    public MessagesPersonalRule getDataBean() {
        if (dataBean == null) {
            dataBean = new MessagesPersonalRule();
        }
        return dataBean;
    }
    
    public void setDataBean(MessagesPersonalRule dataBean) {
        this.dataBean = dataBean;
    }
    
    @SuppressWarnings("unchecked")
    public void initDynamicChannel() {
        JSONObject rtnJson = new JSONObject();
        List<Map<String, Object>> columnList = new ArrayList<Map<String, Object>>();
        addFirstColumn(columnList);
        List<MessagesChannel> channels = messagesChannelService.listAllChannel();
        // Counts only the non-null channels, so each column's suffix is its position among those
        // channels.
        int i = 0;
        for (MessagesChannel channel : channels) {
            if (channel != null) {
                Map<String, Object> tmpMap = new HashMap<String, Object>();
                tmpMap.put("field", "isdisbled" + i + "");
                tmpMap.put("width", "80");
                tmpMap.put("headerAlign", "center");
                tmpMap.put("align", "center");
                tmpMap.put("name", "isdisbled" + i + "");
                // The checkbox values 1 and 0 match what fetchData writes and what saveAll tests
                // for.
                tmpMap.put("trueValue", 1);
                tmpMap.put("falseValue", 0);
                tmpMap.put("type", "checkboxcolumn");
                tmpMap.put("header", channel.getChannelName());
                columnList.add(tmpMap);
                i++;
            }
        }
        addEndColumn(columnList);
        try {
            rtnJson.put("columns", columnList);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        addCallbackParam("columns", rtnJson.toString());
    }
    
    /**
     * Protected, so a subclass can replace the leading type-name column, which binds the typename
     * key.
     */
    protected void addFirstColumn(List<Map<String, Object>> columnList) {
        Map<String, Object> tmpMap = new HashMap<String, Object>();
        tmpMap.put("field", "typename");
        tmpMap.put("width", "120");
        tmpMap.put("headerAlign", "left");
        tmpMap.put("header", "消息类型");
        columnList.add(tmpMap);
    }
    
    /**
     * An empty hook in this class: it adds no trailing columns unless a subclass overrides it.
     */
    protected void addEndColumn(List<Map<String, Object>> columnList) {
        
    }
}
