/*
 * Handles the logout URL. The logout flow's builder may answer first, and only when the response
 * is still uncommitted does the filter log out the local subject and redirect to the login page.
 * The chain never continues.
 */
package com.quaralia.authenticator.filter;

import com.quaralia.authenticator.factory.ContextBeanFactory;
import com.quaralia.authenticator.identity.Authenticator;
import com.quaralia.authenticator.loginflow.identitybuilder.AbstractIdentityBuilder;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.shiro.web.servlet.AdviceFilter;
import org.apache.shiro.web.util.WebUtils;

/**
 * 登出过滤器：先执行登出流程的构建器，应答未写出时本地登出并转到登录页
 */
public class LogoutFilter extends AdviceFilter
{
    private final String flowName;

    /**
     * @param flowName
     *            登出流程名；本地登录为null
     */
    public LogoutFilter(String flowName)
    {
        this.flowName = flowName;
    }

    @Override
    protected boolean preHandle(ServletRequest request, ServletResponse response) throws Exception
    {
        // A null flow name, or a flow with no registered builder, goes straight to local logout;
        // unlike the login filter, this is not an error.
        AbstractIdentityBuilder builder = flowName == null ? null
                : ContextBeanFactory.getInstance().getIdentityBuilder(flowName);
        if (builder != null) {
            builder.preBuild(request, response);
        }
        // A committed response means the builder has already answered, so both the local logout
        // and the redirect are skipped.
        if (!response.isCommitted()) {
            Authenticator.logout();
            WebUtils.issueRedirect(request, response, AuthenticatingFilter.loginPage());
        }
        return false;
    }
}
