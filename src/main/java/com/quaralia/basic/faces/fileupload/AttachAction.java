/*
 * Serves a stored attachment as a download. getContent resolves the attachGuid request parameter
 * through the attachment service taken from the container, then streams the content with its file
 * name and content type through the base controller. The bean is request scoped, and pageLoad does
 * nothing.
 */
package com.quaralia.basic.faces.fileupload;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.annotation.RequestSupport;
import com.quaralia.core.dto.annotation.RequestType;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.frame.service.attach.api.IAttachService;
import com.quaralia.frame.service.attach.entity.FrameAttachStorage;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 附件下载（ConfigUtil.DOWNLOADURL 指向这里，参数 attachGuid）；下载权限由 AttachRightDefense 校验
 */
@RestController("attachAction")
@Scope("request")
public class AttachAction extends BaseController
{
    @Override
    public void pageLoad()
    {
    }

    /**
     * 输出附件内容，带文件名与类型
     */
    @RequestSupport(type = RequestType.GET)
    public void getContent()
    {
        // The service is looked up from the container on each call, not injected.
        IAttachService attachService = ContainerFactory.getContainInfo().getComponent(IAttachService.class);
        FrameAttachStorage storage = attachService.getAttach(getRequestParameter("attachGuid"));
        // An unknown guid writes nothing and raises no error.
        if (storage != null) {
            sendRespose(storage.getContent(), storage.getAttachFileName(), storage.getContentType());
        }
    }
}
