/* Stand-in for the capture agent's registry of loaded plug-ins (the real host is not available here). */
package com.obmevan.agents.configuration_module.model.proxies;

import com.obmevan.agents.configuration_module.model.vos.plugin.PluginInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class PluginProxy extends Proxy {

    public static final String NAME = "PluginProxy";

    private final List<PluginInfo<?>> _pluginInfos = new CopyOnWriteArrayList<>();

    public PluginProxy() {
        super(NAME);
    }

    /** The host adds each plug-in it loads. */
    public void add(PluginInfo<?> info) {
        _pluginInfos.add(info);
    }

    public List<PluginInfo<?>> getPluginInfos() {
        return _pluginInfos;
    }
}
