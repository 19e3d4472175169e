/*
 * Logs each incoming HTTP request at FINEST level, then hands it to the next handler in the chain
 * without responding itself.
 */
package com.obmevan.agents.hardware.web.services;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

public class RequestLoggerService implements HttpHandler {

    private final static String LOG_FORMAT = "address={0}; request=[{1} {2}]; headers={3}";
    private final Logger _logger;

    public RequestLoggerService(Logger logger) {
        _logger = logger;
    }

    @Override
    public void handleHttpRequest(HttpRequest request, HttpResponse response, HttpControl control) {
        // The placeholders {0} to {3} are filled from the array in order: remote address, method,
        // URI and all headers.
        _logger.log(Level.FINEST, LOG_FORMAT, new Object[] {
                request.remoteAddress(), request.method(), request.uri(), request.allHeaders()
        });
        // Without this call, handling would stop here and later handlers would never see the
        // request.
        control.nextHandler();
    }
}
