/*
 * Keeps one process-wide registry that ties HTTP sessions to their mapping ids. The session
 * objects live in this instance's map keyed by mapping id. The link from session id to mapping id,
 * and the assertion keyed by mapping id, live in the shared cache through CacheHandler. Both
 * removal methods clear the assertion, the cache mapping and the local session together, one
 * starting from a session id and the other from a mapping id, and every public method synchronizes
 * on the singleton.
 */
package org.jasig.cas.client.session;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jasig.cas.client.util.CacheHandler;

/**
 * Stores the relationship between assertions and the sessions that they are bound to. Also, as a convenience,
 * maintains a Map of all of the Sessions managed by this filter, AS WELL AS mapping of TicketIdentifiers to mapped
 * sessions.
 * 
 * Session-to-ticket mappings and assertions are kept in the cache; the sessions themselves are kept in memory.
 * 
 */
public class MemcachedBackedSessionMappingStorage implements SessionMappingStorage {

    private final Log log = LogFactory.getLog(getClass());

    private CacheHandler cacheHandler = new CacheHandler();

    /**
     * The constructor is private, so callers obtain the shared instance through getInstance.
     */
    private MemcachedBackedSessionMappingStorage() {
    };

    private static final MemcachedBackedSessionMappingStorage storage = new MemcachedBackedSessionMappingStorage();

    /**
     * A plain HashMap, guarded only by the synchronized methods of this class.
     */
    private final Map<String, HttpSession> MANAGED_SESSIONS = new HashMap<String, HttpSession>();

    public static MemcachedBackedSessionMappingStorage getInstance() {
        return storage;
    }

    /**
     * Registers the session locally and records session id to mapping id in the cache; the
     * assertion itself is not stored here.
     */
    public synchronized void addSessionById(final String mappingId, final HttpSession session) {
        this.MANAGED_SESSIONS.put(mappingId, session);
        this.cacheHandler.addMappingId(session.getId(), mappingId);
        log.debug("Attempting to add Session=[" + session.getId() + "]");
    }

    /**
     * Resolves the mapping id from the cache first, because the local map is keyed by mapping id
     * and not by session id.
     */
    public synchronized void removeBySessionById(final String sessionId) {
        if (this.log.isDebugEnabled()) {
            this.log.debug("Attempting to remove Session=[" + sessionId + "]");
        }

        final String key = this.cacheHandler.getMappingId(sessionId);

        if (log.isInfoEnabled()) {
            if (key != null) {
                log.info("Found mapping for session.  Session Removed.");
            } else {
                log.info("No mapping for session found.  Ignoring.");
            }
        }

        this.cacheHandler.removeAssertion(key);
        this.cacheHandler.removeMappingId(sessionId);
        MANAGED_SESSIONS.remove(key);
    }

    /**
     * Returns the removed session, or null when this instance holds none for the id. The cached
     * assertion is evicted either way, but the session-id mapping is removed only when a session
     * was found, because its key is that session's id.
     */
    public synchronized HttpSession removeSessionByMappingId(final String mappingId) {
        if (mappingId != null) {
            if (log.isInfoEnabled()) {
                log.info("Attempting to remove assertion, mappingId=[" + mappingId + "]");
            }

            this.cacheHandler.removeAssertion(mappingId);

            if (log.isInfoEnabled()) {
                log.info("Attempting to remove Session, mappingId=[" + mappingId + "]");
            }

            final HttpSession session = this.MANAGED_SESSIONS.remove(mappingId);

            if (session != null) {
                if (log.isInfoEnabled()) {
                    log.info("Attempting to remove token, sessionId=[" + session.getId() + "]");
                }
                this.cacheHandler.removeMappingId(session.getId());
            }
            return session;
        }

        return null;
    }

}
