// Stand-in for the CAS server: logs the program's own users in, issues service tickets and validates them (CAS 2/3).
package com.quaralia.stubs.cas;

import com.quaralia.frame.service.organ.user.api.IUserServiceInternal;
import com.quaralia.frame.service.organ.user.entity.FrameUser;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.HtmlUtils;

/**
 * CAS服务端替身（/rest/cas）：/login 登录表单，/serviceValidate 与 /p3/serviceValidate 校验票据，/logout 回到服务地址
 */
@RestController
@RequestMapping("/cas")
public class CasServerStub
{
    /**
     * 票据有效期（毫秒）
     */
    private static final long TICKET_MILLIS = 300_000L;

    /**
     * 票据 → {用户, 服务地址, 签发时间}
     */
    private static final Map<String, String[]> TICKETS = new ConcurrentHashMap<>();

    @Autowired
    private IUserServiceInternal userService;

    @GetMapping(value = "/login", produces = MediaType.TEXT_HTML_VALUE + ";charset=UTF-8")
    public String loginForm(@RequestParam(defaultValue = "") String service)
    {
        return form(service, "");
    }

    @PostMapping(value = "/login", produces = MediaType.TEXT_HTML_VALUE + ";charset=UTF-8")
    public String login(@RequestParam(defaultValue = "") String username,
            @RequestParam(defaultValue = "") String password, @RequestParam(defaultValue = "") String service,
            HttpServletResponse response) throws IOException
    {
        FrameUser user = userService.getUserByUserField("loginid", username);
        if (user == null || Integer.valueOf(0).equals(user.getIsEnabled())
                || !userService.checkPassword(username, password, "0")) {
            return form(service, "用户名或密码不正确");
        }
        if (service.isEmpty()) {
            return "<p>" + HtmlUtils.htmlEscape(user.getLoginId()) + " 已登录</p>";
        }
        String ticket = "ST-" + UUID.randomUUID().toString().replace("-", "");
        TICKETS.put(ticket, new String[] {user.getLoginId(), service, String.valueOf(System.currentTimeMillis()) });
        response.sendRedirect(service + (service.indexOf('?') >= 0 ? "&" : "?") + "ticket=" + ticket);
        return null;
    }

    /**
     * The proxyValidate paths answer exactly like serviceValidate in this stub: only ST- tickets
     * from this login form are accepted, and no proxy ticket or pgtUrl is handled, whereas CAS
     * servers also validate proxy tickets on these paths.
     */
    @GetMapping(value = {"/serviceValidate", "/p3/serviceValidate", "/proxyValidate", "/p3/proxyValidate" },
            produces = MediaType.APPLICATION_XML_VALUE + ";charset=UTF-8")
    public String serviceValidate(@RequestParam(defaultValue = "") String ticket,
            @RequestParam(defaultValue = "") String service)
    {
        String[] issued = TICKETS.remove(ticket);
        String body;
        // A missing ticket gives INVALID_TICKET here, and a missing service gives INVALID_SERVICE,
        // where the CAS protocol answers INVALID_REQUEST when a required parameter is absent.
        if (issued == null || System.currentTimeMillis() - Long.parseLong(issued[2]) > TICKET_MILLIS) {
            body = "<cas:authenticationFailure code=\"INVALID_TICKET\">票据 " + HtmlUtils.htmlEscape(ticket)
                    + " 无效或已过期</cas:authenticationFailure>";
        }
        else if (!issued[1].equals(service)) {
            body = "<cas:authenticationFailure code=\"INVALID_SERVICE\">服务地址与票据不符</cas:authenticationFailure>";
        }
        else {
            body = "<cas:authenticationSuccess><cas:user>" + HtmlUtils.htmlEscape(issued[0])
                    + "</cas:user></cas:authenticationSuccess>";
        }
        return "<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">" + body + "</cas:serviceResponse>";
    }

    @GetMapping(value = "/logout", produces = MediaType.TEXT_HTML_VALUE + ";charset=UTF-8")
    public String logout(@RequestParam(defaultValue = "") String service, HttpServletResponse response)
            throws IOException
    {
        if (!service.isEmpty()) {
            response.sendRedirect(service);
            return null;
        }
        return "<p>已退出</p>";
    }

    private static String form(String service, String message)
    {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>CAS</title></head><body>"
                + (message.isEmpty() ? "" : "<p>" + message + "</p>")
                + "<form method=\"post\" action=\"login\"><input name=\"username\"/>"
                + "<input type=\"password\" name=\"password\"/><input type=\"hidden\" name=\"service\" value=\""
                + HtmlUtils.htmlEscape(service) + "\"/><button type=\"submit\">登录</button></form></body></html>";
    }
}
