/* Stand-in for the capture agent's capture-state view (the real host is not available here):
 * the state of the captures, computed from CaptureSessionProxy's sessions when asked. */
package com.obmevan.agents.configuration_module.model.proxies.capture;

import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.obmevan.agents.configuration_module.model.vos.capture.CaptureRequest;
import com.google.common.base.Optional;
import org.puremvc.java.multicore.patterns.proxy.Proxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CaptureStateProxy extends Proxy {

    public static final String NAME = "CaptureStateProxy";

    public CaptureStateProxy() {
        super(NAME);
    }

    public CaptureState getCaptureState() {
        List<SessionState> sessions = new ArrayList<>();
        Map<MediaProcessingModule.Session, CaptureRequest> running =
            ((CaptureSessionProxy) getFacade().retrieveProxy(CaptureSessionProxy.NAME)).getSessions();
        for (Map.Entry<MediaProcessingModule.Session, CaptureRequest> entry : running.entrySet()) {
            sessions.add(new SessionState(entry.getValue(), entry.getKey()));
        }
        return new CaptureState(sessions);
    }

    /** The captures at one moment; the first session is the current one. */
    public static class CaptureState {
        private final List<SessionState> _sessions;

        CaptureState(List<SessionState> sessions) {
            _sessions = sessions;
        }

        public MediaProcessingModule.Session.STATE getState() {
            return isCapturing() ? MediaProcessingModule.Session.STATE.CAPTURING
                : isPaused() ? MediaProcessingModule.Session.STATE.PAUSED : MediaProcessingModule.Session.STATE.IDLE;
        }

        public boolean isCapturing() {
            return !getCapturing().isEmpty();
        }

        public boolean isPaused() {
            return !getPaused().isEmpty();
        }

        public CaptureRequest getCaptureRequest() {
            return _sessions.isEmpty() ? null : _sessions.get(0).getCaptureRequest();
        }

        public MediaProcessingModule.Session getSession() {
            return _sessions.isEmpty() ? null : _sessions.get(0).getSession();
        }

        public List<SessionState> getCapturing() {
            return inState(MediaProcessingModule.Session.STATE.CAPTURING);
        }

        public List<SessionState> getPaused() {
            return inState(MediaProcessingModule.Session.STATE.PAUSED);
        }

        // The stand-in engine starts and stops sessions at once and neither post-processes nor publishes:
        // no session is ever in these phases.
        public List<SessionState> getStarting() {
            return Collections.emptyList();
        }

        public List<SessionState> getStopping() {
            return Collections.emptyList();
        }

        public List<SessionState> getProcessing() {
            return Collections.emptyList();
        }

        public List<SessionState> getPublishing() {
            return Collections.emptyList();
        }

        public List<SessionState> getAllSessions() {
            return Collections.unmodifiableList(_sessions);
        }

        public Optional<SessionState> getSessionStateForMediaPackageId(String id) {
            for (SessionState state : _sessions) {
                if (state.getCaptureRequest().getMediaPackageID().equals(id)) {
                    return Optional.of(state);
                }
            }
            return Optional.absent();
        }

        private List<SessionState> inState(MediaProcessingModule.Session.STATE state) {
            List<SessionState> sessions = new ArrayList<>();
            for (SessionState session : _sessions) {
                if (session.getSession().getState() == state) {
                    sessions.add(session);
                }
            }
            return sessions;
        }
    }

    /** A session and the request that started it. */
    public static class SessionState {
        private final CaptureRequest _captureRequest;
        private final MediaProcessingModule.Session _session;

        SessionState(CaptureRequest captureRequest, MediaProcessingModule.Session session) {
            _captureRequest = captureRequest;
            _session = session;
        }

        public CaptureRequest getCaptureRequest() {
            return _captureRequest;
        }

        public MediaProcessingModule.Session getSession() {
            return _session;
        }
    }
}
