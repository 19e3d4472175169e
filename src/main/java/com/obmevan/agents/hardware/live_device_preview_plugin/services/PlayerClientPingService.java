/*
 * Keeps player clients alive by handling POSTs to /live/<device>[/<streamId>]?clientId=<id>. The
 * stream is chosen exactly as the player page chooses it: the default stream, or the one named by
 * the fourth segment when it exists. The client with the given id is pinged if present. The reply
 * is 200 with the body true whether or not a client matched, and 404 when the device has no stream
 * group. Any other request goes to the next handler.
 */
package com.obmevan.agents.hardware.live_device_preview_plugin.services;

import com.obmevan.agents.hardware.live_device_preview_plugin.proxies.StreamProxy;
import com.obmevan.agents.hardware.live_device_preview_plugin.vos.Stream;
import com.obmevan.agents.hardware.web.vos.RequestResponseHelper;
import com.google.common.base.Splitter;

import java.util.List;

import org.puremvc.java.multicore.patterns.facade.Facade;
import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

/**
 * Called by the player page to indicate that a client is still connected.
 */
public class PlayerClientPingService implements HttpHandler {

    private static final Splitter PATH_SPLITTER = Splitter.on('/');

    private final Facade _facade;

    public PlayerClientPingService(final Facade facade) {
        _facade = facade;
    }

    @Override
    public void handleHttpRequest(final HttpRequest request, final HttpResponse response, final HttpControl control) throws Exception {

        // All three conditions must hold; a GET, or a POST without a clientId parameter, is passed
        // on.
        if (request.uri().startsWith("/live/")
            && request.queryParamKeys().contains("clientId")
            && request.method().equalsIgnoreCase("post")) {

            final StreamProxy streamProxy = (StreamProxy) _facade.retrieveProxy(StreamProxy.NAME);

            RequestResponseHelper helper = new RequestResponseHelper(request, response);
            final List<String> uriParts  = PATH_SPLITTER.splitToList(helper.uri());

            final String devicePath = uriParts.get(2);
            if (streamProxy.getGroup(devicePath) != null) {

                final Stream.Group streamGroup = streamProxy.getGroup(devicePath);
                Stream stream = streamGroup.getDefaultStream();

                if (uriParts.size() > 3) {
                    stream = streamGroup.getStreamByID(uriParts.get(3)).or(stream);
                }

                final String clientId = request.queryParam("clientId");
                // asSet() of the optional client has zero or one element, so the loop pings at
                // most once and does nothing for an unknown id.
                for (final Stream.Client client : stream.getClient(clientId).asSet()) {
                    client.ping();
                }

                // This reply is sent even when no client matched the id.
                response.status(200).header("Content-Type", "application/json").content("true").end();
                return;
            }

            // An unknown device ends the request here with 404 rather than passing it on.
            response.status(404).end();
            return;
        }

        control.nextHandler();
    }


}
