/*
 * Stand-in for the capture agent, the host program that loads the plug-ins (the real host is not available here).
 * The example main: reads the host file, creates the facade, the host's proxies and commands, loads the
 * @PluginImplementation plug-ins named in the host file and emits ConfiguratorPluginsFoundEvent.
 */
package com.obmevan.agents.configuration_module;

import com.obmevan.agents.configuration_module.controller.commands.CaptureCommand;
import com.obmevan.agents.configuration_module.controller.commands.EmitEventCommand;
import com.obmevan.agents.configuration_module.controller.commands.IntegrationCommand;
import com.obmevan.agents.configuration_module.controller.commands.LogCommand;
import com.obmevan.agents.configuration_module.controller.commands.MediaProcessingCommand;
import com.obmevan.agents.configuration_module.controller.commands.UICommand;
import com.obmevan.agents.configuration_module.controller.facade.ApplicationFacade;
import com.obmevan.agents.configuration_module.model.interfaces.Plugin;
import com.obmevan.agents.configuration_module.model.proxies.ApplicationStatusProxy;
import com.obmevan.agents.configuration_module.model.proxies.AuthenticationProxy;
import com.obmevan.agents.configuration_module.model.proxies.DataStorageProxy;
import com.obmevan.agents.configuration_module.model.proxies.EnvironmentProxy;
import com.obmevan.agents.configuration_module.model.proxies.FileStorageProxy;
import com.obmevan.agents.configuration_module.model.proxies.LectureTemplateOptionHistoryProxy;
import com.obmevan.agents.configuration_module.model.proxies.PluginProxy;
import com.obmevan.agents.configuration_module.model.proxies.SettingsProxy;
import com.obmevan.agents.configuration_module.model.proxies.TaskQueueProxy;
import com.obmevan.agents.configuration_module.model.proxies.UpdaterProxy;
import com.obmevan.agents.configuration_module.model.proxies.UserProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.CaptureSessionProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.CaptureStateProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.CaptureTemplateProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.DeviceProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.MediaPackageProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.MediaProcessingProxy;
import com.obmevan.agents.configuration_module.model.proxies.events.EventMonitoringProxy;
import com.obmevan.agents.configuration_module.model.proxies.integration.OAuthProxy;
import com.obmevan.agents.configuration_module.model.proxies.integration.PublishingProxy;
import com.obmevan.agents.configuration_module.model.vos.events.internal.ConfiguratorPluginsFoundEvent;
import com.obmevan.agents.configuration_module.model.vos.events.internal.ProcessorPluginsFoundEvent;
import com.obmevan.agents.configuration_module.model.vos.plugin.PluginInfo;
import com.obmevan.agents.hardware.scheduler.model.proxies.SchedulerProxy;
import com.obmevan.processor.engine.service.ServiceInspector;
import com.obmevan.share.utils.settings.Settings;

import org.puremvc.java.multicore.interfaces.ICommand;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.events.Init;

public class Host {

    /** The PureMVC core of the host. */
    public static final String CORE = "CaptureAgent";
    private static final Logger LOGGER = Logger.getLogger(Host.class.getName());

    private final HostFile _file;
    private final ApplicationFacade _facade;

    private Host(HostFile file) {
        _file = file;
        // before anything asks PureMVC for the core
        _facade = new ApplicationFacade(CORE);
    }

    public static void main(String[] args) throws Exception {
        start(new File(args.length > 0 ? args[0] : "stubs/host.json"));
        Thread.currentThread().join();
    }

    /** Starts the host from a host file; returns its facade. */
    public static ApplicationFacade start(File hostFile) throws Exception {
        Host host = new Host(HostFile.read(hostFile));
        host.registerCommands();
        host.registerProxies();
        host.loadPlugins();
        host._facade.sendNotification("EMIT_EVENT", new ProcessorPluginsFoundEvent());
        host._facade.sendNotification("EMIT_EVENT", new ConfiguratorPluginsFoundEvent());
        return host._facade;
    }

    private void registerCommands() {
        _facade.registerCommand("EMIT_EVENT", new EmitEventCommand());
        _facade.registerCommand("HANDLE_EXCEPTION", new LogCommand());
        // the requests of the API and of the UI's mediators
        register(new CaptureCommand(), "REQUEST_START_CAPTURE", "CREATE_LECTURE_TEMPLATE", "UPDATE_VIDEO_SEGMENT",
                "DELETE_VIDEO_SEGMENT");
        register(new IntegrationCommand(), "UPDATE_LOGIN", "DELETE_LOGIN", "VALIDATE_LOGIN", "VERIFY_PUBLISHER_CONFIG",
                "MANUAL_PUBLISH_CAPTURE_OUTPUT");
        register(new LogCommand(), "TEST_LECTURE_TEMPLATE");
        register(new MediaProcessingCommand(), "DETECT_DEVICES", "RESTART_MEDIA_PROCESSING_MODULE");
        register(new UICommand(), UICommand.NAMES);
    }

    private void register(ICommand command, String... names) {
        for (String name : names) {
            _facade.registerCommand(name, command);
        }
    }

    private void registerProxies() {
        _facade.registerProxy(new MediaProcessingProxy(_file));
        _facade.registerProxy(new DeviceProxy(_file));
        _facade.registerProxy(new CaptureTemplateProxy(_file));
        _facade.registerProxy(new MediaPackageProxy(_file));
        _facade.registerProxy(new CaptureSessionProxy(_file));
        _facade.registerProxy(new CaptureStateProxy());
        _facade.registerProxy(new DataStorageProxy());
        _facade.registerProxy(new EventMonitoringProxy());
        _facade.registerProxy(new EnvironmentProxy(_file));
        _facade.registerProxy(new ApplicationStatusProxy(_file));
        _facade.registerProxy(new UserProxy(_file));
        _facade.registerProxy(new AuthenticationProxy());
        _facade.registerProxy(new SettingsProxy(_file));
        _facade.registerProxy(new UpdaterProxy(_file));
        _facade.registerProxy(new PluginProxy());
        _facade.registerProxy(new FileStorageProxy(_file));
        _facade.registerProxy(new TaskQueueProxy(_file));
        _facade.registerProxy(new LectureTemplateOptionHistoryProxy(_file));
        _facade.registerProxy(new OAuthProxy(_file));
        _facade.registerProxy(new PublishingProxy());
        _facade.registerProxy(new SchedulerProxy(_file));
    }

    @SuppressWarnings("unchecked")
    private void loadPlugins() throws Exception {
        for (Map.Entry<String, Object> entry : _file.map("plugins").entrySet()) {
            Class<?> type = Class.forName(entry.getKey());
            if (!type.isAnnotationPresent(PluginImplementation.class)) {
                continue;
            }
            Map<String, Object> description = (Map<String, Object>) entry.getValue();
            Plugin plugin = (Plugin) type.newInstance();
            try {
                if (!initialise(plugin)) {
                    LOGGER.log(Level.INFO, "{0} did not initialise and is not loaded", type.getName());
                    continue;
                }
                PluginInfo.Configuration info = info(plugin, description);
                inject(plugin, info);
                call(plugin, Plugin.On.Load.class);
                _facade.addObserver(plugin);
                ((PluginProxy) _facade.retrieveProxy(PluginProxy.NAME)).add(info);
            } catch (InvocationTargetException exception) {
                LOGGER.log(Level.SEVERE, type.getName() + " failed to load and is left out", exception.getCause());
            }
        }
    }

    @SuppressWarnings("unchecked")
    private PluginInfo.Configuration info(Plugin plugin, Map<String, Object> description) {
        String id = plugin.getClass().getName();
        String root = (String) description.get("root");
        return new PluginInfo.Configuration(plugin, id,
                (String) description.getOrDefault("title", plugin.getClass().getSimpleName()),
                (String) description.getOrDefault("description", ""),
                (String) description.getOrDefault("copyright", ""),
                root == null ? null : _file.file(root),
                new Settings.Default((Map<String, Object>) description.getOrDefault("configuration", Collections.emptyMap())),
                new Settings.Default((Map<String, Object>) description.getOrDefault("settings", Collections.emptyMap())),
                ServiceInspector.servicesOf(plugin),
                ((DataStorageProxy) _facade.retrieveProxy(DataStorageProxy.NAME)).getStore(id));
    }

    /** Calls the plug-in's @Init methods; false when one of them answers false. */
    private static boolean initialise(Plugin plugin) throws InvocationTargetException, IllegalAccessException {
        for (Method method : plugin.getClass().getMethods()) {
            if (method.isAnnotationPresent(Init.class) && Boolean.FALSE.equals(method.invoke(plugin))) {
                return false;
            }
        }
        return true;
    }

    private void inject(Plugin plugin, PluginInfo<?> info) throws IllegalAccessException {
        for (Class<?> type = plugin.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                Object value = field.isAnnotationPresent(Plugin.Inject.Info.class) ? info
                        : field.isAnnotationPresent(Plugin.Inject.Facade.class) ? _facade : null;
                if (value != null) {
                    field.setAccessible(true);
                    field.set(Modifier.isStatic(field.getModifiers()) ? null : plugin, value);
                }
            }
        }
    }

    private static void call(Object target, Class<? extends Annotation> annotation)
            throws InvocationTargetException, IllegalAccessException {
        for (Method method : target.getClass().getMethods()) {
            if (method.isAnnotationPresent(annotation)) {
                method.invoke(target);
            }
        }
    }
}
