/*
 * Creates a new message type from a request-scoped form. On the first load, a random row guid is
 * stored in view data. That guid ties any icon uploaded through the upload model to the record
 * that add later inserts, so the upload, the delete and the save all read the same view-data key.
 * Add checks the background colour and rejects duplicate type IDs and names, then sets the big
 * icon from the first attachment under the guid and inserts the record. AddNew runs add, then
 * resets the bean and issues a new guid for the next entry.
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
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 系统消息提醒-消息类型新建页面 uiaccess
 */
@RestController("messagestypeaddaction")
@Scope("request")
@RightRelation(MessagesTypeListAction.class)
public class MessagesTypeAddAction extends BaseController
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
     * Built lazily by getFileUploadModel2. Its handler reads the same view-data guid that add
     * later uses to find the uploaded icon.
     */
    private FileUploadModel9 fileUploadModel2;

    /**
     * 附件service
     */
    private IAttachService attachService = ContainerFactory.getContainInfo().getComponent(IAttachService.class);

    @Override
    public void pageLoad() {
        // The guid is generated only on the first load, and postbacks keep it. A new guid on each
        // request would make add look under a different key from the one the icon was uploaded
        // under, so it would find nothing.
        if (!isPostback()) {
            addViewData("typerowguid", UUID.randomUUID().toString());
        }
        // The bean is rebuilt on every load with these defaults, which are the first option codes
        // of getOpenType and getUpdateMode.
        dataBean = new MessagesType();
        dataBean.setOpenType("dialog");
        dataBean.setUpdateMode("client");
    }

    /**
     * 保存
     */
    public void add() {
        // A blank colour skips the check. A non-blank colour that fails the pattern aborts with an
        // exception instead of a callback message, so nothing is inserted.
        if (StringUtil.isNotBlank(dataBean.getIconBgColor())
                && !RegexValidateUtil.IMAGE_BACKGROUND_PATTERN.matcher(dataBean.getIconBgColor()).matches()) {
            throw new RuntimeException("图标背景色异常");
        }
        // Passing null excludes no existing row from the uniqueness check, since the new record
        // has no row yet. On a duplicate, only a message is returned and the method stops before
        // any insert.
        if (messagesTypeService.isExistTypeID(dataBean.getTypeID(), null)) {
            addCallbackParam("msg", "类型编号已存在");
            return;
        }
        if (messagesTypeService.isExistTypeName(dataBean.getTypeName(), null)) {
            addCallbackParam("msg", "类型名称已存在");
            return;
        }
        // The row guid is taken from view data, the same key the upload handler stored the icon
        // under.
        dataBean.setRowGuid(getViewData("typerowguid"));
        FrameAttachInfo item = new FrameAttachInfo();
        List<FrameAttachInfo> attaches = attachService.getAttachInfoListByGuid(dataBean.getRowGuid());
        // Only the first attachment found is used. With none, big icon keeps whatever value the
        // form bound.
        if (!attaches.isEmpty()) {
            item.setAttachStorageGuid(attaches.get(0).getAttachStorageGuid());
            dataBean.setBigIcon(attachService.getAttachDownPath(item));
        }
        // A missing order number is stored as 0.
        if (dataBean.getOrderNumber() == null) {
            dataBean.setOrderNumber(0);
        }
        messagesTypeService.insertType(dataBean);
        insertSystemLog("增加", MessageLogCode.getInstance().getSubSystemType(), dataBean);

        addCallbackParam("msg", "保存成功！");
        addCallbackParam("success", "success");
        // Clearing the bean makes getDataBean hand out a fresh empty instance on the next access.
        dataBean = null;
    }

    /**
     * 保存并添加下一条
     */
    public void addNew() {
        // If add returned early on a duplicate, the lines below still reset the bean and issue a
        // new guid, so the values entered are replaced. If add threw, the reset does not run.
        add();
        dataBean = new MessagesType();
        dataBean.setOpenType("dialog");
        dataBean.setUpdateMode("client");
        // A fresh guid keeps the next record's icon apart from the one just saved.
        addViewData("typerowguid", UUID.randomUUID().toString());
    }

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
                    // After an upload is stored, the first attachment under the view-data guid is
                    // read back. Its bytes go to the page under the extra-data key signPicture as
                    // a data URI of the form data:<content type>;base64,<encoded bytes>.
                    List<FrameAttachInfo> attaches = attachService
                            .getAttachInfoListByGuid(getViewData("typerowguid"));
                    if (!attaches.isEmpty()) {
                        FrameAttachStorage storage = attachService.getAttach(attaches.get(0).getAttachGuid());
                        fileUploadModel2.getExtraDatas().put("signPicture",
                                "data:" + storage.getContentType() + ";base64,"
                                        + Base64Util.encode(
                                                FileManagerUtil.getContentFromInputStream(storage.getContent())));

                    }
                }

            };
            // The attachment is filed under the view-data guid with category messagestypeicon, and
            // the current user is recorded as uploader.
            fileUploadModel2 = new FileUploadModel9(new DefaultFileUploadHandlerImpl9(getViewData("typerowguid"),
                    "messagestypeicon", null, handler, userSession.getUserGuid(), userSession.getDisplayName()));

        }
        return fileUploadModel2;
    }

    /**
     * Deletes the attachments under the view-data guid and logs that guid. The record is not
     * touched here.
     */
    public void delUserSign() {
        attachService.deleteAttachByGuid(getViewData("typerowguid"));
        insertSystemLog("删除", MessageLogCode.getInstance().getSubSystemType(),
                "删除消息类型图片，clientguid：" + getViewData("typerowguid"));
        addCallbackParam("msg", l("删除成功"));
    }

    /**
     * Each option's value is the code stored on the bean, and its label is the display text.
     */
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
     * Lazy creation gives form binding a non-null target, even after add has cleared the bean.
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

}
