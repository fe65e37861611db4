// Stand-in for the BI report server's web entry (/vision/token, /vision/index.jsp, /vision/openresource.jsp), served in-process at /smartbi.
package smartbi.vision;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import smartbi.sdk.ClientConnector;
import smartbi.sdk.service.spreadsheetreport.SSReport;
import smartbi.sdk.service.user.UserManagerService;

/**
 * token：管理员为已同步的用户申请一次性令牌；index.jsp、openresource.jsp 以 user + 令牌（password）自动登录
 */
public class VisionServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;

    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        if (!"/vision/token".equals(req.getPathInfo())) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String user = req.getParameter("user");
        String token = "";
        if (admin(req).open(req.getParameter("admin"), req.getParameter("adminpwd"))
                && UserManagerService.directory().getUserByName(user) != null) {
            token = UUID.randomUUID().toString().replace("-", "");
            TOKENS.put(token, user);
        }
        resp.setContentType("text/plain;charset=UTF-8");
        resp.getWriter().write(token);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        String page = req.getPathInfo();
        String user = req.getParameter("user");
        String token = req.getParameter("password");
        if (!"/vision/index.jsp".equals(page) && !"/vision/openresource.jsp".equals(page)) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        if (user == null || token == null || !user.equals(TOKENS.remove(token))) {
            resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "invalid token");
            return;
        }
        resp.setContentType("text/html;charset=UTF-8");
        String resid = req.getParameter("resid");
        if (resid == null) {
            resp.getWriter().write("<html><body>BI: " + user.replace("<", "&lt;") + "</body></html>");
            return;
        }
        // the stand-in's WORD export is the report as an HTML table
        ClientConnector conn = admin(req);
        conn.open("admin", null);
        SSReport report = new SSReport(conn);
        report.open(resid);
        report.doExport("WORD", resp.getOutputStream());
        report.close();
    }

    private static ClientConnector admin(HttpServletRequest req)
    {
        return new ClientConnector(req.getRequestURL().toString());
    }
}
