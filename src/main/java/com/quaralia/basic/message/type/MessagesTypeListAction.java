/*
 * Backs the message type list, which has three actions. It shows a paged grid filtered by typeID
 * and typeName, deletes selected types together with their rules, and does a test send that
 * reports which channels carry messages of a type for the current user. The grid model is built
 * once, and deleteSelect reuses it to read the selected keys. Defense hooks the tamper check over
 * each request component and treats a component whose id is typeId as already passing.
 */
package com.quaralia.basic.message.type;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.controller.authorize.DataSourceTamperedDefense;
import com.quaralia.basic.controller.authorize.IAuthorize;
import com.quaralia.core.dto.Component;
import com.quaralia.core.dto.RequestContext;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.frame.service.message.MessageLogCode;
import com.quaralia.frame.service.message.remind.api.IMessagesChannelService;
import com.quaralia.frame.service.message.remind.api.IMessagesRemindService;
import com.quaralia.frame.service.message.remind.api.IMessagesRuleService;
import com.quaralia.frame.service.message.remind.api.IMessagesTypeService;
import com.quaralia.frame.service.message.remind.api.IMessagesUserService;
import com.quaralia.frame.service.message.remind.entity.MessagesChannel;
import com.quaralia.frame.service.message.remind.entity.MessagesRule;
import com.quaralia.frame.service.message.remind.entity.MessagesType;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 消息类型信息列表界面对应的后台
 *
 */
@RestController("messagestypelistaction")
@Scope("request")
public class MessagesTypeListAction extends BaseController
{

    /**
     * 消息类型接口
     */
    @Autowired
    private IMessagesTypeService messagesTypeService;

    /**
     * 消息规则接口
     */
    @Autowired
    private IMessagesRuleService messagesRuleService;


    /**
     * 消息类型实体bean
     */
    private MessagesType dataBean;

    /**
     * 消息类型查询列表
     */
    private DataGridModel<MessagesType> model;

    /**
     * Filter values bound from the page. The grid's fetchData reads them when it runs, so they
     * must be set before then.
     */
    private String typeID;
    private String typeName;

    @Override
    public void pageLoad() {

    }

    @Override
    public String defense(IAuthorize handler, RequestContext requestContext, String pageURL) {
        // Stays null, and is returned as null, when the handler is not a
        // DataSourceTamperedDefense.
        String result = null;
        if (handler instanceof DataSourceTamperedDefense) {
            // The result is reassigned for each component, so the returned value reflects the last
            // one. For example, components [grid, typeId] give "true" plus the suffix.
            for (Component item : requestContext.getComponents()) {
                // The id match ignores case, so TypeID or TYPEID also counts.
                if ("typeId".equalsIgnoreCase(item.getId())) {
                    result = "true";
                }
                else {
                    result = ((DataSourceTamperedDefense) handler).dataSource(item, requestContext, pageURL);
                }
            }
            // No components, or a null from dataSource, becomes an empty string before the fixed
            // suffix is appended.
            if (result == null) {
                result = "";
            }
            result += "epoint_personalized_epoint";

        }
        return result;
    }

    /**
     * 删除所选
     */
    public void deleteSelect() {
        // Keys come from the grid's current selection. With none selected, nothing is deleted but
        // the success message is still sent.
        List<String> select = getDataGridData().getSelectKeys();
        for (String sel : select) {
            // Rules returned by listEnabledRuls for the type are deleted first, each logged by its
            // row guid. A null or empty list skips this step.
            List<MessagesRule> messagesRules = messagesRuleService.listEnabledRuls(sel);
            if (messagesRules != null && messagesRules.isEmpty() == false) {
                for (MessagesRule rule : messagesRules) {
                    messagesRuleService.deleteRuleByGuid(rule.getRowGuid());
                    insertSystemLog("删除", MessageLogCode.getInstance().getSubSystemType(),
                            "删除消息规则，rowguid:" + rule.getRowGuid());

                }
            }

            // The type itself is deleted after its rules, and each deletion is logged with its
            // guid.
            messagesTypeService.deleteByGuid(sel);
            insertSystemLog("删除", MessageLogCode.getInstance().getSubSystemType(), "删除消息类型,唯一标识：" + sel);
        }

        addCallbackParam("msg", "成功删除！");
    }

    /**
     * 消息类型grid
     *
     * @return
     */
    public DataGridModel<MessagesType> getDataGridData() {
        // Created once per instance. The anonymous fetchData reads the typeID and typeName fields
        // at fetch time, not when the model is built.
        if (model == null) {
            model = new DataGridModel<MessagesType>() {
                @Override
                public List<MessagesType> fetchData(final int first, final int pageSize, final String sortField,
                        final String sortOrder) {
                    // The service returns one page plus the total row count. That total is set on
                    // the model so the grid can size its paging, and the page rows are returned.
                    PageData<MessagesType> types = messagesTypeService.paginatorAllType(typeID, typeName, first,
                            pageSize, sortField, sortOrder);

                    this.setRowCount(types.getRowCount());
                    return types.getList();

                }

            };
        }
        return model;
    }

    /**
     * A blank guid or an unknown type does nothing and sends no callback message.
     */
    public void sendMessage(String guid) {
        if (StringUtil.isNotBlank(guid)) {
            MessagesType type = messagesTypeService.getTypeByGuid(guid);
            if (type != null) {
                IMessagesRemindService messagesRemindService = ContainerFactory.getContainInfo()
                        .getComponent(IMessagesRemindService.class);
                IMessagesUserService messagesUserService = ContainerFactory.getContainInfo()
                        .getComponent(IMessagesUserService.class);
                // The channel map is resolved from the current user's display name and the type
                // ID. Only its keys, the channel guids, are used.
                Map<String, String> channelMap = messagesUserService.getFinalChannelMap(userSession.getDisplayName(),
                        type.getTypeID(), null);
                StringBuilder channelNames = new StringBuilder();
                // Names of channels that resolve are joined with a trailing semicolon each, for
                // example "A;B;", and guids with no channel are skipped. A non-null map, even an
                // empty one, triggers one test send. A null map sends nothing and reports the
                // no-channel text.
                if (channelMap != null) {
                    IMessagesChannelService channelService = ContainerFactory.getContainInfo()
                            .getComponent(IMessagesChannelService.class);
                    for (String channelGuid : channelMap.keySet()) {
                        MessagesChannel channel = channelService.getChannelByGuid(channelGuid);
                        if (channel != null) {
                            channelNames.append(channel.getChannelName() + ";");
                        }
                    }
                    // The current user is both sender and receiver. A random guid is passed for
                    // each call, and the app key is read from frame configuration.
                    messagesRemindService.sendMessage("模拟发送", userSession.getUserGuid(), userSession.getUserGuid(),
                            userSession.getDisplayName(), type.getTypeID(), "https://office.example", "0", "hello world",
                            "", null, UUID.randomUUID().toString(), null, null, null, null, null,
                            ConfigUtil.getFrameConfigPropertiesPrior("soa_local_appkey"), null);
                }
                else {
                    channelNames.append("无渠道可发送");
                }
                addCallbackParam("msg", "操作成功！发送渠道有:" + channelNames.toString());
            }
        }
    }

    /**
     * Returns the unpaged list of every type from the service.
     */
    public List<MessagesType> getTypeIdList() {
        return messagesTypeService.listAllType();
    }


    /**
     * Lazily creates an empty bean so callers never receive null.
     */
    public MessagesType getDataBean() {
        if (dataBean == null) {
            dataBean = new MessagesType();
        }
        return dataBean;
    }

    public void setDataBean(MessagesType dataBean) {
        this.dataBean = dataBean;
    }

    public String getTypeID() {
        return typeID;
    }

    public void setTypeID(String typeID) {
        this.typeID = typeID;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

}
