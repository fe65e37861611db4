/*
 * Reads a user's personal page and message preferences, writes them back, and exposes them to the
 * page through getters and setters. pageLoad fills each field from the user's own config entry
 * first. For the message-sound, grid-adjust and page-size settings it then falls back to the
 * frame-wide config, and every field ends on a hard-coded default. save persists four of the
 * fields in one batch and logs the change. The message-center max and sort flags are instead
 * written at once by changeMsgCenterMax and changeMsgSort. Message reminder settings are passed
 * through messageService as raw strings.
 */
package com.quaralia.basic.controller.sysconf.personalset;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.util.FrameUserConfigUtil;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.message.remind.api.IMessagesMessageService;
import com.quaralia.frame.service.metadata.MetaDataLogCode;
import com.quaralia.frame.service.metadata.systemparameters.api.IUserConfigService;
import com.quaralia.frame.service.metadata.systemparameters.entity.FrameUserConfig;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("mypagesettingaction")
@Scope("request")
public class MyPageSettingAction extends BaseController
{
    /**
     * 消息提示设置
     */
    private Boolean messagesound;

    /**
     * 列表默认分页条数
     */
    private Integer pageSize;

    /**
     * 是否自动调整表格分页大小
     */
    private Boolean adjustGridPageSize;

    /**
     * 字体大小
     */
    private Double fontSize;

    /**
     * Built lazily by getPageSizeModel. Because the controller is request-scoped, the list is
     * built at most once per request.
     */
    private List<SelectItem> pageSizeModel;

    /**
     * 消息中心是否最大化（"1" 为是，否则为 "0"）
     */
    private String isMsgCenterMaxSize;

    /**
     * 消息中心排序方式（asc 或 desc）
     */
    private String msgCenterOrder;

    @Autowired
    private IUserConfigService userConfigService;

    @Autowired
    private IMessagesMessageService messageService;

    @Override
    public void pageLoad() {
        // Resolves the message-sound setting. A user entry wins; Boolean.valueOf turns any value
        // other than "true" (ignoring case) into false.
        FrameUserConfig messageSoundConfig = this.userConfigService.getConfigValueDetail(userSession.getUserGuid(),
                "message_sound");
        if (messageSoundConfig != null) {
            this.messagesound = Boolean.valueOf(messageSoundConfig.getConfigValue());
        }
        else {
            // With no user entry, the default is true unless the frame config is exactly "false".
            // A missing or blank frame value therefore gives true.
            this.messagesound = !"false".equals(ConfigUtil.getFrameConfigPropertiesPrior("message_sound"));
        }

        FrameUserConfig gridPageSize = this.userConfigService.getConfigValueDetail(userSession.getUserGuid(),
                "grid_adjust_pagesize");
        if (gridPageSize != null) {
            this.adjustGridPageSize = Boolean.valueOf(gridPageSize.getConfigValue());
        }
        else {
            // The default is the reverse of message sound: it is false unless the frame config is
            // exactly "true".
            this.adjustGridPageSize = "true".equals(ConfigUtil.getFrameConfigPropertiesPrior("grid_adjust_pagesize"));
        }

        FrameUserConfig personFontSize = this.userConfigService.getConfigValueDetail(userSession.getUserGuid(),
                "ui_fontsize");
        if (personFontSize != null) {
            // Double.valueOf throws when the stored value is not numeric. It also throws for a
            // null value, so a user entry whose value is null fails here.
            this.fontSize = Double.valueOf(personFontSize.getConfigValue());
        }
        else {
            // With no user entry, the size is 1.0.
            this.fontSize = 1d;
        }

        // Page size is resolved in order: user value, then frame value, then 10. For example, a
        // blank user value and a frame value of "20" give 20. Integer.parseInt throws for a
        // non-numeric string at either level.
        String config = this.userConfigService.getConfigValue(userSession.getUserGuid(), "ui_grid_pagesize");
        String frameConfig = ConfigUtil.getFrameConfigPropertiesPrior("ui_grid_pagesize");
        if (StringUtil.isBlank(config)) {
            if (StringUtil.isBlank(frameConfig)) {
                this.pageSize = 10;
            }
            else {
                this.pageSize = Integer.parseInt(frameConfig);
            }
        }
        else {
            this.pageSize = Integer.parseInt(config);
        }
        this.isMsgCenterMaxSize = this.userConfigService.getConfigValue(userSession.getUserGuid(),
                "isMsgCenterMaxSize");
        // Any value other than "1", including null, is normalized to "0".
        if (!"1".equals(this.isMsgCenterMaxSize)) {
            this.isMsgCenterMaxSize = "0";
        }
        this.msgCenterOrder = this.userConfigService.getConfigValue(userSession.getUserGuid(), "msgCenterOrder");
        // Any value other than "asc", including null, is normalized to "desc".
        if (!"asc".equals(this.msgCenterOrder)) {
            this.msgCenterOrder = "desc";
        }
    }

    /**
     * Writes the four fields that the page bound back onto this instance. A field left null is
     * stored as the string "null" by String.valueOf. The message-center flags are not written
     * here.
     */
    public void save() {
        String userGuid = userSession.getUserGuid();
        FrameUserConfigUtil configutil = new FrameUserConfigUtil();
        configutil.updateFrameUserConfig(userGuid, "message_sound", String.valueOf(this.messagesound), "");
        configutil.updateFrameUserConfig(userGuid, "grid_adjust_pagesize", String.valueOf(this.adjustGridPageSize), "");
        configutil.updateFrameUserConfig(userGuid, "ui_grid_pagesize", String.valueOf(this.pageSize), "");
        configutil.updateFrameUserConfig(userGuid, "ui_fontsize", String.valueOf(this.fontSize), "");
        // Records one modify log entry against Frame_UserConfig after all four writes.
        insertSystemLog("修改", MetaDataLogCode.getInstance().getSubSystemType(), "设置待办是否提醒",
                "Frame_UserConfig");
        // The client receives a localized message and a success flag.
        addCallbackParam("msg", l("保存成功"));
        addCallbackParam("success", "success");
    }

    public java.util.List<SelectItem> getPageSizeModel() {
        if (pageSizeModel == null) {
            pageSizeModel = new ArrayList<>();
            pageSizeModel.add(new SelectItem(Integer.valueOf(5), "5"));
            pageSizeModel.add(new SelectItem(Integer.valueOf(10), "10"));
            pageSizeModel.add(new SelectItem(Integer.valueOf(15), "15"));
            pageSizeModel.add(new SelectItem(Integer.valueOf(20), "20"));
            pageSizeModel.add(new SelectItem(Integer.valueOf(30), "30"));
            pageSizeModel.add(new SelectItem(Integer.valueOf(50), "50"));
            pageSizeModel.add(new SelectItem(Integer.valueOf(100), "100"));
        }
        return pageSizeModel;
    }

    // ---------消息提醒设置 START---------------------
    public String getMessageSetting() {
        return messageService.getMessageSetting(userSession.getUserGuid());
    }

    public void saveMessageSetting() {
        // Nothing is saved when the "data" parameter is absent.
        String data = getRequestParameter("data");
        if (data != null) {
            String query = getRequestParameter("query");
            String detailData = "saveDetailData";
            // The "query" parameter selects detail or master data. Any other value saves nothing.
            if (detailData.equals(query)) {
                messageService.saveMessageDetailData(data, userSession.getUserGuid());
            }
            String masterData = "saveMasterData";
            if (masterData.equals(query)) {
                messageService.saveMessageMasterData(data, userSession.getUserGuid());
            }
        }
        // The success flag is sent even when nothing was saved.
        addCallbackParam("success", "success");
    }
    // ---------消息提醒设置 END---------------------

    public void changeMsgCenterMax(String config) {
        // A blank value is ignored and no callback parameter is added. Other values are stored as
        // given, and pageLoad normalizes them on the next read.
        if (StringUtil.isNotBlank(config)) {
            this.userConfigService.updateUserConfig(userSession.getUserGuid(), "isMsgCenterMaxSize", config);
            this.addCallbackParam("success", "success");
        }
    }

    public void changeMsgSort(String config) {
        if (StringUtil.isNotBlank(config)) {
            // Same rule as changeMsgCenterMax: blank input writes nothing and returns no success
            // flag.
            this.userConfigService.updateUserConfig(userSession.getUserGuid(), "msgCenterOrder", config);
            this.addCallbackParam("success", "success");
        }
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    public Boolean getMessagesound() {
        return messagesound;
    }

    public void setMessagesound(Boolean messagesound) {
        this.messagesound = messagesound;
    }

    public Boolean getAdjustGridPageSize() {
        return adjustGridPageSize;
    }

    public void setAdjustGridPageSize(Boolean adjustGridPageSize) {
        this.adjustGridPageSize = adjustGridPageSize;
    }

    public String getIsMsgCenterMaxSize() {
        return isMsgCenterMaxSize;
    }

    public void setIsMsgCenterMaxSize(String isMsgCenterMaxSize) {
        this.isMsgCenterMaxSize = isMsgCenterMaxSize;
    }

    public String getMsgCenterOrder() {
        return msgCenterOrder;
    }

    public void setMsgCenterOrder(String msgCenterOrder) {
        this.msgCenterOrder = msgCenterOrder;
    }

    public Double getFontSize() {
        return fontSize;
    }

    public void setFontSize(Double fontSize) {
        this.fontSize = fontSize;
    }

}
