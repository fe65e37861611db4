/*
 * Request-scoped controller for the admin grid of all message users. It has optional user-id and
 * user-name filters, which the page binds through getters and setters. The lazily built grid
 * model's fetchData passes those filters and the paging and sort arguments to the user service,
 * then fills in each row's channel name. deleteSelect deletes every row whose guid is selected in
 * that same model and writes one system log entry per deletion.
 */
package com.quaralia.basic.message.user;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.frame.service.message.MessageLogCode;
import com.quaralia.frame.service.message.remind.api.IMessagesChannelService;
import com.quaralia.frame.service.message.remind.api.IMessagesUserService;
import com.quaralia.frame.service.message.remind.entity.MessagesUser;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 消息用户列表界面对应的后台
 * 
 */
@RestController("messagesuserlistaction")
@Scope("request")
public class MessagesUserListAction extends BaseController {
    /**
     * 消息用户业务对象
     */
    @Autowired

    private IMessagesUserService messagesUserService;
    /**
     * 消息渠道业务对象
     */
    @Autowired
    private IMessagesChannelService messagesChannelService;
    /**
     * 消息用户实体对象
     */
    private MessagesUser dataBean;
    /**
     * 查找方式：用户id
     */
    private String userid;
    /**
     * 查找方式：用户姓名
     */
    private String username;
    /**
     * 消息用户数据表格对象
     */
    private DataGridModel<MessagesUser> model;

    @Override
    public void pageLoad() {

    }

    /**
     * 删除数据表格数据
     * 
     * 
     */
    public void deleteSelect() {
        // The selected keys come from the same lazily built model; each key is passed to
        // deleteUserByGuid.
        List<String> select = getDataGridData().getSelectKeys();
        for (String sel : select) {
            messagesUserService.deleteUserByGuid(sel);
            // One log entry is written per deleted guid, naming that guid.
            this.insertSystemLog("删除", MessageLogCode.getInstance().getSubSystemType(), "删除用户信息，用户guid：" + sel);
        }
        // The same message is sent for any number of selected rows, including none.
        addCallbackParam("msg", "成功删除！");
    }

    /**
     * 得到数据表格的数据对象
     * 
     * 
     * @return 页面数据结果的model
     */
    public DataGridModel<MessagesUser> getDataGridData() {
        // Built once per controller instance, so the selection read by deleteSelect belongs to
        // this model.
        if (model == null) {
            model = new DataGridModel<MessagesUser>() {
                @Override
                public List<MessagesUser> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // userid and username are read when fetchData runs, so filter values bound
                    // before the fetch apply to it; null values are passed through as they are.
                    PageData<MessagesUser> users = messagesUserService.paginatorAllMessagesUser(userid, username, first,
                            pageSize, sortField, sortOrder);
                    // The row count comes from the query's total rather than the page size, so the
                    // pager can show every page.
                    this.setRowCount(users.getRowCount());
                    List<MessagesUser> list = users.getList();
                    for (MessagesUser user : list) {
                        // The channel is looked up once to test for it and again to read its name;
                        // rows with an unknown channel id keep their channel name unset.
                        if (messagesChannelService.getChanneByChannelID(user.getChannelID()) != null) {
                            user.setChannelName(
                                    messagesChannelService.getChanneByChannelID(user.getChannelID()).getChannelName());
                        }
                    }
                    return list;
                }

            };

        }
        return model;
    }

    /**
     * 得到消息用户对象实例
     * 
     * 
     * @return 消息用户实例
     */
    public MessagesUser getDataBean() {
        // Created on first access so the page binding never receives null.
        if (dataBean == null) {
            dataBean = new MessagesUser();
        }
        return dataBean;
    }

    /**
     * 消息用户对象实例
     * 
     * 
     * @param dataBean 消息用户对象
     */
    public void setDataBean(MessagesUser dataBean) {
        this.dataBean = dataBean;
    }

    /**
     * 获取消息用户id
     * 
     * 
     * @return 消息用户id
     */
    public String getUserid() {
        return userid;
    }

    /**
     * 设置消息用户id
     * 
     * 
     * @param userid 消息用户id
     */
    public void setUserid(String userid) {
        this.userid = userid;
    }

    /**
     * 获取消息用户名字
     * 
     * 
     * @return 消息用户名字
     */
    public String getUsername() {
        return username;
    }

    /**
     * 设置消息用户名字
     * 
     * 
     * @param username 消息用户名字
     * 
     */
    public void setUsername(String username) {
        this.username = username;
    }
}
