/*
 * Request-scoped test controller behind a page with one attachment upload control and one
 * rich-text editor. The upload model is built lazily on the first getter call from the session
 * user. Each editor method makes a fresh EditorUtil9 and passes it the bound content field or a
 * file name, the editor's client id j488, and the user or paths. Content has to arrive through
 * setContent before saveEditor or initEditor reads it.
 */
package com.quaralia.basic.util;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.faces.fileupload.FileUploadModel9;
import com.quaralia.basic.faces.tree.DefaultFileUploadHandlerImpl9;
import com.quaralia.core.utils.classpath.ClassPathUtil;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 测试用页面：一个附件上传控件（客户端 j480，标签“资料”）和一个富文本编辑器（客户端 j488）
 */
@RestController("editortestaction")
@Scope("request")
public class EditorTestAction extends BaseController
{
    private String content;

    private FileUploadModel9 fileUploadModel;

    @Override
    public void pageLoad()
    {
    }

    public FileUploadModel9 getFileUploadModel()
    {
        // Cached on the instance; because the bean is request-scoped, each request builds its own
        // model on first access.
        if (fileUploadModel == null) {
            fileUploadModel = new FileUploadModel9(new DefaultFileUploadHandlerImpl9("j480", "资料",
                    userSession.getUserGuid(), userSession.getDisplayName()));
        }
        return fileUploadModel;
    }

    /** 保存编辑器内容，内嵌的图片存为附件 */
    public String saveEditor()
    {
        return new EditorUtil9().saveContent(content, "j488", userSession.getUserGuid(), userSession.getDisplayName());
    }

    /** 打开编辑器：已存的图片写回编辑器目录，地址换成本应用的 */
    public String initEditor()
    {
        return new EditorUtil9().initContent(content, "j488", getRequestContextPath());
    }

    /** 编辑器上传到 editorfiles/ueditor/upload/ 的文件登记为附件，返回它的地址 */
    public String addEditorAttach(String fileName)
    {
        // The URL prefix and the path under the deployed WAR both point at the
        // editorfiles/ueditor/upload/ folder, once as a link and once on disk.
        return new EditorUtil9().addEditorAttach("/ctx/editorfiles/ueditor/upload/",
                ClassPathUtil.getDeployWarPath() + "editorfiles/ueditor/upload/", fileName);
    }

    public String getContent()
    {
        return content;
    }

    public void setContent(String content)
    {
        this.content = content;
    }
}
