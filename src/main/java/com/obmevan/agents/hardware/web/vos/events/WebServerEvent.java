package com.obmevan.agents.hardware.web.vos.events;

import com.obmevan.agents.configuration_module.model.vos.events.Event;
import com.obmevan.agents.configuration_module.model.vos.events.EventType;
import com.obmevan.agents.configuration_module.model.vos.events.SynchronousEvent;
import com.obmevan.agents.configuration_module.model.vos.events.annotations.Internal;

import org.webbitserver.WebServer;

/**
 * This event is posted synchronously while the web server is starting up.
 */
@Internal
public class WebServerEvent extends Event implements SynchronousEvent {

    /** The web server that is starting up */
    private final WebServer _webServer;

    /**
     * Null is accepted without a check. The reference is stored as given, so listeners receive the
     * same server instance that is starting, not a copy.
     */
    public WebServerEvent(WebServer webServer) {
        super(EventType.OTHER_INTERNAL, "Web server is starting up");
        _webServer = webServer;
    }

    /** The web server that is starting up */
    public WebServer getWebServer() {
        return _webServer;
    }
}
