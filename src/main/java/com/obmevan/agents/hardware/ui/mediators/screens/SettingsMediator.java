/*
 * Backs the "Settings" view. It serves the public settings from the settings proxy and pushes
 * REFRESH_SETTINGS_RESPONSE each time a SettingsUpdatedEvent is observed. When registered, it also
 * registers UpdateMediator and AuthorizationMediator, which share its view component and event
 * service. It handles no notifications itself.
 */
package com.obmevan.agents.hardware.ui.mediators.screens;

import com.obmevan.agents.configuration_module.model.interfaces.Observer;
import com.obmevan.agents.configuration_module.model.proxies.SettingsProxy;
import com.obmevan.agents.configuration_module.model.vos.events.internal.SettingsUpdatedEvent;
import com.obmevan.agents.hardware.ui.annotations.Property;
import com.obmevan.agents.hardware.ui.annotations.View;
import com.obmevan.agents.hardware.ui.mediators.abstracts.WebMediator;
import com.obmevan.agents.hardware.ui.services.ServerSideEventsService;

import java.util.Map;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.facade.Facade;

@View("Settings")
public class SettingsMediator extends WebMediator {
    @Property
    public static final String NAME = SettingsMediator.class.getSimpleName();
    /**
     * The service is kept so that onRegister can hand it to the child mediators it creates.
     */
    private ServerSideEventsService _eventService;

    public SettingsMediator(Object viewComponent, ServerSideEventsService $eventService) {
        super(SettingsMediator.NAME, viewComponent, $eventService);

        this._eventService = $eventService;
    }


    /**
     * The child mediators are registered here rather than in the constructor, because in PureMVC
     * multicore the facade is reachable only once this mediator has itself been registered.
     */
    public void onRegister() {
        final Facade facade = this.getFacade();

        facade.registerMediator(new UpdateMediator(this.getViewComponent(), this._eventService));
        facade.registerMediator(new AuthorizationMediator(this.getViewComponent(), this._eventService));
    }

    @Observer.Observes(event = SettingsUpdatedEvent.class)
    public void onSettingsUpdated(SettingsUpdatedEvent $event) {
        // The body is the settings carried by the event, so the view gets the new values without a
        // separate getSettings call.
        this.sendNotification("REFRESH_SETTINGS_RESPONSE", $event.getSettings());
    }

    @Property
    @SuppressWarnings("unused")
    public Map<String, Object> getSettings() {
        // The proxy is looked up by the literal name "SettingsProxy".
        final SettingsProxy settings = (SettingsProxy) this.getFacade().retrieveProxy("SettingsProxy");

        return settings.getPublicSettings();
    }

    @Override
    public String[] listNotificationInterests() {
        // There are no interests because settings changes arrive through the observer method
        // above, not as notifications.
        return new String[0];
    }

    @Override
    public void handleNotification(INotification notification) {

    }
}
