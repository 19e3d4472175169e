/* Stand-in for the capture agent's capture request (the real host is not available here):
 * what to capture (title, template, metadata) and who waits for the capture to start. */
package com.obmevan.agents.configuration_module.model.vos.capture;

import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.obmevan.share.utils.interfaces.Callback;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CaptureRequest {

    @JsonProperty("title")
    private String _title;
    @JsonProperty("template")
    private TemplateGraph _template;
    @JsonProperty("mediaPackageID")
    private String _mediaPackageID;
    @JsonProperty("metadata")
    private Map<String, Object> _metadata = new LinkedHashMap<>();
    private final List<Callback<MediaProcessingModule.Session>> _startCallbacks = new CopyOnWriteArrayList<>();

    private CaptureRequest() {
    }

    public CaptureRequest(String title, TemplateGraph template) {
        _title = title;
        _template = template;
    }

    public String getTitle() {
        return _title;
    }

    public TemplateGraph getTemplate() {
        return _template;
    }

    /** The media package the capture writes; set when it starts. */
    public String getMediaPackageID() {
        return _mediaPackageID;
    }

    public void setMediaPackageID(String mediaPackageID) {
        _mediaPackageID = mediaPackageID;
    }

    public Object getMetadata(String key) {
        return _metadata.get(key);
    }

    public void addStartCallback(Callback<MediaProcessingModule.Session> callback) {
        _startCallbacks.add(callback);
    }

    /** Calls the start callbacks with the running session. */
    public void started(MediaProcessingModule.Session session) {
        for (Callback<MediaProcessingModule.Session> callback : _startCallbacks) {
            callback.on(session);
        }
    }
}
