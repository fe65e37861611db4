/*
 * Wraps a Shiro DelegatingSession and keeps its own copy of the cluster session manager and the
 * session key. getSimpleSession can then ask that manager for the stored SimpleSession record
 * behind the session handed to callers.
 */
package com.quaralia.authenticator.session;

import com.quaralia.authenticator.clustered.shiro.ClusterWebSessionManager;

import org.apache.shiro.session.mgt.DelegatingSession;
import org.apache.shiro.session.mgt.SessionKey;
import org.apache.shiro.session.mgt.SimpleSession;

/**
 * 集群模式下交给调用方的Shiro会话，可取出其背后存储的会话记录
 */
public class SSoDelegatingSession extends DelegatingSession
{
    private static final long serialVersionUID = 1L;

    private final transient ClusterWebSessionManager manager;

    private final transient SessionKey sessionKey;

    public SSoDelegatingSession(ClusterWebSessionManager manager, SessionKey key)
    {
        super(manager, key);
        this.manager = manager;
        this.sessionKey = key;
    }

    public SimpleSession getSimpleSession()
    {
        return manager.getSimpleSession(sessionKey);
    }
}
