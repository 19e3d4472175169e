/*
 * Redirects stream media requests to the port reported by the CWS helper, on the same hostname the
 * client used. A URI under /stream/ always gets a 302. A URI under /stream-<port>/ gets one only
 * when that port equals the helper's current port. Every other request goes to the next handler.
 * Each redirect carries Cache-Control no-cache, so a browser asks this handler again instead of
 * reusing a stored redirect.
 */
package com.obmevan.agents.hardware.live_device_preview_plugin.services;

import com.obmevan.agents.hardware.live_device_preview_plugin.helpers.CWSHelper;
import com.obmevan.agents.hardware.web.vos.RequestResponseHelper;

import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

public class CWSStreamRedirectService implements HttpHandler {

    private static final String URI_PREFIX = "/stream/";
    private static final String URI_PREFIX_WITH_PORT = "/stream-";

    private final CWSHelper _cwsHelper;

    public CWSStreamRedirectService(CWSHelper cwsHelper) {
        _cwsHelper = cwsHelper;
    }

    @Override
    public void handleHttpRequest(HttpRequest request, HttpResponse response, HttpControl control) throws Exception {
        if (request.uri().startsWith(URI_PREFIX)) {
            // A request like /stream/stream.webm is redirected to the same path on the CWS port.
            final RequestResponseHelper helper = new RequestResponseHelper(request, response);
            final String redirectURL = "http://" + helper.hostname() + ":" + _cwsHelper.getPort()
                                       + "/" + request.uri().substring(URI_PREFIX.length());
            response
                    .status(302)
                    .header("Location", redirectURL)
                    .header("Cache-Control", "no-cache")
                    .end();
            return;
        } else if (request.uri().startsWith(URI_PREFIX_WITH_PORT)) {
            // A request like /stream-<port>/... is only redirected when the stated port is the CWS port;
            // anything else is passed on to the next handler.
            final int port = _cwsHelper.getPort();
            // The trailing slash is part of the match, so with port 8080 the URI /stream-80801/x
            // fails here and is passed on instead of being redirected.
            final String fullPrefix = URI_PREFIX_WITH_PORT + port + "/";
            if (request.uri().startsWith(fullPrefix)) {
                final RequestResponseHelper helper = new RequestResponseHelper(request, response);
                final String redirectURL = "http://" + helper.hostname() + ":" + port
                                           + "/" + request.uri().substring(fullPrefix.length());
                response
                        .status(302)
                        .header("Location", redirectURL)
                        .header("Cache-Control", "no-cache")
                        .end();
                return;
            }
        }
        // This line is reached for any other prefix, and for /stream-<port>/ when the stated port
        // is not the CWS port.
        control.nextHandler();
    }
}
