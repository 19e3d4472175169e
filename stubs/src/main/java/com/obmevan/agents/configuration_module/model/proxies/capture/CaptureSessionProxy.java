/* Stand-in for the capture agent's capture-session control (the real host is not available here):
 * starts captures from templates on the engine stand-in, and stops, pauses and resumes its sessions. */
package com.obmevan.agents.configuration_module.model.proxies.capture;

import com.obmevan.agents.bridge.model.GraphBuilder;
import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.obmevan.agents.configuration_module.HostFile;
import com.obmevan.agents.configuration_module.model.vos.capture.CaptureRequest;
import com.obmevan.agents.configuration_module.model.vos.capture.MediaPackage;
import com.obmevan.agents.configuration_module.model.vos.capture.TemplateGraph;
import com.obmevan.agents.configuration_module.model.vos.events.internal.CaptureSessionConstructionEvent;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.utils.json.parsing.JSON;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.google.common.base.Optional;
import org.puremvc.java.multicore.patterns.proxy.Proxy;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

public class CaptureSessionProxy extends Proxy {

    public static final String NAME = "CaptureSessionProxy";

    private final String _titleFormat;
    private final boolean _concurrent;
    private final File _storage;
    private final Map<MediaProcessingModule.Session, CaptureRequest> _sessions =
        Collections.synchronizedMap(new LinkedHashMap<MediaProcessingModule.Session, CaptureRequest>());

    /** Reads "capture": {"default-title": a String.format pattern given the date, "concurrent-capture": boolean}. */
    public CaptureSessionProxy(HostFile host) {
        super(NAME);
        Map<String, Object> capture = host.map("capture");
        _titleFormat = (String) capture.getOrDefault("default-title", "Capture %1$tF %1$tR");
        _concurrent = Boolean.TRUE.equals(capture.get("concurrent-capture"));
        _storage = host.storage();
    }

    public String getDefaultCaptureTitle() {
        return String.format(_titleFormat, new Date());
    }

    public boolean canCaptureConcurrently() {
        return _concurrent;
    }

    /** True while a capture runs or is paused. */
    public boolean isCapturing() {
        return !_sessions.isEmpty();
    }

    /** The running and paused sessions, in start order, with their requests. */
    public Map<MediaProcessingModule.Session, CaptureRequest> getSessions() {
        synchronized (_sessions) {
            return new LinkedHashMap<>(_sessions);
        }
    }

    /** Stops every capture; returns the sessions stopped. */
    public List<MediaProcessingModule.Session> stop() {
        List<MediaProcessingModule.Session> stopped = new ArrayList<>(getSessions().keySet());
        for (MediaProcessingModule.Session session : stopped) {
            session.stop();
        }
        return stopped;
    }

    /** Pauses the running captures; returns them. */
    public List<MediaProcessingModule.Session> pause() {
        List<MediaProcessingModule.Session> paused = inState(MediaProcessingModule.Session.STATE.CAPTURING);
        for (MediaProcessingModule.Session session : paused) {
            session.pause();
        }
        return paused;
    }

    /** Resumes the paused captures; returns them. */
    public List<MediaProcessingModule.Session> resume() {
        List<MediaProcessingModule.Session> resumed = inState(MediaProcessingModule.Session.STATE.PAUSED);
        for (MediaProcessingModule.Session session : resumed) {
            session.resume();
        }
        return resumed;
    }

    /**
     * Starts a capture (the host's REQUEST_START_CAPTURE): builds the request's template graph (a template that
     * only names its id or title is looked up), runs it into a new media package, then calls the request's start
     * callbacks. Refused (IllegalStateException) while capturing unless concurrent capture is enabled.
     */
    @SuppressWarnings("unchecked")
    public MediaProcessingModule.Session start(CaptureRequest request) {
        if (isCapturing() && !_concurrent) {
            throw new IllegalStateException("A capture is already running");
        }
        TemplateGraph template = request.getTemplate();
        if (template != null && template.getGraph().isEmpty()) {
            CaptureTemplateProxy templates = (CaptureTemplateProxy) getFacade().retrieveProxy(CaptureTemplateProxy.NAME);
            template = templates.findTemplate(template.getID() != null ? template.getID() : template.getTitle()).orNull();
        }
        if (template == null) {
            throw new IllegalArgumentException("The capture request names no known template");
        }
        sendNotification("EMIT_EVENT", new CaptureSessionConstructionEvent());

        String id = UUID.randomUUID().toString();
        MediaProcessingProxy media = (MediaProcessingProxy) getFacade().retrieveProxy(MediaProcessingProxy.NAME);
        GraphBuilder.Graph graph = media.getGraphBuilder().get(new File(_storage, "mediaPackages" + File.separator + id)).make();
        List<Map<String, Object>> seeds = (List<Map<String, Object>>) template.getGraph().getOrDefault("nodes", Collections.emptyList());
        Map<Integer, GraphBuilder.Graph.Node> nodes = new HashMap<>();
        nodes.put(0, graph.nodes().get(0));
        for (Map<String, Object> seed : seeds) {
            nodes.put(((Number) seed.get("id")).intValue(), graph.add((String) seed.get("plugin"))
                .configure(configuration((Map<String, Object>) seed.getOrDefault("config", Collections.emptyMap()))));
        }
        for (Map<String, Object> seed : seeds) {
            for (Number parent : (List<Number>) seed.getOrDefault("parents", Collections.emptyList())) {
                nodes.get(((Number) seed.get("id")).intValue()).linkParents(nodes.get(parent.intValue()));
            }
        }

        MediaProcessingModule.Session session;
        try {
            session = graph.startCapture().get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
        ((MediaPackageProxy) getFacade().retrieveProxy(MediaPackageProxy.NAME))
            .addMediaPackage(new MediaPackage(id, request.getTitle(), new Date(), session.getRoot()));
        request.setMediaPackageID(id);
        _sessions.put(session, request);
        session.onSessionTerminated((terminated, options) -> _sessions.remove(terminated));
        request.started(session);
        return session;
    }

    private List<MediaProcessingModule.Session> inState(MediaProcessingModule.Session.STATE state) {
        List<MediaProcessingModule.Session> sessions = new ArrayList<>();
        for (MediaProcessingModule.Session session : getSessions().keySet()) {
            if (session.getState() == state) {
                sessions.add(session);
            }
        }
        return sessions;
    }

    /** A template node's configuration: objects with a "type" naming an element become that Element. */
    private static Map<String, Object> configuration(Map<String, Object> seed) {
        Map<String, Object> configuration = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : seed.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Map && ((Map<?, ?>) value).containsKey("type")) {
                Optional<Element> element = Element.Factory.from(
                    new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, JSON.JSON.stringify(value).getOrRethrow()));
                value = element.isPresent() ? element.get() : value;
            }
            configuration.put(entry.getKey(), value);
        }
        return configuration;
    }
}
