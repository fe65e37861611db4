/*
 * Persists Shiro sessions in the frame_shiro_session table as Base64 text of Java-serialized
 * session objects, keyed by session id with the last access time beside them. Create assigns an id
 * and saves the session. Update saves it, or deletes the row once the session is invalid. Reads
 * and listings deserialize the stored text, and rows that cannot be restored come back as null or
 * are skipped. Every operation goes to the database, so all nodes sharing the table see the same
 * sessions.
 */
package com.quaralia.authenticator.clustered.shiro;

import com.quaralia.core.dao.CommonDao;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;

import org.apache.shiro.session.Session;
import org.apache.shiro.session.UnknownSessionException;
import org.apache.shiro.session.mgt.ValidatingSession;
import org.apache.shiro.session.mgt.eis.AbstractSessionDAO;

/**
 * 集群共享会话存储，会话序列化后存于表 frame_shiro_session
 */
public class SessionDaoManager extends AbstractSessionDAO
{
    @Override
    protected Serializable doCreate(Session session)
    {
        Serializable id = generateSessionId(session);
        // The id is assigned before saving because save keys the row by session.getId().
        assignSessionId(session, id);
        save(session);
        return id;
    }

    @Override
    protected Session doReadSession(Serializable sessionId)
    {
        String data = CommonDao.getInstance().queryString(
                "select sessiondata from frame_shiro_session where sessionid = ?", sessionId.toString());
        // A missing or empty row, or one that fails to deserialize, yields null, which
        // AbstractSessionDAO.readSession turns into an UnknownSessionException.
        return data == null || data.isEmpty() ? null : deserialize(data);
    }

    @Override
    public void update(Session session) throws UnknownSessionException
    {
        // Expired or stopped sessions are removed rather than rewritten, so the table does not
        // keep dead sessions.
        if (session instanceof ValidatingSession && !((ValidatingSession) session).isValid()) {
            delete(session);
            return;
        }
        save(session);
    }

    @Override
    public void delete(Session session)
    {
        CommonDao.getInstance().execute("delete from frame_shiro_session where sessionid = ?",
                session.getId().toString());
    }

    @Override
    public Collection<Session> getActiveSessions()
    {
        List<Session> sessions = new ArrayList<>();
        for (String data : CommonDao.getInstance().findList("select sessiondata from frame_shiro_session",
                String.class)) {
            Session session = deserialize(data);
            // Unreadable rows are skipped rather than failing the whole listing.
            if (session != null) {
                sessions.add(session);
            }
        }
        return sessions;
    }

    private void save(Session session)
    {
        String id = session.getId().toString();
        String data = serialize(session);
        // A session that was never accessed is stamped with the current time.
        Timestamp lastAccess = new Timestamp(session.getLastAccessTime() == null ? System.currentTimeMillis()
                : session.getLastAccessTime().getTime());
        int rows = CommonDao.getInstance().execute(
                "update frame_shiro_session set sessiondata = ?, lastaccesstime = ? where sessionid = ?", data,
                lastAccess, id);
        // Update comes first; zero updated rows means no row exists yet for this id, so one is
        // inserted.
        if (rows == 0) {
            CommonDao.getInstance().execute(
                    "insert into frame_shiro_session (sessionid, sessiondata, lastaccesstime) values (?, ?, ?)", id,
                    data, lastAccess);
        }
    }

    private static String serialize(Session session)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(session);
        }
        catch (IOException e) {
            throw new IllegalStateException("会话无法序列化", e);
        }
        // Base64 lets the binary serialized form be stored in a text column.
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    private static Session deserialize(String data)
    {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(data)))) {
            return (Session) in.readObject();
        }
        catch (IOException | ClassNotFoundException e) {
            // Stream errors and classes that cannot be resolved on this node give null instead of
            // an exception.
            return null;
        }
    }
}
