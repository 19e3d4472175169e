/* Stand-in for the capture agent's capture device description (the real host is not available here):
 * a device the host file lists, captured by a media-processing plug-in. */
package com.obmevan.agents.configuration_module.model.vos.capture.legacy;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DeviceVO {

    private final String _id;
    private final String _path;
    private final String _name;
    private final String _prettyName;
    private final String _pluginID;
    private final Map<String, Object> _config;

    /** From the host file: id, path (default: id), name, prettyName, plugin, config. */
    @SuppressWarnings("unchecked")
    public DeviceVO(Map<String, Object> seed) {
        _id = (String) seed.get("id");
        _path = (String) seed.getOrDefault("path", _id);
        _name = (String) seed.getOrDefault("name", _id);
        _prettyName = (String) seed.getOrDefault("prettyName", _name);
        _pluginID = (String) seed.get("plugin");
        _config = (Map<String, Object>) seed.getOrDefault("config", Collections.emptyMap());
    }

    public String getID() {
        return _id;
    }

    public String getPath() {
        return _path;
    }

    /** The id with every run of other characters than letters and digits made one "_", e.g. dev_video0. */
    public String getSanitizedID() {
        return _id.replaceAll("[^A-Za-z0-9]+", "_").replaceAll("^_|_$", "");
    }

    public String getName() {
        return _name;
    }

    public String getPrettyName() {
        return _prettyName;
    }

    /** The media-processing plug-in that captures this device. */
    public String getPluginID() {
        return _pluginID;
    }

    /** The configuration a capture node of this device receives: the host file's, with id and path. */
    protected Map<String, Object> configuration() {
        Map<String, Object> configuration = new LinkedHashMap<>(_config);
        configuration.put("id", _id);
        configuration.put("path", _path);
        return configuration;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + _id + ", " + _prettyName + "]";
    }
}
