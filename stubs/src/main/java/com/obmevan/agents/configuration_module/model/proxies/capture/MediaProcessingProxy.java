/* Stand-in for the capture agent's media-processing proxy (the real host is not available here):
 * the engine stand-in, with the plug-ins of the host file's "mediaProcessing". */
package com.obmevan.agents.configuration_module.model.proxies.capture;

import com.obmevan.agents.bridge.model.GraphBuilder;
import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.obmevan.agents.configuration_module.HostFile;
import org.puremvc.java.multicore.patterns.proxy.Proxy;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MediaProcessingProxy extends Proxy {

    public static final String NAME = "MediaProcessingProxy";

    private final MediaProcessingModule _module;
    private final GraphBuilder _graphBuilder;

    @SuppressWarnings("unchecked")
    public MediaProcessingProxy(HostFile host) {
        super(NAME);
        _module = new MediaProcessingModule(
            (List<Map<String, Object>>) host.map("mediaProcessing").getOrDefault("plugins", Collections.emptyList()));
        _graphBuilder = new GraphBuilder(_module);
    }

    public MediaProcessingModule getCaptureModule() {
        return _module;
    }

    public GraphBuilder getGraphBuilder() {
        return _graphBuilder;
    }
}
