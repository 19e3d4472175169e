/*
 * Accepts POST callbacks under /live/rtmp/. It logs the request together with its post parameters
 * and ends the response without a body. Other methods and URIs go to the next handler.
 */
package com.obmevan.agents.hardware.live_device_preview_plugin.services;

import com.google.common.base.MoreObjects;

import java.util.AbstractMap;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.puremvc.java.multicore.patterns.facade.Facade;
import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

public class RTMPEventCallbackService implements HttpHandler {

    private static final Logger LOGGER = Logger.getLogger(RTMPEventCallbackService.class.getName());
    private static final String PREFIX = "/live/rtmp/";
    private final Facade _facade;

    public RTMPEventCallbackService(final Facade facade) {
        _facade = facade;
    }

    @Override
    public void handleHttpRequest(final HttpRequest request, final HttpResponse response, final HttpControl control) throws Exception {

        if (request.uri().startsWith(PREFIX) && request.method().equalsIgnoreCase("post")) {

            // Only logs the event and its post parameters.
            LOGGER.info(request + " " + request.postParamKeys().stream()
                                    .map(key -> new AbstractMap.SimpleImmutableEntry<>(key, MoreObjects.firstNonNull(request.postParam(key), "<null>")))
                                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
            
            // Ending the response stops the handler chain, so later /live/ handlers never see
            // these callbacks.
            response.end();
            return;
        }

        control.nextHandler();
    }
}
