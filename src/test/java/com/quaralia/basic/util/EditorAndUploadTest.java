/*
 * Tests the default upload handler and the rich-text editor through the editortestaction bean,
 * using request helpers from DtoTestSupport. uploader sends the upload control's second request
 * with a sub-action and an optional multipart file, and returns the control's data. The first test
 * follows one attachment guid through upload, list, download, access rights, secret level and
 * delete, with a two-chunk merge along the way. The second saves editor HTML with an inline data
 * image and reads the stored image back. It also writes files under src/main/webapp/editorfiles,
 * which a finally block deletes.
 */
package com.quaralia.basic.util;

import static com.quaralia.core.dto.DtoTestSupport.comp;
import static com.quaralia.core.dto.DtoTestSupport.control;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.message.MessageWebTest;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dto.DtoTestSupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * 默认上传处理：保存、列表、改密级、分片合并、删除并记日志；富文本编辑器的图片与附件，编辑器图片的读取
 */
class EditorAndUploadTest extends MessageWebTest
{
    private static final String BEAN = "editortestaction";

    private static final CommonDao DAO = CommonDao.getInstance();

    /**
     * Content type sent with the uploaded part; stored as webcontenttype and returned on download.
     */
    private static final String DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";

    /** 上传控件 up 的第二次请求；file 不为 null 时带文件 */
    private JSONObject uploader(String subAction, byte[] file, String... params) throws Exception
    {
        // comp builds the up webuploader component with action getFileUploadModel. up_action picks
        // the sub-action: upload, finishUpload, deleteAttach, or an empty value to list the
        // attachments.
        MockHttpServletRequestBuilder request = DtoTestSupport.request(BEAN, "getFileUploadModel", null,
                comp("up", "webuploader", null, null).fluentPut("action", "getFileUploadModel"))
                .param("up_action", subAction).session(session("admin"));
        for (int i = 0; i + 1 < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        if (file != null) {
            // Multipart body built by hand with boundary b0: one part named file, filename a.docx,
            // the DOCX type, then the closing boundary. The boundary in the content type header
            // must be the same string.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(("--b0\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.docx\"\r\n"
                    + "Content-Type: " + DOCX + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(file);
            body.write("\r\n--b0--\r\n".getBytes(StandardCharsets.UTF_8));
            request.contentType("multipart/form-data; boundary=b0").content(body.toByteArray());
        }
        String answer = mvc().perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        // control picks the up control out of the answer; its data holds the sub-action's reply.
        return control(JSON.parseObject(answer), "up").getJSONObject("data");
    }

    @Test
    void uploadListSecretLevelChunksAndDelete() throws Exception
    {
        String guid = uploader("upload", "hello".getBytes(StandardCharsets.UTF_8), "fileName", "a.docx")
                .getString("attachGuid");
        // concat reads the tag, the extension and the web content type in one query, giving
        // 资料:.docx:<DOCX>.
        assertEquals("资料:.docx:" + DOCX, DAO.queryString("select concat(cliengtag, ':', contenttype, ':',"
                + " webcontenttype) from frame_attachinfo where attachguid = ?", guid));
        JSONObject list = uploader("", null);
        assertEquals(1, list.getIntValue("attachCount"));
        assertEquals("a.docx", list.getJSONArray("attachList").getJSONObject(0).getString("attachfilename"));
        // The listed downloadUrl plus attachGuid addresses this one attachment; the same link is
        // reused for both checks below.
        String link = list.getString("downloadUrl") + "&attachGuid=" + guid;
        assertEquals("hello", open("admin", link).getContentAsString());
        assertEquals(DOCX, open("admin", link).getContentType());

        // 附件只授权给 zhangsan 时 admin 下载被拒
        DAO.execute("insert into frame_attachrightconfig (rowguid, verifyto) values ('arc-j467', ?)",
                "{\"attachguid\":\"" + guid + "\"}");
        DAO.execute("insert into frame_attachrightinfo (rowguid, configguid, allowtype, allowto)"
                + " values ('ari-j467', 'arc-j467', 'User', 'user-zhangsan')");
        // The two right rows are deleted in finally so later downloads of this attachment are not
        // restricted.
        try {
            assertEquals(403, open("admin", link).getStatus());
            assertEquals("hello", open("zhangsan", link).getContentAsString());
        }
        finally {
            DAO.execute("delete from frame_attachrightinfo where rowguid = 'ari-j467'");
            DAO.execute("delete from frame_attachrightconfig where rowguid = 'arc-j467'");
        }

        // No file is sent; changeSecretLevel=true stores secretLevel 2 in framemj.
        uploader("upload", null, "attachGuid", guid, "changeSecretLevel", "true", "secretLevel", "2");
        assertEquals(2, DAO.queryInt("select framemj from frame_attachinfo where attachguid = ?", guid));

        // Two chunks under one uploadGuid with block numbers 0 and 1. finishUpload joins them into
        // big.txt, whose download is "abcd", and the list count rises to 2.
        uploader("upload", "ab".getBytes(StandardCharsets.UTF_8), "uploadGuid", "u-j480", "fileBlockSqNo", "0");
        uploader("upload", "cd".getBytes(StandardCharsets.UTF_8), "uploadGuid", "u-j480", "fileBlockSqNo", "1");
        JSONObject merged = uploader("finishUpload", null, "uploadGuid", "u-j480", "fileName", "big.txt");
        assertTrue(merged.getBooleanValue("isFileFinished"));
        assertEquals("abcd", open("admin", merged.getString("downloadUrl")).getContentAsString());
        assertEquals(2, uploader("", null).getIntValue("attachCount"));

        // Deleting removes the attachment row and writes a log entry. Its content starts with the
        // delete text and the guid, so LIKE with a trailing % matches exactly one entry.
        uploader("deleteAttach", null, "attachGuid", guid);
        assertEquals(0, DAO.queryInt("select count(*) from frame_attachinfo where attachguid = ?", guid));
        assertEquals(1, DAO.queryInt("select count(*) from frame_log where content like ?", "删除附件，附件标识：" + guid + "%"));
    }

    @Test
    void editorImagesAndAttachments() throws Exception
    {
        // Arbitrary bytes, embedded in the HTML as a base64 data URL.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 4, 8, 8 };
        String html = "<p>图<img src=\"data:image/png;base64," + Base64.getEncoder().encodeToString(png) + "\"></p>";
        // saveEditor returns the HTML unchanged. It also stores the image as an attachment row
        // with cliengguid 'j488' and clienginfo fckImg.
        JSONObject saved = post(BEAN, "saveEditor", "[]", comp("e", "webeditor", "content", html));
        assertEquals(html, saved.getString("result"));
        String guid = DAO.queryString("select attachguid from frame_attachinfo where cliengguid = 'j488'");
        assertEquals("fckImg", DAO.queryString("select clienginfo from frame_attachinfo where attachguid = ?", guid));
        // getFckPicture returns the stored image bytes unchanged.
        assertArrayEquals(png, mvc().perform(MockMvcRequestBuilders.get("/rest/readpictureaction/getFckPicture")
                .servletPath("/rest").param("isCommondto", "true").param("AttachGuid", guid).session(session("admin")))
                .andReturn().getResponse().getContentAsByteArray());

        File editorFiles = new File("src/main/webapp/editorfiles");
        try {
            String tag = DAO.queryString("select cliengtag from frame_attachinfo where attachguid = ?", guid);
            // An img src under an older context prefix. initEditor rewrites it to
            // /editorfiles/ueditor/fckImg/<tag> and writes the image file there.
            String old = "<p><img src=\"/old/editorfiles/ueditor/fckImg/" + tag + "\"></p>";
            JSONObject opened = post(BEAN, "initEditor", "[]", comp("e", "webeditor", "content", old));
            assertEquals("<p><img src=\"/editorfiles/ueditor/fckImg/" + tag + "\"></p>", opened.getString("result"));
            assertArrayEquals(png, Files.readAllBytes(new File(editorFiles, "ueditor/fckImg/" + tag).toPath()));

            // The file must exist in ueditor/upload before addEditorAttach, which takes its name
            // as the only cmd parameter.
            File upload = new File(editorFiles, "ueditor/upload/说明.txt");
            upload.getParentFile().mkdirs();
            Files.write(upload.toPath(), "editor".getBytes(StandardCharsets.UTF_8));
            String link = post(BEAN, "addEditorAttach", "[\"说明.txt\"]").getString("result");
            // The link starts with the /ctx/ context path. The part from rest/ onward is what
            // MockMvc can open.
            assertTrue(link.startsWith("/ctx/"), link);
            assertEquals("editor", open("admin", link.substring(link.indexOf("rest/"))).getContentAsString(StandardCharsets.UTF_8));
        }
        finally {
            // Removes the whole editorfiles tree even when an assertion fails, so no written files
            // are left in the source folder.
            deleteTree(editorFiles);
        }
    }

    /**
     * Depth-first delete. listFiles gives null for a plain file or a missing path, so those go
     * straight to delete(); failed deletes are ignored.
     */
    private static void deleteTree(File file)
    {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
