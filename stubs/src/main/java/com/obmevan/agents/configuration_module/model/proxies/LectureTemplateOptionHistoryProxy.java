/* Stand-in for the capture agent's history of publishing configurations, by publisher plug-in id (the real host is not available here). */
package com.obmevan.agents.configuration_module.model.proxies;

import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.obmevan.agents.configuration_module.HostFile;
import com.obmevan.agents.configuration_module.model.vos.capture.LectureTemplateOptionHistoryInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class LectureTemplateOptionHistoryProxy extends Proxy {

    public static final String NAME = "LectureTemplateOptionHistoryProxy";

    private final Map<String, List<LectureTemplateOptionHistoryInstance>> _history = Collections.synchronizedMap(new LinkedHashMap<>());

    /** Host file key "templateOptionHistory": {"<publisher plug-in id>": [{"time": epoch millis, "data": {..}}]}. */
    @SuppressWarnings("unchecked")
    public LectureTemplateOptionHistoryProxy(HostFile host) {
        super(NAME);
        for (Map.Entry<String, Object> entry : host.map("templateOptionHistory").entrySet()) {
            for (Map<String, Object> item : (List<Map<String, Object>>) entry.getValue()) {
                list(entry.getKey()).add(new LectureTemplateOptionHistoryInstance(((Number) item.get("time")).longValue(),
                        new LinkedHashMap<>((Map<String, Object>) item.getOrDefault("data", Collections.emptyMap()))));
            }
        }
    }

    private List<LectureTemplateOptionHistoryInstance> list(String key) {
        return _history.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>());
    }

    public Map<String, List<LectureTemplateOptionHistoryInstance>> getHistory() {
        return _history;
    }

    public List<LectureTemplateOptionHistoryInstance> getHistory(String platformId) {
        return _history.getOrDefault(platformId, Collections.<LectureTemplateOptionHistoryInstance>emptyList());
    }

    /** The configuration saved for this publisher at this time, or null. */
    public LectureTemplateOptionHistoryInstance getHistoryInstanceForKeyAndTime(String key, long time) {
        for (LectureTemplateOptionHistoryInstance instance : getHistory(key)) {
            if (instance.getTime() == time) {
                return instance;
            }
        }
        return null;
    }

    public LectureTemplateOptionHistoryInstance getHistoryInstanceForPlatformAndTime(MediaProcessingModule.Plugin platform, long timestamp) {
        return platform == null ? null : getHistoryInstanceForKeyAndTime(platform.getID(), timestamp);
    }

    /** Saves a configuration used with this publisher now (the host does so for each configuration that passed). */
    public LectureTemplateOptionHistoryInstance addHistoryInstance(String platformId, Map<String, Object> data) {
        LectureTemplateOptionHistoryInstance instance = new LectureTemplateOptionHistoryInstance(System.currentTimeMillis(), data);
        list(platformId).add(instance);
        return instance;
    }

    /** Keeps the instance's changed data (held in memory: true when the instance is saved here). */
    public boolean updateHistoryInstance(LectureTemplateOptionHistoryInstance instance) {
        for (List<LectureTemplateOptionHistoryInstance> instances : new ArrayList<>(_history.values())) {
            if (instances.contains(instance)) {
                return true;
            }
        }
        return false;
    }

    /** Forgets the saved configuration; false when unknown. */
    public boolean deleteHistoryInstance(LectureTemplateOptionHistoryInstance instance) {
        for (List<LectureTemplateOptionHistoryInstance> instances : new ArrayList<>(_history.values())) {
            if (instances.remove(instance)) {
                return true;
            }
        }
        return false;
    }
}
