/*
 * Acts as the top-level PureMVC mediator for the web UI. On registration it registers nine screen
 * mediators that share its view component and event service, and hooks disk-space, network and
 * event-monitor callbacks that publish status notifications. Notifications in its interest list
 * are answered directly (settings, unit information, unit status), re-sent under another name
 * (device detection, reboot, restarts), handed to replyToNotification (save, login, logout), or
 * passed to broadcastServerEvent. Its own outgoing response names are also in its interest list,
 * so those responses come back through handleNotification and take the broadcast path. Unit-status
 * lookups run on a cached thread pool.
 */
package com.obmevan.agents.hardware.ui.mediators;

import com.obmevan.agents.configuration_module.controller.facade.ApplicationFacade;
import com.obmevan.agents.configuration_module.model.proxies.EnvironmentProxy;
import com.obmevan.agents.configuration_module.model.proxies.SettingsProxy;
import com.obmevan.agents.configuration_module.model.proxies.UpdaterProxy;
import com.obmevan.agents.configuration_module.model.proxies.events.EventMonitoringProxy;
import com.obmevan.agents.configuration_module.model.vos.events.EventType;
import com.obmevan.agents.configuration_module.model.vos.events.system.DiskSpaceEvent;
import com.obmevan.agents.configuration_module.model.vos.watchers.DiskSpaceWatcher;
import com.obmevan.agents.configuration_module.model.vos.watchers.NetworkStatusWatcher;
import com.obmevan.agents.hardware.ui.annotations.Property;
import com.obmevan.agents.hardware.ui.annotations.View;
import com.obmevan.agents.hardware.ui.mediators.abstracts.WebMediator;
import com.obmevan.agents.hardware.ui.mediators.screens.DashboardMediator;
import com.obmevan.agents.hardware.ui.mediators.screens.DevicesMediator;
import com.obmevan.agents.hardware.ui.mediators.screens.LectureMediator;
import com.obmevan.agents.hardware.ui.mediators.screens.LectureTemplateMediator;
import com.obmevan.agents.hardware.ui.mediators.screens.LoginMediator;
import com.obmevan.agents.hardware.ui.mediators.screens.NetworkMediator;
import com.obmevan.agents.hardware.ui.mediators.screens.ScheduleMediator;
import com.obmevan.agents.hardware.ui.mediators.screens.SettingsMediator;
import com.obmevan.agents.hardware.ui.mediators.screens.UserMediator;
import com.obmevan.agents.hardware.ui.services.ServerSideEventsService;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.facade.Facade;

/**
 * Used without a value, so the annotation's underscore default applies.
 */
@View
public class ApplicationMediator extends WebMediator {
    public static final String NAME = "ApplicationMediator";
    private static final Logger LOGGER = Logger.getLogger(NAME);
    /**
     * Creates threads on demand and reuses idle ones; it runs the unit-status lookups so
     * handleNotification returns before the watchers answer.
     */
    private final ExecutorService _executor = Executors.newCachedThreadPool();
    /**
     * Kept so that onRegister can pass the same event service to every screen mediator it creates.
     */
    private final ServerSideEventsService _eventService;

    /**
     * The view component and event service go unchanged to the superclass and later to each child
     * mediator.
     */
    public ApplicationMediator(Object viewComponent, ServerSideEventsService eventService) {
        super(NAME, viewComponent, eventService);
        _eventService = eventService;
    }

    /**
     * Reads the private flag named debug from the proxy registered as SettingsProxy, looking it up
     * again on each call.
     */
    @Property
    public boolean isDebug() {
        SettingsProxy settings = (SettingsProxy) getFacade().retrieveProxy("SettingsProxy");
        return settings.getPrivateFlag("debug");
    }

    @Override
    public void onRegister() {
        Facade facade = getFacade();
        // Every screen mediator shares this view component and event service, and registering one
        // runs its own onRegister. onRemove must name the same nine.
        facade.registerMediator(new LectureTemplateMediator(getViewComponent(), _eventService));
        facade.registerMediator(new ScheduleMediator(getViewComponent(), _eventService));
        facade.registerMediator(new LectureMediator(getViewComponent(), _eventService));
        facade.registerMediator(new UserMediator(getViewComponent(), _eventService));
        facade.registerMediator(new NetworkMediator(getViewComponent(), _eventService));
        facade.registerMediator(new DashboardMediator(getViewComponent(), _eventService));
        facade.registerMediator(new SettingsMediator(getViewComponent(), _eventService));
        facade.registerMediator(new LoginMediator(getViewComponent(), _eventService));
        facade.registerMediator(new DevicesMediator(getViewComponent(), _eventService));

        // If either proxy is not registered, retrieveProxy returns null and the first call made on
        // it throws.
        EnvironmentProxy statusProxy = (EnvironmentProxy) facade.retrieveProxy(EnvironmentProxy.NAME);
        DiskSpaceWatcher watcher = statusProxy.getDiskSpaceWatcher();
        NetworkStatusWatcher networkWatcher = statusProxy.getNetworkStatusWatcher();
        EventMonitoringProxy eventMonitor = (EventMonitoringProxy) facade.retrieveProxy(EventMonitoringProxy.NAME);

        // Each disk update publishes the five storage fields, and each network update publishes
        // the seven network fields, both as REFRESH_UNIT_STATUS_RESPONSE. Because that name is in
        // listNotificationInterests, both loop back through handleNotification to
        // broadcastServerEvent.
        watcher.onUpdate(() -> sendNotification("REFRESH_UNIT_STATUS_RESPONSE", storageInfoAsMap(watcher)));
        networkWatcher.onUpdate(() -> sendNotification("REFRESH_UNIT_STATUS_RESPONSE", networkInfoAsMap(networkWatcher)));
        // Subscribes only to the HARD_DISK_SPACE type and also checks the event class. The
        // notification body is the watcher's free space read when the event arrives, not a value
        // taken from the event.
        eventMonitor.addListener(
                event -> {
                    if (event instanceof DiskSpaceEvent) {
                        sendNotification("HARD_DISK_SPACE_LOW", watcher.getFreeSpace());
                    }
                },
                EventType.HARD_DISK_SPACE
        );
    }

    /**
     * Removes the screen mediators by their NAME constants, mirroring onRegister; a mediator
     * registered there but not listed here would stay registered.
     */
    @Override
    public void onRemove() {
        Facade facade = getFacade();
        facade.removeMediator(LectureTemplateMediator.NAME);
        facade.removeMediator(ScheduleMediator.NAME);
        facade.removeMediator(LectureMediator.NAME);
        facade.removeMediator(UserMediator.NAME);
        facade.removeMediator(NetworkMediator.NAME);
        facade.removeMediator(DashboardMediator.NAME);
        facade.removeMediator(SettingsMediator.NAME);
        facade.removeMediator(LoginMediator.NAME);
        facade.removeMediator(DevicesMediator.NAME);
    }

    /**
     * handleNotification matches these names with equalsIgnoreCase. A listed name without its own
     * branch, such as every _RESPONSE name or CONSOLE_REQUEST and LOGIN_STATUS_REQUEST, reaches
     * the final broadcast branch, so a name added here without a branch gets broadcast.
     */
    @Override
    public String[] listNotificationInterests() {
        return new String[] {
                "REFRESH_SETTINGS_REQUEST",
                "REFRESH_SETTINGS_RESPONSE",
                "REFRESH_CAPTURE_STATUS_RESPONSE",
                "REFRESH_LECTURE_LIST_RESPONSE",
                "REFRESH_LECTURE_TEMPLATES_RESPONSE",
                "REFRESH_TEMPLATE_OPTIONS_HISTORY_RESPONSE",
                "REFRESH_SCHEDULE_RESPONSE",
                "REFRESH_DEVICES_REQUEST",
                "REFRESH_DEVICES_RESPONSE",
                "REFRESH_UNIT_INFORMATION_REQUEST",
                "REFRESH_UNIT_INFORMATION_RESPONSE",
                "REFRESH_UNIT_STATUS_REQUEST",
                "REFRESH_UNIT_STATUS_RESPONSE",
                "SAVE_SETTINGS_REQUEST",
                "LOGIN_REQUEST",
                "LOGOUT_REQUEST",
                "LOGIN_STATUS_REQUEST",
                "LOGIN_STATUS_RESPONSE",
                "DEBUG_BROWSER_CONSOLE",
                "REFRESH_USER_RESPONSE",
                "AUDIO_DEVICES_DETECTED",
                "VIDEO_DEVICES_DETECTED",
                "SINGLE_DEVICE_UPDATED",
                "REBOOT_REQUEST",
                "CAPTURE_DONE_RESPONSE",
                "CURRENT_CAPTURE",
                "CONSOLE_REQUEST",
                "CONSOLE_RESPONSE",
                "RESTART_REQUEST",
                "RESTART_MEDIA_PROCESSING_MODULE_REQUEST",
                "REFRESH_EVENT_LOG",
                "STATE_RESPONSE",
                "HARD_DISK_SPACE_LOW",
                "OAUTH_AUTHORIZATION_EVENT",
                "STATUS_MESSAGE"
        };
    }

    @Override
    public void handleNotification(final INotification notification) {
        ApplicationFacade facade = (ApplicationFacade) getFacade();
        SettingsProxy settings = (SettingsProxy) facade.retrieveProxy("SettingsProxy");
        EnvironmentProxy statusProxy = (EnvironmentProxy) facade.retrieveProxy(EnvironmentProxy.NAME);
        // Example: REFRESH_SETTINGS_REQUEST sends REFRESH_SETTINGS_RESPONSE with the public
        // settings, which this mediator then receives again and broadcasts.
        if (notification.getName().equalsIgnoreCase("REFRESH_SETTINGS_REQUEST")) {
            SettingsProxy proxy = (SettingsProxy) facade.retrieveProxy("SettingsProxy");
            sendNotification("REFRESH_SETTINGS_RESPONSE", proxy.getPublicSettings());
        } else if (notification.getName().equalsIgnoreCase("SAVE_SETTINGS_REQUEST")) {
            // Save, login and logout pass the original notification and its body to
            // replyToNotification, together with the action name without _REQUEST.
            replyToNotification(notification, "SAVE_SETTINGS", notification.getBody());
        } else if (notification.getName().equalsIgnoreCase("LOGIN_REQUEST")) {
            replyToNotification(notification, "LOGIN", notification.getBody());
        } else if (notification.getName().equalsIgnoreCase("LOGOUT_REQUEST")) {
            replyToNotification(notification, "LOGOUT", notification.getBody());
        } else if (notification.getName().equalsIgnoreCase("REFRESH_DEVICES_REQUEST")) {
            // No reply is sent from this branch; it only issues DETECT_DEVICES through the facade.
            facade.sendNotification("DETECT_DEVICES");
        } else if (notification.getName().equalsIgnoreCase("REFRESH_UNIT_INFORMATION_REQUEST")) {
            // The linked map keeps the keys in insertion order: serial, alias, version,
            // lastUpdated. Serial comes from the private settings map, while alias is read through
            // settings.get.
            Map<String, Object> unitInfo = Maps.newLinkedHashMap();
            UpdaterProxy updater = (UpdaterProxy) facade.retrieveProxy(UpdaterProxy.NAME);
            UpdaterProxy.VersionInfo versionInfo = updater.getVersionInfo();
            unitInfo.put("serial", settings.getPrivateSettings().get("serial"));
            unitInfo.put("alias", settings.get("alias"));
            unitInfo.put("version", versionInfo.getCurrentVersion());
            // The map stores the result of getTime on the last-update value, not that value
            // itself.
            unitInfo.put("lastUpdated", versionInfo.getLastUpdated().getTime());
            sendNotification("REFRESH_UNIT_INFORMATION_RESPONSE", unitInfo);
        } else if (notification.getName().equalsIgnoreCase("REFRESH_UNIT_STATUS_REQUEST")) {
            // Three independent tasks each send their own REFRESH_UNIT_STATUS_RESPONSE with a
            // separate set of keys: storage, then internet and globalIP, then the local network
            // fields. They can finish in any order, so a receiver has to merge partial maps rather
            // than expect one complete status.
            DiskSpaceWatcher watcher = statusProxy.getDiskSpaceWatcher();
            _executor.execute(() -> sendNotification("REFRESH_UNIT_STATUS_RESPONSE", storageInfoAsMap(watcher)));
            NetworkStatusWatcher networkWatcher = statusProxy.getNetworkStatusWatcher();
            // Internet reachability and the global IP sit in their own task, so a slow lookup here
            // does not hold back the local-network response.
            _executor.execute(() -> {
                Map<String, Object> unitStatus = new LinkedHashMap<>();
                unitStatus.put("internet", networkWatcher.hasInternet());
                unitStatus.put("globalIP", networkWatcher.getGlobalIP());
                sendNotification("REFRESH_UNIT_STATUS_RESPONSE", unitStatus);
            });
            _executor.execute(() -> {
                Map<String, Object> unitStatus = new LinkedHashMap<>();
                unitStatus.put("networkType", networkWatcher.getNetworkType());
                unitStatus.put("localIP", networkWatcher.getLocalIP());
                unitStatus.put("subnet", networkWatcher.getSubnet());
                unitStatus.put("gateway", networkWatcher.getGateway());
                unitStatus.put("mac", networkWatcher.getMACAddress());
                sendNotification("REFRESH_UNIT_STATUS_RESPONSE", unitStatus);
            });
        } else if (notification.getName().equalsIgnoreCase("REBOOT_REQUEST")) {
            // Reboot and both restarts are re-sent under the name without _REQUEST and carry no
            // body.
            sendNotification("REBOOT");
        } else if (notification.getName().equalsIgnoreCase("RESTART_REQUEST")) {
            sendNotification("RESTART");
        } else if (notification.getName().equalsIgnoreCase("RESTART_MEDIA_PROCESSING_MODULE_REQUEST")) {
            sendNotification("RESTART_MEDIA_PROCESSING_MODULE");
        } else {
            // All remaining names land here, including this mediator's own responses when they
            // loop back.
            broadcastServerEvent(notification);
        }
    }

    /**
     * ImmutableMap.of rejects null values, so a null from any watcher getter throws instead of
     * producing a map. The keys keep the order they are listed in.
     */
    private Map<String, Object> storageInfoAsMap(DiskSpaceWatcher watcher) {
        return ImmutableMap.of(
                "totalSpace", watcher.getTotalSpace(),
                "usableSpace", watcher.getUsableSpace(),
                "freeSpace", watcher.getFreeSpace(),
                "usedSpace", watcher.getUsedSpace(),
                "low", watcher.isDiskSpaceLow()
        );
    }

    /**
     * Unlike the split unit-status tasks, this gathers all seven network fields into one map.
     * LinkedHashMap accepts null values and keeps insertion order.
     */
    private Map<String, Object> networkInfoAsMap(NetworkStatusWatcher watcher) {
        Map<String, Object> structure = Maps.newLinkedHashMap();
        structure.put("internet", watcher.hasInternet());
        structure.put("globalIP", watcher.getGlobalIP());
        structure.put("networkType", watcher.getNetworkType());
        structure.put("localIP", watcher.getLocalIP());
        structure.put("subnet", watcher.getSubnet());
        structure.put("gateway", watcher.getGateway());
        structure.put("mac", watcher.getMACAddress());
        return structure;
    }
}
