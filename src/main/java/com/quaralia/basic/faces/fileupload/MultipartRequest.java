/*
 * Wraps a servlet request and parses its multipart body once, in the constructor. Form fields are
 * merged into a copy of the container's parameters, and file parts are grouped by field name. The
 * parameter methods are overridden so callers see both sources through the standard servlet API.
 * Since parsing consumes the body, a second instance on the same request would find the body
 * already read.
 */
package com.quaralia.basic.faces.fileupload;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * 解析后的 multipart 请求（commons-fileupload）：表单字段作为请求参数，文件字段按字段名取 FileItem
 */
public class MultipartRequest extends HttpServletRequestWrapper
{
    /**
     * A linked map keeps the container's parameter order, with multipart-only fields appended
     * after it.
     */
    private final Map<String, String[]> params = new LinkedHashMap<>();

    /**
     * Files are grouped per field name in upload order. DiskFileItemFactory may keep larger items
     * in temporary files.
     */
    private final Map<String, List<FileItem>> fileParams = new LinkedHashMap<>();

    public MultipartRequest(HttpServletRequest request)
    {
        super(request);
        // Container parameters are copied first, so a multipart field with the same name adds to
        // them rather than replacing them. For example, ?a=1 in the URL plus form field a=2 gives
        // a = [1, 2].
        params.putAll(request.getParameterMap());
        // Field bytes are decoded with the request's encoding, or UTF-8 when none is set.
        String encoding = request.getCharacterEncoding() == null ? "UTF-8" : request.getCharacterEncoding();
        try {
            for (FileItem item : new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request)) {
                if (item.isFormField()) {
                    String[] old = params.get(item.getFieldName());
                    List<String> values = new ArrayList<>();
                    if (old != null) {
                        Collections.addAll(values, old);
                    }
                    values.add(item.getString(encoding));
                    // The array is rebuilt for each value, so a repeated field keeps all its
                    // values in arrival order.
                    params.put(item.getFieldName(), values.toArray(new String[0]));
                }
                else {
                    fileParams.computeIfAbsent(item.getFieldName(), k -> new ArrayList<>()).add(item);
                }
            }
        }
        catch (FileUploadException | UnsupportedEncodingException e) {
            // Parse and decoding failures become unchecked, so the constructor declares no
            // exceptions.
            throw new IllegalStateException(e);
        }
    }

    /** 文件字段名 -> 上传的文件 */
    public Map<String, List<FileItem>> getFileParams()
    {
        return fileParams;
    }

    /** 第一个上传的文件，没有时为 null */
    public FileItem getFileItem()
    {
        // Returns the first file of the first field that has any, in field arrival order.
        for (List<FileItem> items : fileParams.values()) {
            if (!items.isEmpty()) {
                return items.get(0);
            }
        }
        return null;
    }

    /** 该字段的第一个文件，没有时为 null */
    public FileItem getFileItem(String fieldName)
    {
        List<FileItem> items = fileParams.get(fieldName);
        return items == null || items.isEmpty() ? null : items.get(0);
    }

    /** 第一个上传文件的内容，没有时为 null */
    public InputStream getFileInputStream()
    {
        FileItem item = getFileItem();
        try {
            // Each call opens a new stream from the item, and the caller must close it.
            return item == null ? null : item.getInputStream();
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String getParameter(String name)
    {
        String[] values = params.get(name);
        // Returns the first value, or null when the name is absent or its array is empty.
        return values == null || values.length == 0 ? null : values[0];
    }

    @Override
    public String[] getParameterValues(String name)
    {
        // Returns null for an unknown name, as the servlet API expects.
        return params.get(name);
    }

    @Override
    public Map<String, String[]> getParameterMap()
    {
        // The view is read-only, but the arrays inside it are the stored ones.
        return Collections.unmodifiableMap(params);
    }

    @Override
    public Enumeration<String> getParameterNames()
    {
        return Collections.enumeration(params.keySet());
    }
}
