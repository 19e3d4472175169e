/*
 * Registers capture-control endpoints on an API group: start, stop, pause and resume, plus two
 * flags declared with "1.1". Handlers read the request, call the session proxy or send facade
 * notifications, and answer JSON. Start and stop may finish asynchronously: the handler returns
 * with the response still open, and a session callback later ends it with the media package found
 * by the session's root. In the four session handlers, any exception is sent as a HANDLE_EXCEPTION
 * notification and then rethrown.
 */
package com.obmevan.agents.hardware.api.v1;

import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.obmevan.agents.configuration_module.controller.facade.ApplicationFacade;
import com.obmevan.agents.configuration_module.model.proxies.capture.CaptureSessionProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.CaptureTemplateProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.DeviceProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.MediaPackageProxy;
import com.obmevan.agents.configuration_module.model.vos.capture.CaptureRequest;
import com.obmevan.agents.configuration_module.model.vos.capture.MediaPackage;
import com.obmevan.agents.configuration_module.model.vos.capture.TemplateGraph;
import com.obmevan.agents.hardware.api.APIPlugin;
import com.obmevan.agents.hardware.api.vos.APIBuilder;
import com.obmevan.agents.hardware.web.vos.RequestResponseHelper;
import com.obmevan.cattura_commons.vos.parsing.Parameters;
import com.obmevan.share.utils.interfaces.Callback;
import com.obmevan.share.utils.json.parsing.JSON;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.puremvc.java.multicore.patterns.facade.Facade;
import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

public class CaptureAPI {
    private ApplicationFacade _facade;
    private CaptureSessionProxy _sessionProxy;
    private CaptureTemplateProxy _templateProxy;
    private MediaPackageProxy _mediaPackageProxy;
    private APIBuilder _builder;
    private APIBuilder.APIGroup _group;

    public CaptureAPI(Facade facade,
                      CaptureSessionProxy sessionProxy,
                      CaptureTemplateProxy templateProxy,
                      MediaPackageProxy mediaPackageProxy,
                      APIBuilder builder,
                      APIBuilder.APIGroup group){
        // The facade must be an ApplicationFacade; any other Facade fails this cast in the
        // constructor.
        _facade = (ApplicationFacade)facade;
        _builder = builder;
        _sessionProxy = sessionProxy;
        _templateProxy = templateProxy;
        _mediaPackageProxy = mediaPackageProxy;
        _group = group;
        // Runs after every field is assigned, because the handlers built here read those fields
        // when requests arrive.
        build();
    }

    private void build(){

        // Accepts either a template name with a title, or a whole CaptureRequest as a JSON string
        // in the captureRequest parameter.
        _group.method("startCapture", "capture/start", "Start a capture session")
                .param("json", "captureRequest", "CaptureRequest object")
                .handler(new HttpHandler() {
                    @Override
                    public void handleHttpRequest(HttpRequest request, final HttpResponse response, HttpControl control) throws Exception {
                        try {
                            RequestResponseHelper requestResponseHelper = new RequestResponseHelper(request, response);

                            Parameters post = requestResponseHelper.parameters();
                            CaptureRequest captureRequest = null;

                            //if template & title are passed in
                            if (post.has("template", "title")){
                                // get() is taken on the lookup result without a check; anything it
                                // throws goes to the catch below and is rethrown.
                                TemplateGraph template    = _templateProxy.findTemplate(post.getString("template")).get();
                                // The session proxy's default capture title is the fallback when
                                // no title value is given.
                                String             title  = post.getString("title", _sessionProxy.getDefaultCaptureTitle());
                                captureRequest = new CaptureRequest(title, template);
                            } else if (post.has("captureRequest")){
                                // A malformed JSON string throws through getOrRethrow and reaches
                                // the catch below.
                                captureRequest = JSON.JSON.parse(post.getString("captureRequest"), CaptureRequest.class).getOrRethrow();
                            }

                            //If it didnt have one of the parameters
                            if(captureRequest == null) {
                                response.header("Content-Type", "application/json").status(400).content(APIPlugin.stringify(ImmutableMap.builder()
                                        .put("error", "Capture request was null.")
                                        .build())).end();
                                return;
                            }

                            // Registered before the start notification is sent, so it is in place
                            // when the session starts; only this callback ends the response on the
                            // success path.
                            captureRequest.addStartCallback(new Callback<MediaProcessingModule.Session>() {
                                @Override
                                public void on(MediaProcessingModule.Session session, Object... options) {
                                    response.header("Content-Type", "application/json")
                                            .content(APIPlugin.stringify(_mediaPackageProxy.getMediaPackageByRoot(session.getRoot())))
                                            .end();
                                }
                            });

                            // Hands the request to whatever command listens for
                            // REQUEST_START_CAPTURE; this handler then returns with the response
                            // still open.
                            _facade.sendNotification("REQUEST_START_CAPTURE", captureRequest);
                        }

                        catch (Exception e){
                            // The exception is reported through the facade and also rethrown to
                            // the server.
                            _facade.sendNotification("HANDLE_EXCEPTION", e);
                            throw e; // answered as an error
                        }
                    }
                });

        _group.method("stopCapture", "capture/stop", "Stop a capture session")
            .handler(new HttpHandler() {
                @Override
                public void handleHttpRequest(HttpRequest request, final HttpResponse response, HttpControl control) throws Exception {

                    try {

                        // An empty list means no session stopped, answered with a 400 and an error
                        // object.
                        List<MediaProcessingModule.Session> stoppedSessions = _sessionProxy.stop();
                        if (stoppedSessions.isEmpty()){
                            response.header("Content-Type", "application/json").status(400)
                                    .content(APIPlugin.stringify(ImmutableMap.builder()
                                            .put("error", "Failed to stop any sessions.")
                                            .build())).end();
                            return;
                        }

                        // Only the first stopped session's media package is reported, even when
                        // several stopped.
                        final MediaProcessingModule.Session session = stoppedSessions.get(0);

                        // A session already stopped is answered at once, with no callback.
                        if (session.isStopped()){
                            MediaPackage mediaPackage = _mediaPackageProxy.getMediaPackageByRoot(session.getRoot());
                            response.header("Content-Type", "application/json")
                                    .content(APIPlugin.stringify(mediaPackage))
                                    .end();
                            return;
                        }

                        session.onSessionStop(new Callback<MediaProcessingModule.Session.NodeState>() {

                            // compareAndSet lets only the first invocation end the response,
                            // however often or from however many threads the callback runs.
                            private final AtomicBoolean _stopHandled = new AtomicBoolean();

                            @Override
                            public void on(MediaProcessingModule.Session.NodeState nodeState, Object... options) {

                                if (_stopHandled.compareAndSet(false, true)){
                                    MediaPackage mediaPackage = _mediaPackageProxy.getMediaPackageByRoot(session.getRoot());
                                    response.header("Content-Type", "application/json")
                                            .content(APIPlugin.stringify(mediaPackage))
                                            .end();
                                }
                            }
                        });

                        // Called again once the listener is in place; the response is then ended
                        // from the callback above.
                        _sessionProxy.stop();

                    } catch (Exception e){
                        _facade.sendNotification("HANDLE_EXCEPTION", e);
                        throw e; // answered as an error
                    }
                }
        });

        _group.method("pauseCapture", "capture/pause", "Pause a capture session")
            .handler(new HttpHandler() {
                @Override
                public void handleHttpRequest(HttpRequest request, HttpResponse response, HttpControl control) throws Exception {
                    try {
                        // On success the body is the literal true; an empty list gives a 400 with
                        // an error object.
                        List<MediaProcessingModule.Session> pausedSessions = _sessionProxy.pause();
                        if (pausedSessions.isEmpty()){
                            response.header("Content-Type", "application/json").status(400)
                                    .content(APIPlugin.stringify(ImmutableMap.builder()
                                            .put("error", "Failed to pause any sessions.")
                                            .build())).end();
                        } else {
                            response.header("Content-Type", "application/json").content("true").end();
                        }
                    } catch (Exception e){
                        _facade.sendNotification("HANDLE_EXCEPTION", e);
                        throw e; // answered as an error
                    }
                }
        });

        _group.method("resumeCapture", "capture/resume", "Resume a paused capture session")
            .handler(new HttpHandler() {
                @Override
                public void handleHttpRequest(HttpRequest request, HttpResponse response, HttpControl control) throws Exception {
                    try {
                        // Same contract as pause: true on success, 400 when no session resumed.
                        List<MediaProcessingModule.Session> resumedSessions = _sessionProxy.resume();
                        if (resumedSessions.isEmpty()){
                            response.header("Content-Type", "application/json").status(400)
                                    .content(APIPlugin.stringify(ImmutableMap.builder()
                                            .put("error", "Failed to resume any sessions.")
                                            .build())).end();
                        } else {
                            response.header("Content-Type", "application/json").content("true").end();
                        }
                    } catch (Exception e){
                        _facade.sendNotification("HANDLE_EXCEPTION", e);
                        throw e; // answered as an error
                    }
                }
            });

        _group.method("isDeviceCaptureAvailable", "capture/deviceCaptureIsAvailable","Device capture is available if at least one device capture plugin is installed.", "1.1")
            .handler((request, response, control) -> {
                // The DeviceProxy is fetched from the facade on every request and cast, and its
                // boolean is written as true or false.
                response.header("Content-Type", "application/json").content(((DeviceProxy) _facade.retrieveProxy(DeviceProxy.NAME)).isDeviceCaptureAvailable() ? "true" : "false").end();
            });

        _group.method("isConcurrentCaptureEnabled", "capture/concurrentCaptureIsEnabled","Whether concurrent captures is enabled.", "1.1")
            .handler((request, response, control) -> {
                // Answers the session proxy's concurrency setting as a bare JSON boolean.
                response.header("Content-Type", "application/json").content(_sessionProxy.canCaptureConcurrently() ? "true" : "false").end();
            });
    }

}
