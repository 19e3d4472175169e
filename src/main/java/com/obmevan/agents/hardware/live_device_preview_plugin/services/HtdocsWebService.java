/*
 * Serves static files from a root directory for URIs that start with a given prefix. The rest of
 * the URI is mapped onto a path below the root. A URI without the prefix, or a path that does not
 * exist or resolves outside the root, goes to the next handler.
 */
package com.obmevan.agents.hardware.live_device_preview_plugin.services;

import com.obmevan.agents.hardware.web.vos.RequestResponseHelper;
import com.obmevan.cattura_commons.vos.wrappers.FileWrapper;

import java.io.File;
import java.io.IOException;

import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

public class HtdocsWebService implements HttpHandler {

    private final File _root;
    private String _prefix = "";

    public HtdocsWebService(final File root, final String prefix) {
        _root = root;
        _prefix = prefix;
    }

    @Override
    public void handleHttpRequest(final HttpRequest request, final HttpResponse response, final HttpControl control) throws Exception {
        if (request.uri().startsWith(_prefix)) {
            // With prefix /static/, the URI /static/css/a.css gives css/a.css below the root. An
            // empty prefix matches every URI.
            final String relativePath = request.uri().substring(_prefix.length());
            final FileWrapper file = new FileWrapper(_root, relativePath);
            if (isInsideRoot(relativePath) && file.exists()) {
                final RequestResponseHelper helper = new RequestResponseHelper(request, response);
                helper.serve(file);
                return;
            }
        }

        control.nextHandler();
    }

    /**
     * Canonicalising both paths resolves "..", so /static/../x gives a target outside base and
     * returns false. Path.startsWith compares whole name elements, so a sibling folder such as
     * root2 is not counted as inside root. An IOException propagates out of handleHttpRequest.
     */
    private boolean isInsideRoot(final String relativePath) throws IOException {
        final File base = _root.getCanonicalFile();
        final File target = new File(base, relativePath).getCanonicalFile();
        return target.toPath().startsWith(base.toPath());
    }
}
