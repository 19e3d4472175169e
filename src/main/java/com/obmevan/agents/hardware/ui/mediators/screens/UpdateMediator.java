/*
 * Reports version information for the "Settings" view in a read-only map. The map joins the
 * machine's host name, read by running the hostname command, with the updater proxy's version
 * details and update-available flag. SettingsMediator registers it when that mediator is
 * registered. It listens for no notifications.
 */
package com.obmevan.agents.hardware.ui.mediators.screens;

import com.obmevan.agents.configuration_module.model.proxies.UpdaterProxy;
import com.obmevan.agents.hardware.ui.annotations.Property;
import com.obmevan.agents.hardware.ui.annotations.View;
import com.obmevan.agents.hardware.ui.mediators.abstracts.WebMediator;
import com.obmevan.agents.hardware.ui.services.ServerSideEventsService;
import com.obmevan.share.utils.io.ProcessHelper;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.puremvc.java.multicore.interfaces.INotification;

@View("Settings")
public class UpdateMediator extends WebMediator {
    public static final String NAME = UpdateMediator.class.getSimpleName();
    /**
     * The logger is named after the simple class name held in NAME, not the fully qualified name.
     */
    private static final Logger LOGGER = Logger.getLogger(UpdateMediator.NAME);


    public UpdateMediator(Object viewComponent, ServerSideEventsService $eventService) {
        super(UpdateMediator.NAME, viewComponent, $eventService);
    }

    @Deprecated
    @Property
    @SuppressWarnings("unused")
    public Map<String, Object> getVersionInformation() {
        final UpdaterProxy updater = (UpdaterProxy) this.getFacade().retrieveProxy(UpdaterProxy.NAME);
        final UpdaterProxy.VersionInfo info = updater.getVersionInfo();
        final Map<String, Object> structure = Maps.newLinkedHashMap();

        // A failure to read the host name is only logged. The map then lacks the "serial" key
        // instead of the whole call failing.
        try {
            // trim drops the trailing line break that command output carries.
            structure.put("serial", new ProcessHelper("hostname").call().trim());
        } catch (Exception $exception) {
            LOGGER.log(Level.WARNING, "Failed to get hostname", $exception);
        }

        structure.put("current", info.getCurrentVersion());
        structure.put("latest", info.getLatestVersion());
        // getTime() is called on the last-updated value, so the updater must supply a non-null one
        // or this call throws.
        structure.put("lastUpdated", info.getLastUpdated().getTime());
        structure.put("updateAvailable", updater.isUpdateAvailable(false));
        structure.put("buildCodename", info.getBuildCodename());
        structure.put("buildNumber", info.getBuildNumber());

        // The caller gets an unmodifiable view, and its keys keep insertion order, starting with
        // serial when it is present.
        return Collections.unmodifiableMap(structure);
    }


    @Override
    public String[] listNotificationInterests() {
        return new String[0];
    }

    @Override
    public void handleNotification(INotification $notification) {

    }
}
