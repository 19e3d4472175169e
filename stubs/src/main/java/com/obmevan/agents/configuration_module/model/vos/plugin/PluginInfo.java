/* Stand-in for the capture agent's description of a loaded plug-in (the real host is not available here). */
package com.obmevan.agents.configuration_module.model.vos.plugin;

import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.obmevan.agents.configuration_module.model.interfaces.Plugin;
import com.obmevan.agents.configuration_module.model.proxies.DataStorageProxy;
import com.obmevan.processor.engine.service.ServiceInspector;
import com.obmevan.share.utils.settings.Settings;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.util.List;
import java.util.logging.Logger;

public class PluginInfo<T> {

    private final T _plugin;
    private final String _pluginID;
    private final String _title;
    private final String _description;
    private final String _copyright;
    private final File _root;
    private final Settings _configuration;
    private final Settings _settings;
    private final List<ServiceInspector.Service> _services;

    public PluginInfo(T plugin, String pluginID, String title, String description, String copyright, File root,
                      Settings configuration, Settings settings, List<ServiceInspector.Service> services) {
        _plugin = plugin;
        _pluginID = pluginID;
        _title = title;
        _description = description;
        _copyright = copyright;
        _root = root;
        _configuration = configuration;
        _settings = settings;
        _services = ImmutableList.copyOf(services);
    }

    public T getPlugin() {
        return _plugin;
    }

    public String getPluginID() {
        return _pluginID;
    }

    public String getTitle() {
        return _title;
    }

    public String getDescription() {
        return _description;
    }

    public String getCopyright() {
        return _copyright;
    }

    /** The plug-in's own folder. */
    public Optional<File> getRoot() {
        return Optional.fromNullable(_root);
    }

    /** A file or folder under the plug-in's folder. */
    public com.obmevan.agents.plugin.PluginInfo.Resource getResource(String... pathParts) {
        return new com.obmevan.agents.plugin.PluginInfo.Resource(_root, pathParts);
    }

    /** How the host was told to run the plug-in. */
    public Settings getConfiguration() {
        return _configuration;
    }

    /** The plug-in's settings. */
    public Settings getSettings() {
        return _settings;
    }

    public Logger getLogger() {
        return Logger.getLogger(_pluginID);
    }

    /** The services the plug-in offers (its Processor.Factory.Service methods). */
    public List<ServiceInspector.Service> getServices() {
        return _services;
    }

    /** A configuration plug-in, with its data store. */
    public static class Configuration extends PluginInfo<Plugin> {

        private final DataStorageProxy.Store _dataStore;

        public Configuration(Plugin plugin, String pluginID, String title, String description, String copyright, File root,
                             Settings configuration, Settings settings, List<ServiceInspector.Service> services,
                             DataStorageProxy.Store dataStore) {
            super(plugin, pluginID, title, description, copyright, root, configuration, settings, services);
            _dataStore = dataStore;
        }

        public DataStorageProxy.Store getDataStore() {
            return _dataStore;
        }
    }

    /** A plug-in of the media-processing module. */
    public static class MediaProcessing extends PluginInfo<MediaProcessingModule.Plugin> {

        public MediaProcessing(MediaProcessingModule.Plugin plugin) {
            super(plugin, plugin.getID(), plugin.getTitle(), plugin.getDescription(), "", null,
                    new Settings.Default(ImmutableMap.<String, Object>of()),
                    new Settings.Default(ImmutableMap.<String, Object>of()), ImmutableList.<ServiceInspector.Service>of());
        }
    }
}
