/*
 * Handles the rule list page. A lazily built grid model fetches one page of rules at a time from
 * the service, filtered by the type-guid and enable-state fields bound from the dropdowns. Each
 * row is enriched with a channel name, a type name and an enable label. Rules whose channel no
 * longer resolves are deleted from storage and dropped from the page while it is being built.
 * deleteSelect removes the grid's selected keys one by one and logs each deletion.
 */
package com.quaralia.basic.message.rule;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.frame.service.message.MessageLogCode;
import com.quaralia.frame.service.message.remind.api.IMessagesChannelService;
import com.quaralia.frame.service.message.remind.api.IMessagesRuleService;
import com.quaralia.frame.service.message.remind.api.IMessagesTypeService;
import com.quaralia.frame.service.message.remind.entity.MessagesRule;
import com.quaralia.frame.service.message.remind.entity.MessagesType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 消息规则表列表页面对应的后台
 * 
 * 
 */
@RestController("messagesrulelistaction")
@Scope("request")
public class MessagesRuleListAction extends BaseController
{
    /**
     * The class extends BaseController directly, so it has its own private service references
     * rather than inheriting them from MessagesRuleAction.
     */
    @Autowired
    private IMessagesRuleService messagesRuleService;

    @Autowired
    private IMessagesTypeService messagesTypeService;

    @Autowired
    private IMessagesChannelService messagesChannelService;

    /**
     * 下拉框所用model
     */
    private List<SelectItem> selectTypeModel;

    /**
     * 下拉框所用model
     */
    private List<SelectItem> selectEnableModel;

    /**
     * Lazily created by getDataBean; nothing else in this class reads it.
     */
    private MessagesRule dataBean;

    /**
     * Created once. Its fetchData reads typeGuid and isEnable at call time, so filters changed
     * after creation apply on the next fetch.
     */
    private DataGridModel<MessagesRule> model;

    /**
     * 是否启用查询项
     */
    private String isEnable;

    /**
     * 分类编号
     */
    private String typeGuid;

    @Override
    public void pageLoad() {
    }

    /**
     * 删除选择项数据
     */
    public void deleteSelect() {
        // Each selected guid is deleted and logged separately. An empty selection skips the loop,
        // and the success message is still sent.
        List<String> select = this.getDataGridData().getSelectKeys();
        for (String sel : select) {
            messagesRuleService.deleteRuleByGuid(sel);
            insertSystemLog("删除", MessageLogCode.getInstance().getSubSystemType(), "删除消息规则，rowguid:" + sel);
        }
        addCallbackParam("msg", "成功删除！");
    }

    public DataGridModel<MessagesRule> getDataGridData() {
        if (model == null) {
            model = new DataGridModel<MessagesRule>() {
                @Override
                public List<MessagesRule> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // The grid's paging and sort arguments are passed straight through, together
                    // with the two filter fields.
                    PageData<MessagesRule> rules = messagesRuleService.paginatorAllRules(typeGuid, isEnable, first, pageSize,
                            sortField, sortOrder);
                    List<MessagesRule> list = rules.getList();
                    Iterator<MessagesRule> it = list.iterator();
                    // The total comes from the service before any rows are removed below.
                    this.setRowCount(rules.getRowCount());
                    while (it.hasNext()) {
                        MessagesRule rule = it.next();
                        // A rule whose channel guid no longer resolves is deleted from storage and
                        // removed through the iterator, so the removal is safe during iteration.
                        if (messagesChannelService.getChannelByGuid(rule.getChannelGuid()) != null) {
                            rule.put("channelName",
                                    messagesChannelService.getChannelByGuid(rule.getChannelGuid()).getChannelName());
                        }
                        else {
                            messagesRuleService.deleteRuleByGuid(rule.getRowGuid());
                            it.remove();
                        }
                        // The typeName key is set only when the type exists; otherwise the row has
                        // no type name.
                        if (messagesTypeService.getTypeByGuid(rule.getTypeGuid()) != null) {
                            rule.put("typeName", messagesTypeService.getTypeByGuid(rule.getTypeGuid()).getTypeName());
                        }
                        String enable = "";
                        // 0 maps to disabled and 1 to default enabled; any other value, such as 2,
                        // falls through to the conditional label.
                        if (rule.getIsEnable().intValue() == 0) {
                            enable = "禁用";
                        }
                        else if (rule.getIsEnable().intValue() == 1) {
                            enable = "默认启用";
                        }
                        else {
                            enable = "条件启用";
                        }
                        rule.put("enable", enable);
                    }
                    return list;
                }
            };
        }
        return model;
    }

    /**
     * 下拉框的Model
     * 
     * @return
     */
    public List<SelectItem> getSelectTypeModel() {
        if (selectTypeModel == null) {
            selectTypeModel = new ArrayList<SelectItem>();
            List<MessagesType> typeList = messagesTypeService.listAllType();
            // A leading option with an empty value stands for all categories and is followed by
            // one option per type.
            selectTypeModel.add(new SelectItem("", "所有类别"));
            for (MessagesType type : typeList) {
                selectTypeModel.add(new SelectItem(type.getRowGuid(), type.getTypeName()));
            }
        }
        return selectTypeModel;
    };

    /**
     * 下拉框的Model
     * 
     * @return
     */
    public List<SelectItem> getSelectEnableModel() {
        if (selectEnableModel == null) {
            selectEnableModel = new ArrayList<SelectItem>();
            // The empty-string value means no filter on enable state; 0, 1 and 2 are the stored
            // codes.
            selectEnableModel.add(new SelectItem("", "所有"));
            selectEnableModel.add(new SelectItem(0, "禁用"));
            selectEnableModel.add(new SelectItem(1, "默认启用"));
            selectEnableModel.add(new SelectItem(2, "有条件启用"));
        }
        return selectEnableModel;
    }

    public MessagesRule getDataBean() {
        if (dataBean == null) {
            dataBean = new MessagesRule();
        }
        return dataBean;
    }

    public void setDataBean(MessagesRule dataBean) {
        this.dataBean = dataBean;
    }

    public String getIsEnable() {
        return isEnable;
    }

    public void setIsEnable(String isEnable) {
        this.isEnable = isEnable;
    }

    public String getTypeGuid() {
        return typeGuid;
    }

    /**
     * Despite the parameter name, the value stored here is the selected type's guid, which
     * fetchData uses as a filter.
     */
    public void setTypeGuid(String typeName) {
        this.typeGuid = typeName;
    }
}
