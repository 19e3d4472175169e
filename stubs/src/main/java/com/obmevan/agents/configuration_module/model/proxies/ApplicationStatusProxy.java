/* Stand-in for the capture agent's start-up status: exceptions met at start and the read-only mode (the real host is not available here). */
package com.obmevan.agents.configuration_module.model.proxies;

import com.obmevan.agents.configuration_module.HostFile;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class ApplicationStatusProxy extends Proxy {

    public static final String NAME = "ApplicationStatusProxy";

    private final List<Object> _startupExceptions;
    private final boolean _readonlyMode;
    private final String _readonlyMessage;

    /** Host file key "status": {"startupExceptions": [...], "readonly": false, "readonlyMessage": ""}. */
    public ApplicationStatusProxy(HostFile host) {
        super(NAME);
        Map<String, Object> status = host.map("status");
        _startupExceptions = new CopyOnWriteArrayList<>((List<?>) status.getOrDefault("startupExceptions", new CopyOnWriteArrayList<>()));
        _readonlyMode = Boolean.TRUE.equals(status.get("readonly"));
        _readonlyMessage = String.valueOf(status.getOrDefault("readonlyMessage", ""));
    }

    /** The problems met while the host started (the host adds to this list). */
    public List<Object> getStartupExceptions() {
        return _startupExceptions;
    }

    public boolean isReadonlyMode() {
        return _readonlyMode;
    }

    public String getReadonlyMessage() {
        return _readonlyMessage;
    }
}
