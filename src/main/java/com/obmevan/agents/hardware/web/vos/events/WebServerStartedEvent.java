package com.obmevan.agents.hardware.web.vos.events;

import com.obmevan.agents.configuration_module.model.vos.events.Event;
import com.obmevan.agents.configuration_module.model.vos.events.EventType;
import com.obmevan.agents.configuration_module.model.vos.events.annotations.Internal;

import org.webbitserver.WebServer;

/**
 * This event is posted when the web server has started up.
 */
@Internal
public class WebServerStartedEvent extends Event {

    /** The web server that has started up */
    private final WebServer _webServer;

    /**
     * Unlike WebServerEvent, this class does not implement SynchronousEvent. The server reference
     * is stored without a check, so it may be null.
     */
    public WebServerStartedEvent(WebServer webServer) {
        super(EventType.OTHER_INTERNAL, "Web server has started up");
        _webServer = webServer;
    }

    /** The web server that has started up */
    public WebServer getWebServer() {
        return _webServer;
    }

}
