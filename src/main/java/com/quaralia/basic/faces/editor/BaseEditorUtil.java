/*
 * Base for rich-text editor helpers. The constructor fixes the editor's file directory, and
 * getEditorContent uses that directory to pick embedded files out of HTML. Each file found becomes
 * an EditorAttach9 with its source, kind, markup, name and extension. Inline base64 images get a
 * stream of their decoded bytes, and local editor files get a file stream. Stored attachments are
 * named only, and download paths come from the IAttachService component.
 */
package com.quaralia.basic.faces.editor;

import com.quaralia.basic.faces.fileupload.AttachHandler9;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.attach.api.IAttachService;
import com.quaralia.frame.service.attach.entity.FrameAttachInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * 富文本编辑器帮助类的基类：编辑器文件目录、附件标识与内容中文件的提取
 */
public abstract class BaseEditorUtil
{
    /**
     * 按编辑器类型区分的处理：编辑器文件所在的 web 路径
     */
    public interface EditorHandler
    {
        String getBasePath();
    }

    protected EditorHandler editorHandler;

    protected AttachHandler9 handler;

    protected BaseEditorUtil(String editorType, AttachHandler9 handler)
    {
        this.handler = handler;
        // A blank type falls back to ueditor. For example, type "ue2" gives "editorfiles/ue2/".
        String basePath = "editorfiles/" + (StringUtil.isBlank(editorType) ? "ueditor" : editorType) + "/";
        // The lambda captures the path computed once, so it stays fixed for the object's lifetime.
        this.editorHandler = () -> basePath;
    }

    /**
     * 编辑器图片的附件标识（clientInfo）：EditorUtil9 存图片时用 fckImg；附件（fckAttach）以下载地址写入内容，不在此列
     */
    public String getEditorIdentity()
    {
        return "fckImg";
    }

    /**
     * 某类文件在 web 应用下的目录
     */
    public String getFilePath(String clientInfoOrStorageType)
    {
        // For example, fckImg with the default type gives editorfiles/ueditor/fckImg/.
        return editorHandler.getBasePath() + clientInfoOrStorageType + "/";
    }

    /**
     * 已存储文件的下载地址
     */
    public String getAttachDownPath(String attachStorageGuid)
    {
        FrameAttachInfo info = new FrameAttachInfo();
        info.setAttachStorageGuid(attachStorageGuid);
        return ContainerFactory.getContainInfo().getComponent(IAttachService.class).getAttachDownPath(info);
    }

    /**
     * 取出 html 中嵌入的图片、附件与媒体文件：data: 图片、编辑器目录下的文件和已存储的文件（?preAttachGuid=）
     */
    public List<EditorAttach9> getEditorContent(String content)
    {
        List<EditorAttach9> list = new ArrayList<>();
        // The selector only matches elements that have the attribute. Links use href and the
        // others use src.
        for (Element e : Jsoup.parseBodyFragment(content).select("img[src], a[href], video[src], audio[src], embed[src]")) {
            String src = e.hasAttr("src") ? e.attr("src") : e.attr("href");
            // img maps to image and a maps to file. video, audio and embed keep their tag names.
            String type = "img".equals(e.tagName()) ? "image" : "a".equals(e.tagName()) ? "file" : e.tagName();
            EditorAttach9 item = new EditorAttach9();
            item.setSrc(src);
            item.setUploadType(type);
            item.setHtmlContent(e.outerHtml());
            item.setChecked(e.hasAttr("checked"));
            if (src.startsWith("data:") && src.contains(";base64,")) {
                // For data:image/png;base64,... the extension is png, taken between the first '/'
                // and the first ';'. The name is a random UUID with that extension.
                String ext = src.substring(src.indexOf('/') + 1, src.indexOf(';'));
                item.setIn(new ByteArrayInputStream(Base64.getDecoder().decode(src.substring(src.indexOf(',') + 1))));
                item.setFileName(UUID.randomUUID() + "." + ext);
            }
            else if (src.contains("?preAttachGuid=") || src.contains(editorHandler.getBasePath())) {
                // The query string is dropped before the last segment is taken as the name, e.g.
                // .../fckImg/a.png?x=1 gives a.png.
                String path = src.split("\\?")[0];
                item.setFileName(path.substring(path.lastIndexOf('/') + 1));
                // Stored attachments are named but get no stream.
                if (!src.contains("?preAttachGuid=")) {
                    // The path is rebuilt from the deploy directory plus everything from the base
                    // path onward, so any host or prefix in the URL is ignored.
                    File file = new File(ClassPathUtil.getDeployWarPath()
                            + path.substring(path.indexOf(editorHandler.getBasePath())));
                    File baseDir = new File(ClassPathUtil.getDeployWarPath() + editorHandler.getBasePath());
                    // A src whose normalised path leaves the editor directory through ../ is
                    // skipped. So is a file that does not exist.
                    if (!file.toPath().normalize().startsWith(baseDir.toPath().normalize())) {
                        continue;
                    }
                    try {
                        item.setIn(new FileInputStream(file));
                    }
                    catch (FileNotFoundException ex) {
                        continue;
                    }
                }
            }
            else {
                // Any other link, such as an external image URL, is not collected.
                continue;
            }
            String name = item.getFileName();
            // The extension keeps its dot, e.g. .png. A name without a dot gets an empty type.
            item.setFileType(name.contains(".") ? name.substring(name.lastIndexOf('.')) : "");
            item.setRuleFileName(name);
            list.add(item);
        }
        return list;
    }
}
