/*
 * Request-scoped controller for a grid where the logged-in user views and edits their own
 * message-channel settings. getDataGridData lazily builds one grid model. Its fetchData pages
 * through message-user records, passing the session user's guid as the first filter and null as
 * the name, and fills in each row's channel name. saveAll walks the rows bound from the page and
 * reloads each stored record by its row guid. It writes back only rows that the session user owns
 * and whose channel data changed, all stamped with one shared time.
 */
package com.quaralia.basic.message.user;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.frame.service.message.remind.api.IMessagesChannelService;
import com.quaralia.frame.service.message.remind.api.IMessagesUserService;
import com.quaralia.frame.service.message.remind.entity.MessagesUser;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 消息个人设置列表界面对应的后台
 */
@RestController("messagesprivateuserlistaction")
@Scope("request")
public class MessagesPrivateUserListAction extends BaseController {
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
     * 数据表格对象
     */
    private DataGridModel<MessagesUser> model;

    @Override
    public void pageLoad() {

    }

    /**
     * 得到数据表格对象
     * 
     * @return
     */
    public DataGridModel<MessagesUser> getDataGridData() {
        // Built once per controller instance, so saveAll's getWrappedData reads the same model
        // that fetchData filled.
        if (model == null) {
            model = new DataGridModel<MessagesUser>() {
                @Override
                public List<MessagesUser> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // first is a row offset, so first=20 with pageSize=10 asks for the third page.
                    PageData<MessagesUser> users = messagesUserService
                            .paginatorAllMessagesUser(userSession.getUserGuid(), null, first, pageSize, sortField, sortOrder);
                    // The row count comes from the query's total rather than the page size, so the
                    // pager can show every page.
                    this.setRowCount(users.getRowCount());
                    List<MessagesUser> list = users.getList();
                    for (MessagesUser user : list) {
                        // The channel is looked up once to test for it and again to read its name;
                        // rows whose channel id matches no channel keep their channel name unset.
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
     * 保存全部修改的信息
     */
    public void saveAll() {

        String message = "修改成功";
        // These are the rows as bound back from the page, so they may carry edited channel data.
        List<MessagesUser> mainList = getDataGridData().getWrappedData();
        // One Date is shared by every row updated in this call.
        Date now = new Date();
        String userGuid = userSession.getUserGuid();
        for (MessagesUser item : mainList) {
            // The stored copy, found by the row's guid, is the reference for both the ownership
            // check and the change check.
            MessagesUser stored = messagesUserService.getUserByUserGuid(item.getRowGuid());
            // 只处理属于当前用户的记录
            if (stored == null || userGuid == null || !userGuid.equals(stored.getUserID())
                    || !userGuid.equals(item.getUserID())) {
                // Skips the row when there is no stored record or no session user, or when either
                // the stored or the submitted user id differs from the session user. Checking both
                // ids stops a row from being moved to another user and stops another user's record
                // from being changed.
                continue;
            }
            String channelData = stored.getUserChannelData();
            // 原先渠道没数据的情况
            if (channelData == null) {
                // Stored null and submitted null counts as unchanged, so nothing is written.
                if (item.getUserChannelData() != null) {
                    item.setLastUpdateTime(now);
                    messagesUserService.updateUser(item);
                }
            }
            else {
                // 原先有数据
                if (!channelData.equals(item.getUserChannelData())) {
                    // Stored "a" with submitted "b" is written, and so is stored "a" with
                    // submitted null, since "a".equals(null) is false; an equal value skips the
                    // write.
                    item.setLastUpdateTime(now);
                    messagesUserService.updateUser(item);
                }
            }
        }
        // The same message is sent whether rows were updated, unchanged or skipped.
        addCallbackParam("msg", l(message));
    }

    /**
     * 得到消息用户实体对象或实例化一个
     * 
     * @return
     */
    public MessagesUser getDataBean() {
        // Created on first access so the page binding never receives null.
        if (dataBean == null) {
            dataBean = new MessagesUser();
        }
        return dataBean;
    }

    /**
     * 设置消息用户实体对象
     * 
     * @param dataBean 消息用户实体对象
     */
    public void setDataBean(MessagesUser dataBean) {
        this.dataBean = dataBean;
    }

}
