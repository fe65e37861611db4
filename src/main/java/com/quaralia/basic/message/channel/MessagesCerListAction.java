/*
 * Request-scoped controller behind a grid of iOS push certificates. The grid model loads the
 * certificates for the app in the appguid request parameter, or all of them, and marks each with
 * its file path when that file exists and with its app name. It then pages the list in memory. The
 * delete and file-generation actions both work on the keys the grid reports as selected, so they
 * read the selection through getDataGridData.
 */
package com.quaralia.basic.message.channel;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.controller.RightRelation;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.memory.MemoryUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.am.app.api.IAppInfoService;
import com.quaralia.frame.service.am.app.entity.AppInfo;
import com.quaralia.frame.service.message.remind.api.IMessagesChannelService;
import com.quaralia.frame.service.message.remind.entity.MessagesIOSCertification;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * iOS推送证书列表
 * 
 */
@RightRelation(MessagesChannelListAction.class)
@RestController("messagescerlistaction")
@Scope("request")
public class MessagesCerListAction extends BaseController
{

    @Autowired
    private IMessagesChannelService messagesChannelService;

    @Autowired
    private IAppInfoService appInfoService;

    private MessagesIOSCertification dataBean;

    private DataGridModel<MessagesIOSCertification> model;

    @Override
    public void pageLoad() {
    }

    // 删除证书
    public void deleteSelect() {
        // Each selected key is deleted one at a time; an empty selection deletes nothing and still
        // reports success.
        List<String> select = this.getDataGridData().getSelectKeys();
        for (String sel : select)
        {
            messagesChannelService.deleteIOSCertification(sel);
        }
        addCallbackParam("msg", "成功删除！");
    }

    // 生成文件
    public void createFile() {
        // Writes each selected certificate's stored content into the epointtemp/ioscer folder
        // under the deployed WAR path, under the certificate's file name. It then saves that full
        // path on the certificate, where the grid's existence check can pick it up as realpath.
        List<String> select = this.getDataGridData().getSelectKeys();
        for (String sel : select)
        {
            MessagesIOSCertification cer = messagesChannelService.getCerByGuid(sel);
            String filePath = ClassPathUtil.getDeployWarPath() + "epointtemp" + File.separatorChar + "ioscer"
                    + File.separatorChar;
            FileManagerUtil.writeContentToFile(filePath, cer.getFileName(), cer.getCerContent());
            cer.setPath(filePath + cer.getFileName());
            messagesChannelService.updateIOSCertification(cer);
        }
        addCallbackParam("msg", "成功生成文件！");
    }

    public DataGridModel<MessagesIOSCertification> getDataGridData() {
        // Built once per request-scoped instance and reused by the grid fetch and the action
        // methods.
        if (model == null)
        {
            model = new DataGridModel<MessagesIOSCertification>()
            {
                @Override
                public List<MessagesIOSCertification> fetchData(int first, int pageSize, String sortField,
                        String sortOrder) {
                    List<MessagesIOSCertification> list = new ArrayList<MessagesIOSCertification>();
                    if (StringUtil.isNotBlank(getRequestParameter("appguid")))
                    {
                        list = messagesChannelService.listCerOfApp(getRequestParameter("appguid"));
                    }
                    else
                    {
                        list = messagesChannelService.listAllIOSCertification();
                    }
                    for (MessagesIOSCertification cer : list)
                    {
                        // realpath is set only when the stored path names an existing file, so a
                        // certificate whose file was never generated or was removed shows none.
                        if (FileManagerUtil.createFile(cer.getPath()).exists())
                        {
                            cer.put("realpath", cer.getPath());
                        }

                        if (StringUtil.isNotBlank(cer.getIOSAppGuid()))
                        {

                            AppInfo appInfo = appInfoService.getAppInfoByGuid(cer.getIOSAppGuid());
                            if (appInfo != null)
                            {
                                cer.put("appname", appInfo.getAppname());
                            }
                        }
                    }
                    // The row count is the full list size taken before paging, so the grid sees
                    // the total while only the slice starting at first, pageSize long, is
                    // returned.
                    this.setRowCount(list.size());
                    list = MemoryUtil.memoryPage(list, first, pageSize);
                    return list;
                }

            };
        }

        return model;
    }

    public MessagesIOSCertification getDataBean() {
        // Created on first access so bound fields always have an object to fill.
        if (dataBean == null)
        {
            dataBean = new MessagesIOSCertification();
        }
        return dataBean;
    }

    public void setDataBean(MessagesIOSCertification dataBean) {
        this.dataBean = dataBean;
    }

}
