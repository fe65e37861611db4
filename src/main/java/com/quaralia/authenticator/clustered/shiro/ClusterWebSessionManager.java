/*
 * A Shiro web session manager that keeps sessions through SessionDaoManager in the shared table.
 * It hands out SSoDelegatingSession wrappers that hold only this manager and a session key.
 * getSimpleSession reads the stored session for a key directly.
 */
package com.quaralia.authenticator.clustered.shiro;

import com.quaralia.authenticator.session.SSoDelegatingSession;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.shiro.session.Session;
import org.apache.shiro.session.mgt.DefaultSessionKey;
import org.apache.shiro.session.mgt.SessionContext;
import org.apache.shiro.session.mgt.SessionKey;
import org.apache.shiro.session.mgt.SimpleSession;
import org.apache.shiro.web.session.mgt.DefaultWebSessionManager;
import org.apache.shiro.web.session.mgt.WebSessionKey;
import org.apache.shiro.web.util.WebUtils;

/**
 * 集群模式的会话管理：会话存于 SessionDaoManager，交出的会话为 SSoDelegatingSession
 */
public class ClusterWebSessionManager extends DefaultWebSessionManager
{
    public ClusterWebSessionManager()
    {
        // Set in the constructor so every session created or read goes through the shared store.
        setSessionDAO(new SessionDaoManager());
    }

    @Override
    protected Session createExposedSession(Session session, SessionContext context)
    {
        return expose(session, context);
    }

    @Override
    protected Session createExposedSession(Session session, SessionKey key)
    {
        return expose(session, key);
    }

    private Session expose(Session session, Object requestPairSource)
    {
        // Outside a servlet call, the key carries only the id. In a web call, the request and
        // response go in as well, as WebSessionKey requires.
        if (!WebUtils.isWeb(requestPairSource)) {
            return new SSoDelegatingSession(this, new DefaultSessionKey(session.getId()));
        }
        ServletRequest request = WebUtils.getRequest(requestPairSource);
        ServletResponse response = WebUtils.getResponse(requestPairSource);
        return new SSoDelegatingSession(this, new WebSessionKey(session.getId(), request, response));
    }

    /**
     * 键对应的存储会话
     */
    public SimpleSession getSimpleSession(SessionKey key)
    {
        return (SimpleSession) doGetSession(key);
    }
}
