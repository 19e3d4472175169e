package com.obmevan.agents.hardware.web.proxies;

import com.obmevan.agents.configuration_module.model.interfaces.User;
import com.obmevan.share.utils.time.Time;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.puremvc.java.multicore.patterns.proxy.Proxy;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

/**
 * The browser sessions of the web server, one per browser, found by the session cookie.
 * A session expires when it has not been used for the expiry period, or when expire() is called.
 */
public class UserSessionProxy extends Proxy {

    public static final String NAME = "UserSessionProxy";
    public static final String COOKIE = "SESSIONID";

    private final long _expiryMillis;
    /**
     * This is a concurrent map because requests may arrive on several server threads at once.
     */
    private final Map<String, Session> _sessions = new ConcurrentHashMap<>();

    public UserSessionProxy(Time.VO.Duration sessionExpiry) {
        super(NAME);
        _expiryMillis = sessionExpiry.toMillis();
    }

    /** The live session named by the request's cookie, or a new one (its cookie set when there is a response). */
    public Session getSessionForRequest(HttpRequest request, HttpResponse response) {
        String id = request.cookieValue(COOKIE);
        Session session = id == null ? null : _sessions.get(id);
        // Using a live session restarts its expiry period.
        if (session != null && !session.isExpired()) {
            session._lastUse = System.currentTimeMillis();
            return session;
        }
        // Expired sessions are only purged here, when a new session is made, so idle entries stay
        // until then.
        _sessions.values().removeIf(Session::isExpired);
        // The id is a random UUID without dashes: 32 hex characters.
        session = new Session(UUID.randomUUID().toString().replace("-", ""), _expiryMillis);
        // Without a response the session is neither stored nor given a cookie, so it lasts only
        // for this call.
        if (response != null) {
            _sessions.put(session._id, session);
            response.header("Set-Cookie", COOKIE + "=" + session._id + "; Path=/; HttpOnly");
        }
        return session;
    }

    public static class Session {
        private final String _id;
        private final long _expiryMillis;
        /**
         * These fields are volatile because different request threads read and write them without
         * a lock.
         */
        private volatile long _lastUse = System.currentTimeMillis();
        private volatile boolean _expired;
        private volatile User _user;

        Session(String id, long expiryMillis) {
            _id = id;
            _expiryMillis = expiryMillis;
        }

        public User getUser() {
            return _user;
        }

        public void setUser(User user) {
            _user = user;
        }

        public void expire() {
            _expired = true;
        }

        public boolean isExpired() {
            // With 3600000 ms, a session last used at t is live at t+3600000 and expired one
            // millisecond later. expire() is permanent.
            return _expired || System.currentTimeMillis() - _lastUse > _expiryMillis;
        }

        @Override
        public String toString() {
            return "Session[" + _id + "]";
        }
    }
}
