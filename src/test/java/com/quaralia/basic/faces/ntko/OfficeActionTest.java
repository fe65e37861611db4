/*
 * Drives the officeaction controller through MockMvc with an admin session. A load without a guid
 * returns the bytes of blank.doc. A save posts a multipart DocContent file that replaces an
 * attachment's content and renames it. An export writes a PDF into a dated temp folder, and
 * exportFile returns that PDF and removes it. The office helper builds the multipart body by hand,
 * and docx makes minimal Word files with Apache POI so the test needs no fixtures.
 */
package com.quaralia.basic.faces.ntko;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaralia.basic.message.MessageWebTest;
import com.quaralia.core.dto.DtoTestSupport;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.frame.service.attach.api.IAttachService;
import com.quaralia.frame.service.attach.entity.FrameAttachInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * 文档控件：打开附件或空白示例文档、保存回附件、在服务器上把 docx 转为 pdf 再取回
 */
class OfficeActionTest extends MessageWebTest
{
    /** 控件提交：表单字段 fileName、para、savetype 与文件 DocContent */
    private MockHttpServletResponse office(String cmd, String cmdParams, String guid, String fileName, byte[] doc)
            throws Exception
    {
        // When doc is null the request carries no body, as for load and exportFile. Otherwise the
        // body is multipart with boundary "b0", and each part starts with "--b0" and ends with
        // CRLF. savetype is always "pdf" and para carries the attachment or export guid.
        MockHttpServletRequestBuilder request = DtoTestSupport.request("officeaction", cmd, cmdParams)
                .session(session("admin"));
        if (doc != null) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            String[][] fields = {{"fileName", fileName }, {"para", guid }, {"savetype", "pdf" } };
            for (String[] f : fields) {
                body.write(("--b0\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n")
                        .getBytes(StandardCharsets.UTF_8));
            }
            // The file part must be named DocContent; fileName is reused as the part's filename.
            body.write(("--b0\r\nContent-Disposition: form-data; name=\"DocContent\"; filename=\"" + fileName
                    + "\"\r\nContent-Type: application/msword\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(doc);
            body.write("\r\n--b0--\r\n".getBytes(StandardCharsets.UTF_8));
            request.contentType("multipart/form-data; boundary=b0").content(body.toByteArray());
        }
        return mvc().perform(request).andReturn().getResponse();
    }

    private static byte[] docx(String text) throws Exception
    {
        // toByteArray runs inside the try, before both resources close, so the returned bytes are
        // the whole written document.
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            doc.createParagraph().createRun().setText(text);
            doc.write(out);
            return out.toByteArray();
        }
    }

    @Test
    void loadSaveAndConvertADocument() throws Exception
    {
        byte[] blank = Files.readAllBytes(Paths.get("src/main/webapp/pages/frame/ntko/blank.doc"));
        // Loading with no guid must return the blank template byte for byte.
        assertArrayEquals(blank, office("load", "[]", null, null, null).getContentAsByteArray());

        IAttachService attachService = ContainerFactory.getContainInfo().getComponent(IAttachService.class);
        FrameAttachInfo info = new FrameAttachInfo();
        info.setAttachGuid("att-j202");
        info.setAttachFileName("公文.docx");
        info.setContentType("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        // Seeds attachment att-j202 with a draft document so the save below has something to
        // overwrite.
        attachService.addAttach(info, new ByteArrayInputStream(docx("初稿")));
        byte[] edited = docx("定稿");
        // fileName is sent without an extension; the assertion shows the stored name ends up as
        // "公文改.docx", with ".docx" added to the new base name.
        office("save", "[]", "att-j202", "公文改", edited);
        assertEquals("公文改.docx", attachService.getAttachInfoDetail("att-j202").getAttachFileName());
        assertArrayEquals(edited, office("load?guid=att-j202", "[]", null, null, null).getContentAsByteArray());

        office("export", "[]", "exp-j204", "公文.docx", edited);
        // The export lands at epointtemp/<current date>/<export guid>/<base name>.pdf, so the date
        // here must match the one used by the export.
        File pdf = new File("src/main/webapp/epointtemp/" + EpointDateUtil.getCurrentDate() + "/exp-j204/公文.pdf");
        assertTrue(pdf.isFile());
        byte[] got = office("exportFile", "[\"exp-j204\",\"公文.docx\",\"pdf\"]", null, null, null)
                .getContentAsByteArray();
        // The first four bytes are read as ISO-8859-1 so each byte maps to one character for the
        // "%PDF" header check.
        assertEquals("%PDF", new String(got, 0, 4, StandardCharsets.ISO_8859_1));
        // exportFile removes the PDF after sending it; the test then deletes the folder left
        // behind.
        assertFalse(pdf.exists());
        pdf.getParentFile().delete();
    }
}
