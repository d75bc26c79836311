/*
 * Keeps sessions by id in a HashMap behind a holder-class singleton, and creates a session the
 * first time its id is requested. recoverSessionInfo restores a Session persisted under an image
 * session name and rebinds it to the given id and name. It resets the failover count and persists
 * again only when the id changed. If nothing was persisted, it falls back to a local session.
 * increaseFailOverCount finds or creates the session and raises its counter, which throws past the
 * limit.
 */
package com.aliyun.odps.sqltask.cache;

import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.dependency.DependencyProvider;
import com.aliyun.odps.sqltask.logging.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class SessionManager {
  private Map<String, Session> sessions = new HashMap<>();
  private Logger logger = DependencyProvider.getDependencyFactory().getLogger();

  public void recoverSessionInfo(String imageSessionName, String sessionId, String sessionName) {
    logger.logInfo("Begin to recover session info for sessionId: " + sessionId + " with image session info: " + imageSessionName);
    Session session = Session.recoverSessionInfoFromDC(imageSessionName);
    // In the fallback, getSession returns a session already carrying sessionId, so the id check
    // below is false and nothing is re-persisted.
    if (session == null) {
      logger.logWarning("No session info in DC for image session name: " + imageSessionName);
      session = getSession(sessionId);
      session.setSessionName(sessionName);
    }

    logger.logInfo("Success to recover session info for sessionId: " + sessionId + " with image session info: " + sessionName + ". And get cgServiceMaster: " + session.getCGServiceMaster());

    // Objects.equals also covers a null id coming from the JSON.
    if (!Objects.equals(sessionId, session.getSessionId())) {
      session.setSessionId(sessionId);
      session.setSessionName(sessionName);
      session.resetFailOverInfo();
      session.updateSessionInfoInDC();
    }
    sessions.put(sessionId, session);
  }

  public void increaseFailOverCount(String sessionId, String sessionName) {
    logger.logInfo("Begin to update failover info for sessionId: " + sessionId);
    Session session = getSession(sessionId);
    session.setSessionName(sessionName);
    session.increaseFailOverCount();
    logger.logInfo("Success to update failover info for sessionId: " + sessionId);
  }

  /**
   * The JVM initializes the holder class on the first getInstance call, creating exactly one
   * instance.
   */
  private static class SessionManagerHolder {
    private final static SessionManager INSTANCE = new SessionManager();
  }

  public static SessionManager getInstance() {
    return SessionManagerHolder.INSTANCE;
  }

  public Session getSession(String sessionId) {
    if (sessions.containsKey(sessionId)) {
      return sessions.get(sessionId);
    }
    // A new session reads its name and master address from the current settings before it is
    // stored.
    Session session = new Session(sessionId);
    session.setSessionName(Context.getInstance().getSettingsManager().getSessionName());
    sessions.put(sessionId, session);
    return session;
  }

  public void deleteSession(String sessionId) {
    sessions.remove(sessionId);
  }

  public void addSession(String sessionId, Session session) {
    sessions.put(sessionId, session);
  }
}
