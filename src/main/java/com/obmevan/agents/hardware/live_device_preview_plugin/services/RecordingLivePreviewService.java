/*
 * For /live/<mediaPackageId> during a capture, fetches the recording preview stream of that media
 * package from the recording preview proxy. It does so only when the capture state holds a session
 * for that id. Every path ends by passing the request to the next handler, so this handler never
 * writes a response itself.
 */
package com.obmevan.agents.hardware.live_device_preview_plugin.services;

import com.obmevan.agents.configuration_module.model.proxies.capture.CaptureStateProxy;
import com.obmevan.agents.hardware.live_device_preview_plugin.LiveDevicePreviewPlugin;
import com.obmevan.agents.hardware.live_device_preview_plugin.proxies.RecordingLivePreviewProxy;
import com.obmevan.agents.hardware.web.vos.RequestResponseHelper;
import com.google.common.base.Splitter;

import java.util.List;

import org.puremvc.java.multicore.patterns.facade.Facade;
import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

public class RecordingLivePreviewService implements HttpHandler {

    private static final Splitter PATH_SPLITTER = Splitter.on('/');

    private final LiveDevicePreviewPlugin _plugin;
    private final Facade _facade;

    public RecordingLivePreviewService(final LiveDevicePreviewPlugin plugin, final Facade facade) {
        _plugin = plugin;
        _facade = facade;
    }

    @Override
    public void handleHttpRequest(final HttpRequest request, final HttpResponse response, final HttpControl control) throws Exception {

        if (!request.uri().startsWith("/live/")) {
            control.nextHandler();
            return;
        }

        final CaptureStateProxy.CaptureState captureState = ((CaptureStateProxy) _facade.retrieveProxy(CaptureStateProxy.NAME))
                                                                                    .getCaptureState();
        // Outside a capture nothing is looked up and the request continues unchanged.
        if (!captureState.isCapturing()) {
            control.nextHandler();
            return;
        }

        final RequestResponseHelper helper  = new RequestResponseHelper(request, response);
        final List<String>          uriParts = PATH_SPLITTER.splitToList(helper.uri());
        // The same index 2 segment that other /live/ handlers read as a device path is read here
        // as a media package id. For example, /live/mp1 gives mp1.
        final String                mediaPackageId = uriParts.get(2);

        // An id with no session in the current capture is passed on without touching the preview
        // proxy.
        if (!captureState.getSessionStateForMediaPackageId(mediaPackageId).isPresent()) {
            control.nextHandler();
            return;
        }

        final RecordingLivePreviewProxy recordingPreviewProxy = (RecordingLivePreviewProxy) _facade.retrieveProxy(RecordingLivePreviewProxy.NAME);
        recordingPreviewProxy.getPreviewStreamForRecording(mediaPackageId);

        // The request continues after the preview lookup, leaving the response to a later handler.
        control.nextHandler();
    }
}
