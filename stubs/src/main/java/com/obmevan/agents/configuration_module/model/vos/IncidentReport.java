/* Stand-in for the capture agent's incident report, handed to HANDLE_EXCEPTION (the real host is not available here). */
package com.obmevan.agents.configuration_module.model.vos;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

public class IncidentReport {

    private final String _message;
    private boolean _internal;
    private Level _level = Level.SEVERE;
    private Map<String, Object> _metadata = Collections.emptyMap();

    public IncidentReport(Throwable exception) {
        _message = String.valueOf(exception.getMessage());
    }

    public IncidentReport(String message) {
        _message = message;
    }

    public void setInternal(boolean internal) {
        _internal = internal;
    }

    public void setLevel(Level level) {
        _level = level;
    }

    public void setMetadata(Map<String, ?> metadata) {
        _metadata = new LinkedHashMap<>(metadata);
    }

    @Override
    public String toString() {
        return "Incident (" + _level + (_internal ? ", internal" : "") + "): " + _message + " " + _metadata;
    }
}
