/* Stand-in for the capture agent's settings: public, private and user settings from the host file (the real host is not available here). */
package com.obmevan.agents.configuration_module.model.proxies;

import com.obmevan.agents.configuration_module.HostFile;
import com.obmevan.share.utils.settings.Settings;

import java.util.Map;
import java.util.Collections;
import java.util.LinkedHashMap;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class SettingsProxy extends Proxy {

    public static final String NAME = "SettingsProxy";

    private final Map<String, Object> _public;
    private final Map<String, Object> _private;
    private final Map<String, Object> _user;

    /** Host file key "settings": {"public": {}, "private": {}, "user": {}}. */
    public SettingsProxy(HostFile host) {
        super(NAME);
        Map<String, Object> settings = host.map("settings");
        _public = section(settings, "public");
        _private = section(settings, "private");
        _user = section(settings, "user");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> section(Map<String, Object> settings, String name) {
        return Collections.synchronizedMap(new LinkedHashMap<>((Map<String, Object>) settings.getOrDefault(name, Collections.emptyMap())));
    }

    /** True when the private setting is true or "true". */
    public boolean getPrivateFlag(String key) {
        return Boolean.parseBoolean(String.valueOf(_private.get(key)));
    }

    /** The public settings; the live map, which the host's SAVE_SETTINGS command changes. */
    public Map<String, Object> getPublicSettings() {
        return _public;
    }

    /** The private settings (live map). */
    public Map<String, Object> getPrivateSettings() {
        return _private;
    }

    /** A public setting, else a private one, else null. */
    public Object get(String key) {
        return _public.containsKey(key) ? _public.get(key) : _private.get(key);
    }

    /** The user settings as they are now. */
    public Settings getUserSettings() {
        return new Settings.Default(_user);
    }
}
