// Stand-in for the BI report server's spreadsheet report (smartbi.sdk): renders the user directory pushed to the stand-in.
package smartbi.sdk.service.spreadsheetreport;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import smartbi.sdk.ClientConnector;
import smartbi.sdk.service.user.UserManagerService;

/**
 * 电子表格报表：打开的报表列出目录中的用户（登录名、姓名、部门、角色），可导出为
 * PDF、EXCEL、EXCEL2007、WORD、PNG 或 HTML（zip）
 */
public class SSReport
{
    private static final String[] HEAD = {"登录名", "姓名", "部门", "角色" };

    private final ClientConnector connector;

    private String resId;

    public SSReport(ClientConnector connector)
    {
        this.connector = connector;
    }

    public void open(String resId)
    {
        UserManagerService.of(connector);
        this.resId = resId == null ? "report" : resId;
    }

    public void close()
    {
        resId = null;
    }

    public void doExport(String type, OutputStream out) throws IOException
    {
        if (resId == null) {
            throw new IllegalStateException("报表未打开");
        }
        List<String[]> rows = rows();
        switch (type) {
            case "EXCEL":
            case "EXCEL2007":
                try (Workbook book = "EXCEL".equals(type) ? new HSSFWorkbook() : new XSSFWorkbook()) {
                    Sheet sheet = book.createSheet();
                    for (int r = 0; r < rows.size(); r++) {
                        Row row = sheet.createRow(r);
                        for (int c = 0; c < rows.get(r).length; c++) {
                            row.createCell(c).setCellValue(rows.get(r)[c]);
                        }
                    }
                    book.write(out);
                }
                break;
            case "HTML":
                ZipOutputStream zip = new ZipOutputStream(out);
                zip.putNextEntry(new ZipEntry(resId + ".html"));
                zip.write(html(rows).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
                zip.finish();
                break;
            case "WORD":
                out.write(html(rows).getBytes(StandardCharsets.UTF_8));
                break;
            case "PNG":
                ImageIO.write(image(rows), "png", out);
                break;
            default:
                pdf(image(rows), out);
        }
        out.flush();
    }

    private List<String[]> rows()
    {
        UserManagerService directory = UserManagerService.of(connector);
        List<String[]> rows = new ArrayList<>();
        rows.add(HEAD);
        for (UserManagerService.User user : directory.getAllUsers()) {
            UserManagerService.Department dept = directory.getDepartmentById(user.getDepartmentId());
            StringBuilder roles = new StringBuilder();
            for (String roleId : user.getRoleIds()) {
                UserManagerService.Role role = directory.getRoleById(roleId);
                roles.append(roles.length() > 0 ? "," : "").append(role == null ? roleId : role.getAlias());
            }
            rows.add(new String[] {user.getName(), user.getAlias(), dept == null ? "" : dept.getAlias(), roles.toString() });
        }
        return rows;
    }

    private String html(List<String[]> rows)
    {
        StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>").append(escape(resId))
                .append("</title></head><body><table border=\"1\">");
        for (String[] row : rows) {
            sb.append("<tr>");
            for (String cell : row) {
                sb.append("<td>").append(escape(cell)).append("</td>");
            }
            sb.append("</tr>");
        }
        return sb.append("</table></body></html>").toString();
    }

    private static String escape(String text)
    {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private BufferedImage image(List<String[]> rows)
    {
        int width = 640;
        int height = 40 + rows.size() * 22;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 14));
        g.drawString(resId, 10, 20);
        for (int r = 0; r < rows.size(); r++) {
            for (int c = 0; c < rows.get(r).length; c++) {
                g.drawString(rows.get(r)[c] == null ? "" : rows.get(r)[c], 10 + c * 155, 46 + r * 22);
            }
        }
        g.dispose();
        return image;
    }

    /**
     * 一页的 PDF，页面内容为报表图片（JPEG）
     */
    private static void pdf(BufferedImage image, OutputStream out) throws IOException
    {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        int w = image.getWidth();
        int h = image.getHeight();
        String content = "q " + w + " 0 0 " + h + " 0 0 cm /Im0 Do Q";
        List<byte[]> objects = new ArrayList<>();
        objects.add(ascii("<< /Type /Catalog /Pages 2 0 R >>"));
        objects.add(ascii("<< /Type /Pages /Kids [3 0 R] /Count 1 >>"));
        objects.add(ascii("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h
                + "] /Resources << /XObject << /Im0 4 0 R >> >> /Contents 5 0 R >>"));
        ByteArrayOutputStream img = new ByteArrayOutputStream();
        img.write(ascii("<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpeg.size()
                + " >>\nstream\n"));
        img.write(jpeg.toByteArray());
        img.write(ascii("\nendstream"));
        objects.add(img.toByteArray());
        objects.add(ascii("<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream"));
        ByteArrayOutputStream doc = new ByteArrayOutputStream();
        doc.write(ascii("%PDF-1.4\n"));
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(doc.size());
            doc.write(ascii((i + 1) + " 0 obj\n"));
            doc.write(objects.get(i));
            doc.write(ascii("\nendobj\n"));
        }
        int xref = doc.size();
        StringBuilder table = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            table.append(String.format("%010d 00000 n \n", offset));
        }
        table.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref)
                .append("\n%%EOF\n");
        doc.write(ascii(table.toString()));
        out.write(doc.toByteArray());
    }

    private static byte[] ascii(String text)
    {
        return text.getBytes(StandardCharsets.US_ASCII);
    }
}
