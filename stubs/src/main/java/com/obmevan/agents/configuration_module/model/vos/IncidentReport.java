/* Stand-in for the capture agent's incident report, handed to HANDLE_EXCEPTION (the real host is not available here). */
package com.obmevan.agents.configuration_module.model.vos;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

public class IncidentReport {

    private final String _message;
    private final Throwable _exception;
    private boolean _internal;
    private Level _level = Level.SEVERE;
    private Map<String, Object> _metadata = Collections.emptyMap();

    public IncidentReport(Throwable exception) {
        _exception = exception;
        _message = String.valueOf(exception.getMessage());
    }

    public IncidentReport(String message) {
        _exception = null;
        _message = message;
    }

    public String getMessage() {
        return _message;
    }

    /** The exception reported, or null. */
    public Throwable getException() {
        return _exception;
    }

    public boolean isInternal() {
        return _internal;
    }

    public void setInternal(boolean internal) {
        _internal = internal;
    }

    public Level getLevel() {
        return _level;
    }

    public void setLevel(Level level) {
        _level = level;
    }

    public Map<String, Object> getMetadata() {
        return _metadata;
    }

    public void setMetadata(Map<String, ?> metadata) {
        _metadata = new LinkedHashMap<>(metadata);
    }

    @Override
    public String toString() {
        return "Incident (" + _level + (_internal ? ", internal" : "") + "): " + _message + " " + _metadata;
    }
}
