/*
 * Stand-in for the capture agent's configuration store (the real host is not available here):
 * the host file (stubs/host.json) that seeds the stand-in host's state.
 */
package com.obmevan.agents.configuration_module;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.Date;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class HostFile {

    private final Map<String, Object> _data;

    public HostFile(Map<String, Object> data) {
        _data = data;
    }

    @SuppressWarnings("unchecked")
    public static HostFile read(File file) throws IOException {
        return new HostFile(new ObjectMapper().readValue(file, Map.class));
    }

    /** The object under this key, or an empty map. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> map(String key) {
        return (Map<String, Object>) _data.getOrDefault(key, Collections.emptyMap());
    }

    /** The list of objects under this key, or an empty list. */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> list(String key) {
        return (List<Map<String, Object>>) _data.getOrDefault(key, Collections.emptyList());
    }

    @SuppressWarnings("unchecked")
    public <V> V get(String key, V defaultValue) {
        return (V) _data.getOrDefault(key, defaultValue);
    }

    /** A path of the host file, relative to the working folder unless absolute. */
    public File file(String path) {
        return new File(path).getAbsoluteFile();
    }

    /** A time of the host file: epoch millis, ISO-8601 text, or "+N"/"-N" minutes from now. */
    public static Date date(Object value) {
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = String.valueOf(value);
        if (text.startsWith("+") || text.startsWith("-")) {
            return new Date(System.currentTimeMillis() + Long.parseLong(text.replace("+", "")) * 60000);
        }
        return Date.from(Instant.parse(text));
    }

    /** The host's storage folder (key "storage"), created when missing. */
    public File storage() {
        File storage = file(get("storage", "temp/storage"));
        storage.mkdirs();
        return storage;
    }
}
