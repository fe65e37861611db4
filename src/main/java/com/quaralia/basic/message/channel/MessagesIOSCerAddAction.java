/*
 * Backs a request-scoped page that adds a MessagesIOSCertification for the app guid given in the
 * request. The upload model's handler reads the uploaded file and stores its base64 content,
 * extension and name in view data. add then reads these back, checks the password and file, writes
 * the bytes to a folder under the deployed WAR path and passes the bean to uploadIOSCertification.
 * The upload must therefore happen before add on the same view, since add finds the file only
 * through view data.
 */
package com.quaralia.basic.message.channel;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.controller.RightRelation;
import com.quaralia.basic.faces.fileupload.AttachHandler9;
import com.quaralia.basic.faces.fileupload.AttachStorage;
import com.quaralia.basic.faces.fileupload.FileUploadModel9;
import com.quaralia.basic.faces.tree.DefaultFileUploadHandlerImpl9;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.code.Base64Util;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.message.remind.api.IMessagesChannelService;
import com.quaralia.frame.service.message.remind.entity.MessagesIOSCertification;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("messagesiosceraddaction")
@Scope("request")
@RightRelation(MessagesChannelListAction.class)
public class MessagesIOSCerAddAction extends BaseController
{
    @Autowired
    private IMessagesChannelService messagesChannelService;

    private FileUploadModel9 fileUploadModel;

    private List<SelectItem> selectTypeModel;

    private MessagesIOSCertification dataBean = null;

    @Override
    public void pageLoad() {
        dataBean = new MessagesIOSCertification();
    }

    public List<SelectItem> getSelectTypeModel() {
        if (selectTypeModel == null) {
            selectTypeModel = new ArrayList<SelectItem>();
            // Two certificate types: dev for debugging and dis for release.
            selectTypeModel.add(new SelectItem("dev", "调试(dev)"));
            selectTypeModel.add(new SelectItem("dis", "正式发布(dis)"));
        }

        return selectTypeModel;
    }

    /**
     * @return the fileUploadModel
     */
    public FileUploadModel9 getFileUploadModel() {
        if (fileUploadModel == null) {
            AttachHandler9 handler = new AttachHandler9() {

                private static final long serialVersionUID = 1L;

                @Override
                public boolean beforeSaveAttachToDB(AttachStorage storage) {
                    // Reads the whole upload into memory and keeps it in view data as base64. This
                    // bean is request-scoped, so view data is what carries the file to the later
                    // add call.
                    if (storage.getIn() != null) {
                        byte[] content = FileManagerUtil.getContentFromInputStream(storage.getIn());
                        String fileName = storage.getAttachFileName();
                        // The text after the last dot becomes the content type, so "app.p12" gives
                        // "p12". A name with no dot gives the whole name, since lastIndexOf
                        // returns -1.
                        String picContentType = fileName.substring(fileName.lastIndexOf('.') + 1);
                        String base64Str = Base64Util.encode(content);
                        addViewData("cerContent", base64Str);
                        addViewData("cerContentType", picContentType);
                        addViewData("fileName", fileName);
                    }
                    return false;
                }

                @Override
                public void afterSaveAttachToDB(Object attach) {

                }
            };

            // The upload handler gets the current user's guid and display name plus the
            // certificate label, and delegates the attachment to the anonymous handler above.
            fileUploadModel = new FileUploadModel9(
                    new DefaultFileUploadHandlerImpl9(userSession.getUserGuid(), "苹果证书", null, handler,
                            userSession.getUserGuid(), userSession.getDisplayName()));
        }
        return fileUploadModel;
    }

    public void add() {
        String fileName = getViewData("fileName");
        // The app guid comes from the request parameter, not from the bound form.
        dataBean.setIOSAppGuid(getRequestParameter("appguid"));
        // Password, then uploaded file name, are required in that order. Either one missing
        // returns a message without saving.
        if (StringUtil.isBlank(dataBean.getPassword())) {
            addCallbackParam("msg", "请填写密码!");
            return;
        }
        if (StringUtil.isBlank(fileName)) {
            addCallbackParam("msg", "请上传证书文件");
            return;
        }
        // Each add creates a new record with a random row guid.
        dataBean.setRowGuid(UUID.randomUUID().toString());
        dataBean.setFileName(fileName);
        byte[] cerContent = null;
        // Holds the base64 text produced by the upload handler, which is decoded back to the raw
        // bytes.
        String cerContentHexStr = getViewData("cerContent");
        if (StringUtil.isNotBlank(cerContentHexStr)) {
            cerContent = Base64Util.decodeBuffer(cerContentHexStr);
        }
        String cerContentType = getViewData("cerContentType");

        // Only a non-empty upload sets content, type, path and upload time and writes the file.
        // With no bytes, the record is still saved with the password, type, file name and app
        // guid.
        if (cerContent != null && cerContent.length > 0) { // 证书不为空，则上传
            dataBean.setCerContent(cerContent);
            dataBean.setContentType(cerContentType); // 把上传后的文件数据和文件类型存入数据库
            // 存放文件的路径
            String filePath = ClassPathUtil.getDeployWarPath() + "epointtemp" + File.separatorChar + "ioscer"
                    + File.separatorChar;
            // Refuses a file name that resolves outside the folder, such as one starting with
            // "../", and reuses the upload message.
            if (!isInsideFolder(filePath, fileName)) {
                addCallbackParam("msg", "请上传证书文件");
                return;
            }
            dataBean.setPath(filePath + fileName);
            // A blank upload time is set to one year from now, formatted by EpointDateUtil.
            if (StringUtil.isBlank(dataBean.getUploadTime())) {
                dataBean.setUploadTime(EpointDateUtil.convertDate2String(EpointDateUtil.addYear(new Date(), 1)));
            }
            // The file is written to the same path recorded in the bean, before the record is
            // saved.
            FileManagerUtil.writeContentToFile(filePath, fileName, cerContent);
        }
        messagesChannelService.uploadIOSCertification(dataBean);
        addCallbackParam("msg", "上传成功！");
        addCallbackParam("success", "success");

    }

    /**
     * Compares canonical paths, so ".." segments are resolved first. Example: folder
     * "/w/t/ioscer/" with "a.p12" gives "/w/t/ioscer/a.p12", which starts with "/w/t/ioscer/" and
     * passes, while "../a.p12" gives "/w/t/a.p12" and fails. Appending the separator stops a
     * sibling such as "/w/t/ioscer2/x" from matching by prefix, and an IOException counts as
     * outside.
     */
    private static boolean isInsideFolder(String folder, String fileName) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(folder, fileName).getCanonicalPath();
            return target.startsWith(base + File.separator);
        }
        catch (IOException e) {
            return false;
        }
    }

    public MessagesIOSCertification getDataBean() {
        if (dataBean == null) {
            dataBean = new MessagesIOSCertification();
        }
        return dataBean;
    }

    public void setDataBean(MessagesIOSCertification dataBean) {
        this.dataBean = dataBean;
    }

}
