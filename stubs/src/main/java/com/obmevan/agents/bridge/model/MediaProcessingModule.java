/* Stand-in for the capture agent's media-processing engine (the real engine is not available here):
 * its plug-ins come from the host file; its sessions live in memory and process no media. */
package com.obmevan.agents.bridge.model;

import com.obmevan.share.processor.Processor;
import com.obmevan.share.utils.interfaces.Callback;
import com.obmevan.share.utils.json.parsing.JSON;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaProcessingModule {

    private final List<Plugin> _plugins = new ArrayList<>();
    private final List<Session> _sessions = new CopyOnWriteArrayList<>();

    /** The plug-ins as the host file describes them (id, type, title, description, interests, services, options). */
    public MediaProcessingModule(List<Map<String, Object>> plugins) {
        for (Map<String, Object> plugin : plugins) {
            _plugins.add(new Plugin(plugin));
        }
    }

    public boolean hasFoundPlugins() {
        return !_plugins.isEmpty();
    }

    public List<Plugin> getPlugins() {
        return Collections.unmodifiableList(_plugins);
    }

    /** The plug-in with this id, or null. */
    public Plugin getPlugin(String id) {
        for (Plugin plugin : _plugins) {
            if (plugin._id.equals(id)) {
                return plugin;
            }
        }
        return null;
    }

    /** True while one of its sessions runs. */
    public boolean isRunning() {
        return !_sessions.isEmpty();
    }

    /** Restarts the engine: every session it runs ends. */
    public void restart() {
        for (Session session : _sessions) {
            session.stop();
        }
    }

    @SuppressWarnings("unchecked")
    public static class Plugin {
        private final String _id;
        private final Processor.TYPE _type;
        private final String _title;
        private final String _description;
        private final List<String> _inputInterests;
        private final List<String> _outputInterests;
        private final Map<String, Object> _services;
        private final Map<String, Object> _options;

        Plugin(Map<String, Object> seed) {
            _id = (String) seed.get("id");
            _type = Processor.TYPE.valueOf(((String) seed.getOrDefault("type", "PROCESS")).toUpperCase());
            _title = (String) seed.getOrDefault("title", _id);
            _description = (String) seed.getOrDefault("description", "");
            _inputInterests = (List<String>) seed.getOrDefault("inputInterests", Collections.emptyList());
            _outputInterests = (List<String>) seed.getOrDefault("outputInterests", Collections.emptyList());
            _services = (Map<String, Object>) seed.getOrDefault("services", Collections.emptyMap());
            _options = (Map<String, Object>) seed.getOrDefault("options", Collections.emptyMap());
        }

        public String getID() {
            return _id;
        }

        public Processor.TYPE getType() {
            return _type;
        }

        public String getTitle() {
            return _title;
        }

        public String getDescription() {
            return _description;
        }

        public List<String> getInputInterests() {
            return _inputInterests;
        }

        public List<String> getOutputInterests() {
            return _outputInterests;
        }

        /** The plug-in's options as JSON. */
        public ListenableFuture<StringMimeType> getOptionsAsString() {
            return Futures.immediateFuture(
                new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, JSON.JSON.stringify(_options).getOrRethrow()));
        }

        /** The service of this name, or null; it answers the value the host file gives it. */
        public Service getService(String name) {
            return _services.containsKey(name) ? new Service(_services.get(name)) : null;
        }

        public static class Service {
            private final Object _value;

            Service(Object value) {
                _value = value;
            }

            public Object invoke(Object... arguments) {
                return _value;
            }
        }
    }

    /** A running graph: it starts capturing, and stops or pauses when told. */
    public static class Session {

        public enum STATE { IDLE, CAPTURING, PAUSED, STOPPED }

        public enum NodeState { RUNNING, PAUSED, STOPPED }

        private final MediaProcessingModule _module;
        private final GraphBuilder.Graph _graph;
        private final File _root;
        private volatile STATE _state = STATE.CAPTURING;
        private final List<Callback<NodeState>> _stopCallbacks = new CopyOnWriteArrayList<>();
        private final List<Callback<Session>> _terminatedCallbacks = new CopyOnWriteArrayList<>();

        Session(MediaProcessingModule module, GraphBuilder.Graph graph, File root) {
            _module = module;
            _graph = graph;
            _root = root;
            module._sessions.add(this);
        }

        /** The folder the session writes into. */
        public File getRoot() {
            return _root;
        }

        public STATE getState() {
            return _state;
        }

        public boolean isStopped() {
            return _state == STATE.STOPPED;
        }

        @JsonIgnore
        public MediaProcessingModule getCaptureModule() {
            return _module;
        }

        @JsonIgnore
        public GraphBuilder.Graph getGraph() {
            return _graph;
        }

        /** Stops the session, then calls its stop and termination callbacks. */
        public ListenableFuture<Session> stop() {
            synchronized (this) {
                if (isStopped()) {
                    return Futures.immediateFuture(this);
                }
                _state = STATE.STOPPED;
            }
            _module._sessions.remove(this);
            for (Callback<NodeState> callback : _stopCallbacks) {
                callback.on(NodeState.STOPPED);
            }
            for (Callback<Session> callback : _terminatedCallbacks) {
                callback.on(this);
            }
            return Futures.immediateFuture(this);
        }

        public synchronized ListenableFuture<Session> pause() {
            if (_state == STATE.CAPTURING) {
                _state = STATE.PAUSED;
            }
            return Futures.immediateFuture(this);
        }

        public synchronized ListenableFuture<Session> resume() {
            if (_state == STATE.PAUSED) {
                _state = STATE.CAPTURING;
            }
            return Futures.immediateFuture(this);
        }

        /** Called once the session has stopped (at once if it already has). */
        public void onSessionStop(Callback<NodeState> callback) {
            synchronized (this) {
                if (!isStopped()) {
                    _stopCallbacks.add(callback);
                    return;
                }
            }
            callback.on(NodeState.STOPPED);
        }

        /** Called once the session is over (at once if it already is). */
        public void onSessionTerminated(Callback<Session> callback) {
            synchronized (this) {
                if (!isStopped()) {
                    _terminatedCallbacks.add(callback);
                    return;
                }
            }
            callback.on(this);
        }
    }
}
