/*
 * Stand-in for the capture agent's publishing request (the real host is not available here): read from JSON
 * {"id": <publisher plug-in id>, "config": {..}, "mediaPackageID": ..}; a future the host completes.
 */
package com.obmevan.agents.configuration_module.model.vos;

import com.obmevan.share.utils.interfaces.Callback;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.util.concurrent.AbstractFuture;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PublishRequest extends AbstractFuture<Object> {

    private final List<Callback<PublishSession.Result>> _publishCallbacks = new CopyOnWriteArrayList<>();
    private final List<Callback<PublishSession>> _startCallbacks = new CopyOnWriteArrayList<>();
    private String _publisherID;
    private Map<String, Object> _config = new LinkedHashMap<>();
    private String _mediaPackageID;

    public String getPublisherID() {
        return _publisherID;
    }

    @JsonProperty("id")
    public void setPublisherID(String publisherID) {
        _publisherID = publisherID;
    }

    public Map<String, Object> getConfig() {
        return _config;
    }

    public void setConfig(Map<String, Object> config) {
        _config = config == null ? new LinkedHashMap<String, Object>() : config;
    }

    public String getMediaPackageID() {
        return _mediaPackageID;
    }

    public void setMediaPackageID(String mediaPackageID) {
        _mediaPackageID = mediaPackageID;
    }

    public void addPublishCallback(Callback<PublishSession.Result> callback) {
        _publishCallbacks.add(callback);
    }

    public void addStartCallback(Callback<PublishSession> callback) {
        _startCallbacks.add(callback);
    }

    /** The host calls this when publishing starts. */
    public void started(PublishSession session) {
        for (Callback<PublishSession> callback : _startCallbacks) {
            callback.on(session);
        }
    }

    /** The host calls this when publishing has ended. */
    public void published(PublishSession.Result result) {
        for (Callback<PublishSession.Result> callback : _publishCallbacks) {
            callback.on(result);
        }
    }

    /** Completes the request with its answer. */
    @Override
    public boolean set(Object value) {
        return super.set(value);
    }

    /** Completes the request with a failure. */
    @Override
    @JsonIgnore
    public boolean setException(Throwable failure) {
        return super.setException(failure);
    }
}
