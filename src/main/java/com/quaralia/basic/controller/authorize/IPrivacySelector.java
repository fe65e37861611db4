/*
 * Returns a project-specific privacy selector string computed from the current request and the
 * logged-in user's session.
 */
package com.quaralia.basic.controller.authorize;

import com.quaralia.basic.authentication.UserSession;
import com.quaralia.core.dto.RequestContext;

/**
 * 添加项目自定义的敏感字段加密类时，需要实现的接口
 *
 */
public interface IPrivacySelector {

    String getPrivacySelector(RequestContext requestContext, UserSession userSession);
}
