/*
 * Static helpers that reshape request data for pages: code-item maps become combo-box options, and
 * each file in a multipart request becomes an AttachStorage with its bare name, content type, size
 * and input stream.
 */
package com.quaralia.basic.faces.util;

import com.quaralia.basic.faces.fileupload.AttachStorage;
import com.quaralia.basic.faces.fileupload.MultipartRequest;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.utils.web.WebUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;

/**
 * 页面数据转换
 */
public class DataUtil
{
    private DataUtil()
    {
    }

    /**
     * 代码项（每项一个 map：value、text）转为下拉框选项，顺序不变
     */
    public static List<SelectItem> convertMap2ComboBox(List<Map<String, String>> items)
    {
        List<SelectItem> list = new ArrayList<>();
        if (items != null) {
            for (Map<String, String> item : items) {
                // A map lacking value or text gives that option a null in that place.
                list.add(new SelectItem(item.get("value"), item.get("text")));
            }
        }
        return list;
    }

    /**
     * 多部分请求中上传的文件，每个文件一个 AttachStorage
     */
    public static List<AttachStorage> getFileList(HttpServletRequest request) throws IOException
    {
        List<AttachStorage> list = new ArrayList<>();
        HttpServletRequest parsed = WebUtil.getMultipartRequest(request);
        // Anything WebUtil does not return as a MultipartRequest yields an empty list rather than
        // an error.
        if (!(parsed instanceof MultipartRequest)) {
            return list;
        }
        for (List<FileItem> items : ((MultipartRequest) parsed).getFileParams().values()) {
            for (FileItem item : items) {
                // Backslashes become slashes so the cut below drops the directory part of either
                // style, e.g. C:\docs\a.txt gives a.txt; with no slash lastIndexOf is -1 and the
                // whole name is kept.
                String name = item.getName().replace('\\', '/');
                AttachStorage storage = new AttachStorage();
                storage.setAttachFileName(name.substring(name.lastIndexOf('/') + 1));
                storage.setContentType(item.getContentType());
                storage.setSize(item.getSize());
                // The stream is opened here and handed on unclosed.
                storage.setIn(item.getInputStream());
                list.add(storage);
            }
        }
        return list;
    }
}
