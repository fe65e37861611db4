/*
 * Groups the identity builders for third-party login and logout with a helper that reports errors
 * by redirect. The login builder asks a custom hook under "thirdlogin" whether to proceed and
 * builds its token from the request. After authentication it either lets the hook handle the
 * outcome or writes an HTML error page. The logout builder only runs the "thirdlogout" pre-build
 * hook.
 */
package com.quaralia.basic.shiro.login.third;

import com.quaralia.authenticator.asutils.SSOConfigEnvironment;
import com.quaralia.authenticator.asutils.SSOWebUtils;
import com.quaralia.authenticator.identity.Authenticator;
import com.quaralia.authenticator.loginflow.identitybuilder.AbstractIdentityBuilder;
import com.quaralia.basic.shiro.login.FrametIdentityBuilder;
import com.quaralia.core.utils.convert.ConvertUtil;
import com.quaralia.core.utils.string.StringUtil;

import java.io.IOException;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.web.util.WebUtils;

public class ThirdIdentityBuilderWrapper
{
    /**
     * 第三方登陆IdentityBuilder
     */
    public static class LoginByThirdBuilder extends FrametIdentityBuilder
    {

        public LoginByThirdBuilder()
        {

        }

        public boolean preBuild(final ServletRequest request, final ServletResponse response)
        {
            // The hook answers with a string, and null means it made no decision, which falls back
            // to false. Boolean.parseBoolean accepts only "true" in any letter case, so "yes" or
            // "1" also give false.
            String result = doPreBuildCustomIdentityBuilder(request, response, "thirdlogin");
            if (result != null)
            {
                return Boolean.parseBoolean(result);
            }
            return false;
        }

        public AuthenticationToken build(final ServletRequest request, final ServletResponse response)
        {
            return dobuildParams(request, response, "thirdlogin");
        }

        public void postBuild(AuthenticationToken token, AuthenticationException e, ServletRequest request,
                ServletResponse response)
        {
            if (doPostBuildCustomIdentityBuilder(token, e, request, response, "thirdlogin"))
            {
                return;
            }
            String message = StringUtil.isBlank(e.getCause()) ? e.getMessage() : e.getCause().getMessage();
            abnormalRemind(message, e);
            // The error page is sent with status 200 and an HTML UTF-8 content type, so the client
            // gets a rendered message rather than an HTTP error code.
            renderResponse(SSOWebUtils.getErrorMessage(message, false, null), (HttpServletResponse) response, 200, "",
                    "text/html;charset=utf-8");
        }
    }

    /**
     * 第三方登出IdentityBuilder
     */
    public static class LogoutByThirdBuilder extends AbstractIdentityBuilder
    {

        public LogoutByThirdBuilder()
        {

        }

        public boolean preBuild(ServletRequest request, ServletResponse response)
        {
            String result = doPreBuildCustomIdentityBuilder(request, response, "thirdlogout");
            if (result != null)
            {
                return Boolean.parseBoolean(result);
            }
            return false;
        }
    }

    public static void renderErrorResponse(ServletRequest request, ServletResponse response, Object message)
    {
        if (message instanceof Exception)
        {
            // Exceptions are shown as their full stack trace with CRLF line breaks turned into
            // HTML breaks; lone newline characters are left unchanged.
            message = ConvertUtil.getStackTrace((Exception) message);
            message = message.toString().replaceAll("\r\n", "<br/>");
        }
        Authenticator.getSession().setAttribute("Epoint_Error_Message", message);
        try
        {
            String failureUrl = SSOConfigEnvironment.FAILURE_URL;
            // Forces a leading slash onto the failure URL, so a configured value like login/fail
            // becomes /login/fail before the redirect.
            if (!failureUrl.startsWith("/"))
            {
                failureUrl = "/" + failureUrl;
            }
            WebUtils.issueRedirect(request, response, failureUrl);
        }
        catch (IOException e)
        {
            // A failed redirect is only printed; the caller is not told, and the message stays in
            // the session attribute.
            e.printStackTrace();
        }
    }
}
