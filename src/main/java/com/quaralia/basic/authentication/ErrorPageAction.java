/*
 * Fills the error page's "text" callback parameter for one request, taking a message from the
 * session first and otherwise from the request attribute "info"; whichever source is used is
 * removed so the message shows only once.
 */
package com.quaralia.basic.authentication;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.core.utils.web.WebUtil;

import javax.servlet.http.HttpSession;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 *
 * @describe 处理错误信息返回显示
 * @title ErrorPageAction.java
 */
@RestController("errorpageaction")
@Scope("request")
public class ErrorPageAction extends BaseController
{

    @Override
    public void pageLoad() {
        HttpSession session = getRequestContext().getReq().getSession();
        Object obj = WebUtil.getSessionAttribute(session, "Epoint_Error_Message");
        if (StringUtil.isNotBlank(obj)) {
            String configName = "ui_errormsg_show";
            // 通过此配置来控制是否在错误页面显示错误信息。1显示，其他 不显示
            String config = ConfigUtil.getFrameConfigPropertiesPrior(configName);
            String msg = "";
            // Any value other than "1", including a missing setting, still sends "text" but as an
            // empty string, so the page knows an error happened without seeing its details.
            if ("1".equals(config)) {
                msg = obj.toString();
            }
            addCallbackParam("text", msg);
            // The message is removed even when hidden, so a later view of the error page does not
            // repeat it.
            WebUtil.removeSessionAttribute(session, "Epoint_Error_Message");
        }
        else {
            obj = getRequestContext().getReq().getAttribute("info");
            if (StringUtil.isNotBlank(obj)) {
                String msg = obj.toString();
                addCallbackParam("text", msg);
                getRequestContext().getReq().removeAttribute("info");
            }
        }
    }
}
