/* Stand-in for the capture agent's data storage: one in-memory path store per plug-in (the real host is not available here). */
package com.obmevan.agents.configuration_module.model.proxies;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class DataStorageProxy extends Proxy {

    public static final String NAME = "DataStorageProxy";

    private final Map<String, Store> _stores = new ConcurrentHashMap<>();

    public DataStorageProxy() {
        super(NAME);
    }

    /** The store of this plug-in, created on first use. */
    public Store getStore(String pluginId) {
        return _stores.computeIfAbsent(pluginId, id -> new Store());
    }

    /** Objects kept under paths "name[key]"; "name[*]" selects every object under "name". */
    public static class Store {

        private static final Pattern PATH = Pattern.compile("^([^\\[]+)(?:\\[(.*)\\])?$");

        private final Map<String, Map<String, Object>> _sections = new LinkedHashMap<>();

        public synchronized List<Object> select(String path) {
            Matcher m = parse(path);
            Map<String, Object> section = _sections.getOrDefault(m.group(1), new LinkedHashMap<>());
            List<Object> found = new ArrayList<>();
            if (m.group(2) == null || m.group(2).equals("*")) {
                found.addAll(section.values());
            } else if (section.containsKey(m.group(2))) {
                found.add(section.get(m.group(2)));
            }
            return found;
        }

        /** Stores the object; returns the one it replaces, or null. */
        public synchronized Object set(String path, Object value) {
            Matcher m = parse(path);
            return _sections.computeIfAbsent(m.group(1), name -> new LinkedHashMap<>()).put(key(m), value);
        }

        /** Removes the object; returns it, or null. */
        public synchronized Object remove(String path) {
            Matcher m = parse(path);
            Map<String, Object> section = _sections.get(m.group(1));
            return section == null ? null : section.remove(key(m));
        }

        private static String key(Matcher m) {
            return m.group(2) == null ? "" : m.group(2);
        }

        private static Matcher parse(String path) {
            Matcher m = PATH.matcher(path);
            if (!m.matches()) {
                throw new IllegalArgumentException("Not a store path: " + path);
            }
            return m;
        }
    }
}
