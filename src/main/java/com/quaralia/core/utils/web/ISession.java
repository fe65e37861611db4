/*
 * Serializable session contract that exposes the user's GUID, either with or without an explicit
 * HttpSession.
 */
package com.quaralia.core.utils.web;

import java.io.Serializable;

import javax.servlet.http.HttpSession;

/**
 * 登录用户的会话对象
 */
public interface ISession extends Serializable
{
    String getUserGuid();

    String getUserGuid(HttpSession session);
}
