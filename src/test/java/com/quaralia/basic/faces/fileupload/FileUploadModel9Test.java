/*
 * Tests that FileUploadModel9 picks its work from the request parameter formed from the control id
 * plus "_action". The request's commonDto declares a webuploader control with id "up". An "upload"
 * action passes fileName and md5ID to the handler's saveAttach and merges the model's extra data
 * into the returned map. A "deleteAttach" action passes the attachGuid parameter to deleteAttach.
 * With no action the model answers with an attachList taken from getAllAttach. The stub handler
 * writes each save and delete into the shared calls list, so the test can check which calls
 * happened and in what order.
 */
package com.quaralia.basic.faces.fileupload;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quaralia.core.dto.RequestContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * 上传控件的子动作（&lt;id&gt;_action）按名称调用模型方法：upload → handleUpload，deleteAttach 取同名参数；无动作时给出附件列表
 */
class FileUploadModel9Test
{
    /**
     * Holds the save and delete calls in the order they happen; the test compares its toString
     * with the expected sequence.
     */
    private final List<String> calls = new ArrayList<>();

    /**
     * Stub data source. Only saveAttach and deleteAttach record anything; the other methods return
     * fixed values, so the assertions depend only on what the model passes in.
     */
    private final FileUploadHandler9 handler = new FileUploadHandler9()
    {
        private static final long serialVersionUID = 1L;

        @Override
        public Map<String, Object> saveAttach(AttachStorage attach)
        {
            calls.add("save " + attach.getAttachFileName() + " " + attach.getMd5ID());
            // The "g1" returned here is the attachGuid the upload assertion expects to see.
            return Map.of("attachGuid", "g1");
        }

        @Override
        public Map<String, Object> completeAttachStorageUpload(AttachStorage storage)
        {
            return null;
        }

        @Override
        public void deleteAttach(String attachGuid)
        {
            calls.add("delete " + attachGuid);
        }

        @Override
        public List<?> getAllAttach()
        {
            return Arrays.asList("a1");
        }

        @Override
        public int getAllAttachCount()
        {
            return 1;
        }

        @Override
        public String getScanUrl()
        {
            return "";
        }

        @Override
        public String getDownloadUrl()
        {
            return "";
        }

        @Override
        public String getPostUrl()
        {
            return "";
        }
    };

    /**
     * Takes params as alternating name and value pairs, so an odd count would index past the end.
     * The "up" id in commonDto is why the "up_action" parameter is the one the model reads.
     */
    private Object handle(FileUploadModel9 model, String... params)
    {
        MockHttpServletRequest req = new MockHttpServletRequest("POST", "/rest/x/getFileUploadModel");
        req.setParameter("commonDto", "[{\"id\":\"up\",\"type\":\"webuploader\",\"action\":\"getFileUploadModel\"}]");
        for (int i = 0; i < params.length; i += 2) {
            req.setParameter(params[i], params[i + 1]);
        }
        return model.handle(new RequestContext(req, new MockHttpServletResponse(), "x", "getFileUploadModel"));
    }

    @Test
    void subActionsCallTheModel()
    {
        FileUploadModel9 model = new FileUploadModel9(handler);
        model.getExtraDatas().put("msg", "上传成功");
        // The upload result should hold both the saveAttach map (attachGuid g1) and the extra data
        // "msg" that was put on the model.
        Map<?, ?> saved = (Map<?, ?>) handle(model, "up_action", "upload", "fileName", "a.txt", "md5ID", "m1");
        assertEquals("g1", saved.get("attachGuid"));
        assertEquals("上传成功", saved.get("msg"));
        handle(model, "up_action", "deleteAttach", "attachGuid", "g2");
        assertEquals("[save a.txt m1, delete g2]", calls.toString());
        // With no parameters there is no sub-action, so the model returns its attachment list; the
        // stub's single "a1" prints as "[a1]".
        assertEquals("[a1]", String.valueOf(((Map<?, ?>) handle(model)).get("attachList")));
    }
}
