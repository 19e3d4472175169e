/* Stand-in for the capture agent's capture template (the real host is not available here):
 * a named media-processing graph, {"nodes": [{"id": 1, "plugin": "<plug-in id>", "parents": [0], "config": {..}}]}. */
package com.obmevan.agents.configuration_module.model.vos.capture;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;

public class TemplateGraph {

    @JsonProperty("id")
    private String _id;
    @JsonProperty("title")
    private String _title;
    @JsonProperty("description")
    private String _description;
    @JsonProperty("graph")
    private Map<String, Object> _graph = new LinkedHashMap<>();

    private TemplateGraph() {
    }

    public TemplateGraph(String id, String title, String description, Map<String, Object> graph) {
        _id = id;
        _title = title;
        _description = description;
        _graph = graph;
    }

    public String getID() {
        return _id;
    }

    public String getTitle() {
        return _title;
    }

    public String getDescription() {
        return _description;
    }

    /** The graph; empty when a request only names the template. */
    public Map<String, Object> getGraph() {
        return _graph;
    }
}
