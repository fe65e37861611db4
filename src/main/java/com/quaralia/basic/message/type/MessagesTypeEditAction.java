/*
 * Edits an existing message type identified by the guid request parameter. Page load fetches the
 * record and, when attachments exist under that guid, sends the first one to the page as a base64
 * data URI. The upload model and the delete act on attachments keyed by the bean's row guid. Save
 * re-derives the big icon from whatever attachment remains before updating. Save applies the same
 * colour and uniqueness checks as creation, but excludes the record's own row from the duplicate
 * lookup.
 */
package com.quaralia.basic.message.type;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.controller.RightRelation;
import com.quaralia.basic.faces.fileupload.AttachHandler9;
import com.quaralia.basic.faces.fileupload.AttachStorage;
import com.quaralia.basic.faces.fileupload.FileUploadModel9;
import com.quaralia.basic.faces.tree.DefaultFileUploadHandlerImpl9;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.utils.code.Base64Util;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.regex.RegexValidateUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.attach.api.IAttachService;
import com.quaralia.frame.service.attach.entity.FrameAttachInfo;
import com.quaralia.frame.service.attach.entity.FrameAttachStorage;
import com.quaralia.frame.service.message.MessageLogCode;
import com.quaralia.frame.service.message.remind.api.IMessagesTypeService;
import com.quaralia.frame.service.message.remind.entity.MessagesType;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 系统消息提醒-消息类型修改页面 uiaccess
 */
@RestController("messagestypeeditaction")
@Scope("request")
@RightRelation(MessagesTypeListAction.class)
public class MessagesTypeEditAction extends BaseController
{

    /**
     * 消息类型
     */
    @Autowired
    private IMessagesTypeService messagesTypeService;

    /**
     * 消息类型实体bean
     */
    private MessagesType dataBean = null;

    /**
     * 附件管理器
     */

    private IAttachService attachService = ContainerFactory.getContainInfo().getComponent(IAttachService.class);

    @Override
    public void pageLoad() {
        String guid = getRequestParameter("guid");
        dataBean = messagesTypeService.getTypeByGuid(guid);
        // The small icon is returned only when a record was found and its value is non-blank.
        if (dataBean != null && StringUtil.isNotBlank(dataBean.getSmallIcon())) {
            addCallbackParam("smallIcon", dataBean.getSmallIcon());
        }
        // Attachments are looked up here by the request guid. The upload handler, delete and save
        // use the bean's row guid instead.
        List<FrameAttachInfo> attaches = attachService.getAttachInfoListByGuid(guid);
        if (!attaches.isEmpty()) {
            // The content type here comes from the attachment info, whereas the upload handler
            // takes it from the storage object.
            FrameAttachStorage storage = attachService.getAttach(attaches.get(0).getAttachGuid());
            addCallbackParam("signPicture",
                    "data:" + attaches.get(0).getContentType() + ";base64,"
                            + Base64Util.encode(FileManagerUtil.getContentFromInputStream(storage.getContent())));
        }
        // When no record matches, an empty bean replaces null, so the later getters and save do
        // not dereference null. The attachment lookup above has already run with the request guid.
        if (dataBean == null) {
            dataBean = new MessagesType();
        }
    }

    /**
     * Built lazily by getFileUploadModel2 on first request, after pageLoad has set the bean.
     */
    private FileUploadModel9 fileUploadModel2;

    public FileUploadModel9 getFileUploadModel2() {
        if (fileUploadModel2 == null) {
            AttachHandler9 handler = new AttachHandler9() {
                private static final long serialVersionUID = 1L;

                @Override
                public boolean beforeSaveAttachToDB(final AttachStorage attach) {
                    return true;
                }

                @Override
                public void afterSaveAttachToDB(final Object attach) {
                    // The same read-back as on the creation page, but keyed on the bean's row
                    // guid.
                    List<FrameAttachInfo> attaches = attachService.getAttachInfoListByGuid(dataBean.getRowGuid());
                    if (!attaches.isEmpty()) {
                        FrameAttachStorage storage = attachService.getAttach(attaches.get(0).getAttachGuid());
                        fileUploadModel2.getExtraDatas().put("signPicture",
                                "data:" + storage.getContentType() + ";base64,"
                                        + Base64Util.encode(
                                                FileManagerUtil.getContentFromInputStream(storage.getContent())));

                    }
                }

            };
            // The bean's row guid is read when the model is first requested, so pageLoad must
            // already have set the bean.
            fileUploadModel2 = new FileUploadModel9(new DefaultFileUploadHandlerImpl9(dataBean.getRowGuid(),
                    "messagestypeicon", null, handler, userSession.getUserGuid(), userSession.getDisplayName()));

        }
        return fileUploadModel2;
    }

    /**
     * Unlike the creation page, this writes no system log. The stored record keeps its big icon
     * path until save runs and finds no attachment.
     */
    public void delUserSign() {
        attachService.deleteAttachByGuid(dataBean.getRowGuid());
        addCallbackParam("msg", l("删除成功"));
    }

    public List<SelectItem> getOpenType() {
        List<SelectItem> list = new ArrayList<SelectItem>();
        list.add(new SelectItem("dialog", "弹出框打开"));
        list.add(new SelectItem("blank", "新窗口打开"));
        return list;
    }

    public List<SelectItem> getUpdateMode() {
        List<SelectItem> list = new ArrayList<SelectItem>();
        list.add(new SelectItem("client", "客户端更新"));
        list.add(new SelectItem("server", "服务端更新"));
        list.add(new SelectItem("window", "页面回调"));
        return list;
    }

    /**
     * 保存
     */
    public void save() {
        // A blank colour skips the check. An invalid one throws before any lookup or update.
        if (StringUtil.isNotBlank(dataBean.getIconBgColor())
                && !RegexValidateUtil.IMAGE_BACKGROUND_PATTERN.matcher(dataBean.getIconBgColor()).matches()) {
            throw new RuntimeException("图标背景色异常");
        }
        // Passing the record's own guid lets it keep its current ID and name without matching
        // itself as a duplicate.
        if (messagesTypeService.isExistTypeID(dataBean.getTypeID(), dataBean.getRowGuid())) {
            addCallbackParam("msg", "类型编号已存在");
            return;
        }
        if (messagesTypeService.isExistTypeName(dataBean.getTypeName(), dataBean.getRowGuid())) {
            addCallbackParam("msg", "类型名称已存在");
            return;
        }
        FrameAttachInfo item = new FrameAttachInfo();
        List<FrameAttachInfo> attaches = attachService.getAttachInfoListByGuid(dataBean.getRowGuid());
        // With an attachment, big icon becomes its download path. With none, the empty string
        // clears any earlier path, whereas the creation page leaves the field as bound.
        if (!attaches.isEmpty()) {
            item.setAttachStorageGuid(attaches.get(0).getAttachStorageGuid());
            dataBean.setBigIcon(attachService.getAttachDownPath(item));
        } else {
            dataBean.setBigIcon("");
        }
        if (dataBean.getOrderNumber() == null) {
            dataBean.setOrderNumber(0);
        }
        // The bean is kept after the update rather than cleared, so the page still shows the saved
        // values.
        messagesTypeService.updateType(dataBean);
        insertSystemLog("修改", MessageLogCode.getInstance().getSubSystemType(), dataBean);

        addCallbackParam("msg", "修改成功！");
        addCallbackParam("success", "success");
    }

    /**
     * No lazy creation is needed here, because pageLoad never leaves the bean null.
     */
    public MessagesType getDataBean() {
        return dataBean;
    }

    public void setDataBean(MessagesType dataBean) {
        this.dataBean = dataBean;
    }
}
