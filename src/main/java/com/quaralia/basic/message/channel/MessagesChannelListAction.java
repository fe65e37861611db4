/*
 * Backs the request-scoped channel list page. A lazily created data grid pages channels through
 * IMessagesChannelService using the channelID and channelName filter fields, adds a readable
 * table-back label to each row, and supports bulk deletion of selected rows. importFrameUser fills
 * a channel's MessagesUser records from the user tables, choosing users and per-user channel data
 * from the channel's initial user table and field settings. The channelID field is shared: it is
 * the grid filter and is also overwritten by importFrameUser from the request. defense wraps a
 * tampering check and never passes the channelID component to the data-source check.
 */
package com.quaralia.basic.message.channel;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.controller.authorize.DataSourceTamperedDefense;
import com.quaralia.basic.controller.authorize.IAuthorize;
import com.quaralia.core.dto.Component;
import com.quaralia.core.dto.RequestContext;
import com.quaralia.core.dto.base.Field;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.frame.service.message.MessageLogCode;
import com.quaralia.frame.service.message.remind.api.IMessagesChannelService;
import com.quaralia.frame.service.message.remind.api.IMessagesUserService;
import com.quaralia.frame.service.message.remind.config.MessagesRemindEnum;
import com.quaralia.frame.service.message.remind.entity.MessagesChannel;
import com.quaralia.frame.service.message.remind.entity.MessagesUser;
import com.quaralia.frame.service.organ.user.api.IUserServiceInternal;
import com.quaralia.frame.service.organ.user.entity.FrameUser;
import com.quaralia.frame.service.organ.user.entity.FrameUserExtendInfo;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("messageschannellistaction")
@Scope("request")
public class MessagesChannelListAction extends BaseController
{
    @Autowired
    private IMessagesChannelService messagesChannelService;
    @Autowired
    private IMessagesUserService messagesUserService;
    @Autowired
    private IUserServiceInternal userService;

    private MessagesChannel dataBean;

    /**
     * 绑定的Model
     */
    private DataGridModel<MessagesChannel> model;
    /**
     * Bound filter values passed as-is to paginatorAllChannel on every grid fetch.
     */
    private String channelID;
    private String channelName;

    @Override
    public void pageLoad() {

    }

    @Override
    public String defense(IAuthorize handler, RequestContext requestContext, String pageUrl) {
        String result = null;
        if (handler instanceof DataSourceTamperedDefense) {
            for (Component item : requestContext.getComponents()) {
                if ("channelID".equalsIgnoreCase(item.getId())) {
                    result = "true";
                    continue;
                }
                result = ((DataSourceTamperedDefense) handler).dataSource(item, requestContext, pageUrl);
            }
            if (result == null) {
                result = "";
            }

            result += "epoint_personalized_epoint";
            return result;
        }
        return result;
    }

    public void deleteSelect() {
        // Keys of the rows ticked in the grid. Each one is deleted and logged separately, with its
        // row guid in the log text.
        List<String> select = getDataGridData().getSelectKeys();//getSelectKeys()选择行的key
        for (String sel : select) {
            messagesChannelService.deleteChannelByGuid(sel);
            insertSystemLog("删除", MessageLogCode.getInstance().getSubSystemType(), "删除渠道，rowguid:" + sel);
        }
        addCallbackParam("msg", "成功删除！");
    }

    public DataGridModel<MessagesChannel> getDataGridData() {
        // Created once per request and reused; fetchData runs for each page the grid asks for.
        if (model == null) {
            model = new DataGridModel<MessagesChannel>() {

                @Override
                public List<MessagesChannel> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    PageData<MessagesChannel> channels = messagesChannelService.paginatorAllChannel(channelID,
                            channelName, first, pageSize, sortField, sortOrder);

                    // The row count from the service drives the grid's paging, separately from the
                    // size of the returned page.
                    setRowCount(channels.getRowCount());
                    List<MessagesChannel> list = channels.getList();
                    for (MessagesChannel channel : list) {
                        String tableBack = "";
                        // Maps the table-back code to a label: 0 is not supported, 1 is supported
                        // by default, and any other value, 2 included, is conditionally supported.
                        // intValue means a null code would throw here, which is why the edit
                        // page's save defaults it to 1.
                        if (channel.getIsEnableTableBack().intValue() == 0) {
                            tableBack = "不支持";
                        }
                        else if (channel.getIsEnableTableBack().intValue() == 1) {
                            tableBack = "默认支持";
                        }
                        else {
                            tableBack = "有条件支持";
                        }
                        // A mobile channel with no extend config page gets a default page path,
                        // and it is saved at once, so loading the grid can write to the database.
                        // Later fetches find the path set and skip this step.
                        if (channel.getChannelID().equals(MessagesRemindEnum.ChannelID.mobile.getValue())
                                && StringUtil.isBlank(channel.getExtendConfigPage())) {
                            channel.setExtendConfigPage("framemanager/mobile/message/mobilemessageconfig");
                            messagesChannelService.update(channel);
                        }
                        // Extra "tableback" column carried on the row bean alongside the entity's
                        // own fields.
                        channel.put("tableback", tableBack);
                    }
                    // Rebuilt on each fetch; puts the extendattr and extendconfigpage fields in
                    // the grid's allow-field-sync set.
                    Set<Field> allowFieldSyncSet = new HashSet<>();
                    allowFieldSyncSet.add(new Field("extendattr"));
                    allowFieldSyncSet.add(new Field("extendconfigpage"));
                    setAllowFieldSyncSet(allowFieldSyncSet);
                    return list;
                }
            };
        }
        return model;
    }

    public void importFrameUser() {
        // Overwrites the grid's channelID filter field with the request value. The channel must
        // exist, since its settings are read without a null check.
        channelID = getRequestParameter("channelid");
        MessagesChannel channel = messagesChannelService.getChanneByChannelID(channelID);
        String table = channel.getInitUserTable();
        String field = channel.getInitUserField();
        // A blank field means the channel has no initial user settings, so nothing is imported.
        if (StringUtil.isBlank(field)) {
            addCallbackParam("msg", "无初始化信息");
            return;
        }

        MessagesUser messagesUser = null;
        // "EMPTY" (in any case) imports every FrameUser with no channel data. It is checked before
        // the table, so the table setting is ignored on this path.
        if ("EMPTY".equalsIgnoreCase(field)) {
            List<FrameUser> frameusers = userService.listAllUser();
            if (frameusers == null) {
                addCallbackParam("msg", "无初始化信息");
                return;

            }
            // One timestamp serves the whole batch, so every row touched in this run shares the
            // same update and add time.
            Date now = new Date();
            for (FrameUser frameUser : frameusers) {
                messagesUser = messagesUserService.getMessagesUser(frameUser.getUserGuid(), channelID);
                // Upsert keyed by user guid and channel ID. An existing record keeps its row guid
                // and add time and only gets a new name, time and cleared channel data. A new
                // record gets a fresh UUID and both times.
                if (messagesUser != null) {
                    messagesUser.setUserName(frameUser.getDisplayName());
                    messagesUser.setLastUpdateTime(now);
                    messagesUser.setUserChannelData(null);

                    messagesUserService.updateUser(messagesUser);
                }
                else {

                    messagesUser = new MessagesUser();
                    messagesUser.setRowGuid(UUID.randomUUID().toString());
                    messagesUser.setUserID(frameUser.getUserGuid());
                    messagesUser.setUserName(frameUser.getDisplayName());
                    messagesUser.setChannelID(channelID);

                    messagesUser.setUserChannelData(null);
                    messagesUser.setAddDateTime(now);
                    messagesUser.setLastUpdateTime(now);

                    messagesUserService.insertUser(messagesUser);
                }

            }
            addCallbackParam("msg", "导入成功");
            return;

        }
        // From here on, the field names a column of the chosen table, read for each user with
        // get(field).
        if (StringUtil.isBlank(table)) {
            addCallbackParam("msg", "无初始化信息");
            return;
        }
        String channelData;
        // Extend-info path: users whose field value is null or blank are skipped, so only users
        // with data for this channel get a record. The name is looked up by user guid, since the
        // extend-info row supplies only the guid and the field.
        if ("frameuserextendinfo".equalsIgnoreCase(table)) {
            List<FrameUserExtendInfo> frameusers = userService.listAllFrameUserExtendInfo();
            if (frameusers == null) {
                addCallbackParam("msg", "无初始化信息");
                return;
            }
            Date now = new Date();
            for (FrameUserExtendInfo frameUser : frameusers) {
                // A null value becomes "" and is then skipped by the blank check; any other value
                // is stored through toString.
                Object fieldValue = frameUser.get(field);
                channelData = fieldValue == null ? "" : fieldValue.toString();
                if (StringUtil.isNotBlank(channelData)) {
                    String username = userService.getUserNameByUserGuid(frameUser.getUserGuid());
                    messagesUser = messagesUserService.getMessagesUser(frameUser.getUserGuid(), channelID);
                    if (messagesUser != null) {
                        messagesUser.setUserName(username);
                        messagesUser.setLastUpdateTime(now);
                        messagesUser.setUserChannelData(channelData);

                        messagesUserService.updateUser(messagesUser);
                    }
                    else {

                        messagesUser = new MessagesUser();
                        messagesUser.setRowGuid(UUID.randomUUID().toString());
                        messagesUser.setUserID(frameUser.getUserGuid());
                        messagesUser.setUserName(username);
                        messagesUser.setChannelID(channelID);

                        messagesUser.setUserChannelData(channelData);
                        messagesUser.setAddDateTime(now);
                        messagesUser.setLastUpdateTime(now);

                        messagesUserService.insertUser(messagesUser);
                    }
                }
            }

        }
        else if ("frameuser".equalsIgnoreCase(table)) {
            // Same upsert as the extend-info path, but the field is read from FrameUser itself.
            // Names still come from getUserNameByUserGuid rather than the display name used on the
            // "EMPTY" path.
            List<FrameUser> frameusers = userService.listAllUser();
            if (frameusers == null) {
                addCallbackParam("msg", "无初始化信息");
                return;

            }
            Date now = new Date();
            for (FrameUser frameUser : frameusers) {
                Object fieldValue = frameUser.get(field);
                channelData = fieldValue == null ? "" : fieldValue.toString();
                if (StringUtil.isNotBlank(channelData)) {
                    String username = userService.getUserNameByUserGuid(frameUser.getUserGuid());
                    messagesUser = messagesUserService.getMessagesUser(frameUser.getUserGuid(), channelID);
                    if (messagesUser != null) {
                        messagesUser.setUserName(username);
                        messagesUser.setLastUpdateTime(now);
                        messagesUser.setUserChannelData(channelData);

                        messagesUserService.updateUser(messagesUser);
                    }
                    else {

                        messagesUser = new MessagesUser();
                        messagesUser.setRowGuid(UUID.randomUUID().toString());
                        messagesUser.setUserID(frameUser.getUserGuid());
                        messagesUser.setUserName(username);
                        messagesUser.setChannelID(channelID);

                        messagesUser.setUserChannelData(channelData);
                        messagesUser.setAddDateTime(now);
                        messagesUser.setLastUpdateTime(now);

                        messagesUserService.insertUser(messagesUser);
                    }
                }
            }
        }
        // Reached by both table paths, including when no user had a value and nothing was written.
        addCallbackParam("msg", "导入成功");

    }

    /**
     * 渠道列表
     * 
     * @return List<MessagesChannel>
     */
    public List<MessagesChannel> getChannelIdAll() {
        return messagesChannelService.listAllChannel();
    }

    /**
     * @return the dataBean
     */
    public MessagesChannel getDataBean() {
        // Created on first access, so page bindings get an empty channel rather than null.
        if (dataBean == null) {
            dataBean = new MessagesChannel();
        }
        return dataBean;
    }

    /**
     * @param dataBean
     *            the dataBean to set
     */
    public void setDataBean(MessagesChannel dataBean) {
        this.dataBean = dataBean;
    }

    public String getChannelID() {
        return channelID;
    }

    public void setChannelID(String channelID) {
        this.channelID = channelID;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

}
