/* Stand-in for the capture agent's media-processing graph builder (the real engine is not available here):
 * graphs of plug-in nodes kept in memory; a started graph runs a Session, and nodes added to it run at once. */
package com.obmevan.agents.bridge.model;

import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.AudioFormat;
import com.obmevan.share.processor.data_provider.elements.VideoFrame;
import com.obmevan.share.utils.json.parsing.JSON;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

public class GraphBuilder {

    private final MediaProcessingModule _module;

    public GraphBuilder(MediaProcessingModule module) {
        _module = module;
    }

    /** A new, empty graph whose session will write into workDir. */
    public Graph get(File workDir) {
        return new Graph(workDir);
    }

    public class Graph {
        private final File _workDir;
        private final List<Node> _nodes = new CopyOnWriteArrayList<>();
        private final AtomicInteger _nextID = new AtomicInteger();
        private volatile MediaProcessingModule.Session _session;

        Graph(File workDir) {
            _workDir = workDir;
        }

        /** Starts the graph over with its root node, id 0. */
        public Graph make() {
            _nodes.clear();
            _nextID.set(0);
            _nodes.add(new Node(null));
            return this;
        }

        /** A node of the plug-in with this id; on a running graph it runs at once. */
        public Node add(String pluginID) {
            Node node = new Node(pluginID);
            _nodes.add(node);
            return node;
        }

        /** Runs the graph: the session is already capturing when the future is done. */
        public synchronized ListenableFuture<MediaProcessingModule.Session> startCapture() {
            if (!running()) {
                _workDir.mkdirs();
                _session = new MediaProcessingModule.Session(_module, this, _workDir);
            }
            return Futures.immediateFuture(_session);
        }

        public List<Node> nodes() {
            return new ArrayList<>(_nodes);
        }

        private boolean running() {
            return _session != null && !_session.isStopped();
        }

        public class Node {
            private final int _id = _nextID.getAndIncrement();
            private final String _pluginID;
            private final Processor.TYPE _type;
            private final Set<Node> _parents = new CopyOnWriteArraySet<>();
            private final Map<String, Object> _config = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
            private volatile boolean _stopped;

            /** A node of that plug-in; the root node has none. */
            Node(String pluginID) {
                MediaProcessingModule.Plugin plugin = _module.getPlugin(pluginID);
                _pluginID = pluginID;
                _type = plugin != null ? plugin.getType() : pluginID == null ? Processor.TYPE.READ : Processor.TYPE.PROCESS;
            }

            public Node linkParents(int... ids) {
                for (int id : ids) {
                    for (Node node : _nodes) {
                        if (node._id == id) {
                            _parents.add(node);
                        }
                    }
                }
                return this;
            }

            public Node linkParents(Node... parents) {
                for (Node parent : parents) {
                    if (parent != null) {
                        _parents.add(parent);
                    }
                }
                return this;
            }

            /** Sets configuration values: Elements and plain values. */
            public Node configure(Map<String, ?> config) {
                _config.putAll(config);
                return this;
            }

            public Processor.TYPE type() {
                return _type;
            }

            public String pluginID() {
                return _pluginID;
            }

            public List<Node> parents() {
                return new ArrayList<>(_parents);
            }

            public int id() {
                return _id;
            }

            /** The configuration as elements: a plain value becomes an element rendered as its JSON. */
            public Map<String, Element> config() {
                Map<String, Element> elements = new LinkedHashMap<>();
                synchronized (_config) {
                    for (Map.Entry<String, Object> entry : _config.entrySet()) {
                        Object value = entry.getValue();
                        elements.put(entry.getKey(), value instanceof Element ? (Element) value : new Value(value));
                    }
                }
                return elements;
            }

            /** What the node puts out of this type while it runs: its configured format, or the default one. */
            public Optional<Element> output(Element.TYPE type) {
                MediaProcessingModule.Plugin plugin = _module.getPlugin(_pluginID);
                if (_stopped || !running() || !valid() || plugin == null || !plugin.getOutputInterests().contains(type.name())) {
                    return Optional.absent();
                }
                Element output = type == Element.TYPE.VIDEO_FRAME ? new VideoFrame().setSize(640, 480) : new AudioFormat();
                for (Element element : config().values()) {
                    if (output.getClass().isInstance(element)) {
                        return Optional.of(element);
                    }
                }
                return Optional.of(output);
            }

            public boolean valid() {
                return _nodes.contains(this);
            }

            /** Delivers an event to the node ("stop" stops it); false when the node is gone. */
            public boolean transmitEvent(String name, Object value) {
                if ("stop".equals(name)) {
                    _stopped = true;
                }
                return valid();
            }

            public void unlinkFrom(Collection<Node> parents) {
                _parents.removeAll(parents);
            }

            public void remove() {
                _stopped = true;
                _nodes.remove(this);
                for (Node node : _nodes) {
                    node._parents.remove(this);
                }
            }

            @Override
            public String toString() {
                return "Node " + _id + " (" + (_pluginID != null ? _pluginID : "root") + ")";
            }
        }
    }

    /** A plain configuration value as the engine hands it on: an element whose rendering is the value's JSON. */
    static class Value extends Element {
        private final Object _value;

        Value(Object value) {
            _value = value;
        }

        @Override
        public StringMimeType to(String format) {
            return new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, JSON.JSON.stringify(_value).getOrRethrow());
        }
    }
}
