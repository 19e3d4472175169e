/* Stand-in for the capture agent's capture-template store (the real host is not available here):
 * the templates of the host file, kept in memory; the host's template commands change them. */
package com.obmevan.agents.configuration_module.model.proxies.capture;

import com.obmevan.agents.configuration_module.HostFile;
import com.obmevan.agents.configuration_module.model.vos.capture.TemplateGraph;
import com.google.common.base.Optional;
import org.puremvc.java.multicore.patterns.proxy.Proxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class CaptureTemplateProxy extends Proxy {

    public static final String NAME = "CaptureTemplateProxy";

    private final List<TemplateGraph> _templates = new CopyOnWriteArrayList<>();

    /** Reads "templates": [{"id", "title", "description", "graph"}]. */
    @SuppressWarnings("unchecked")
    public CaptureTemplateProxy(HostFile host) {
        super(NAME);
        for (Map<String, Object> seed : host.list("templates")) {
            _templates.add(new TemplateGraph((String) seed.get("id"), (String) seed.get("title"),
                (String) seed.getOrDefault("description", ""), (Map<String, Object>) seed.getOrDefault("graph", Collections.emptyMap())));
        }
    }

    public List<TemplateGraph> getTemplates() {
        return new ArrayList<>(_templates);
    }

    public Optional<TemplateGraph> getTemplate(String id) {
        for (TemplateGraph template : _templates) {
            if (template.getID().equals(id)) {
                return Optional.of(template);
            }
        }
        return Optional.absent();
    }

    /** The template with this id or, failing that, this title (any case). */
    public Optional<TemplateGraph> findTemplate(String idOrName) {
        Optional<TemplateGraph> byID = getTemplate(idOrName);
        if (byID.isPresent()) {
            return byID;
        }
        for (TemplateGraph template : _templates) {
            if (template.getTitle() != null && template.getTitle().equalsIgnoreCase(idOrName)) {
                return Optional.of(template);
            }
        }
        return Optional.absent();
    }

    /** Adds a template, or replaces the one with its id; a blank id gets a new one. */
    public synchronized TemplateGraph createTemplate(String id, String title, String description, Map<String, Object> graph) {
        TemplateGraph template = new TemplateGraph(id == null || id.isEmpty() ? UUID.randomUUID().toString() : id, title, description, graph);
        deleteTemplate(template.getID());
        _templates.add(template);
        return template;
    }

    /** False when there is no template with this id. */
    public synchronized boolean deleteTemplate(String id) {
        Optional<TemplateGraph> template = getTemplate(id);
        return template.isPresent() && _templates.remove(template.get());
    }
}
