/* Stand-in for the capture agent's commands behind the browser UI: DELETE_LECTURE_TEMPLATE deletes the template, SAVE_SETTINGS stores the public settings, the rest is logged (the real host is not available here). */
package com.obmevan.agents.configuration_module.controller.commands;

import com.obmevan.agents.configuration_module.model.proxies.SettingsProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.CaptureTemplateProxy;
import com.obmevan.agents.configuration_module.model.vos.Request;
import com.obmevan.agents.configuration_module.model.vos.events.internal.SettingsUpdatedEvent;

import java.util.Map;

import org.puremvc.java.multicore.interfaces.INotification;

public class UICommand extends LogCommand {

    /** What the UI's mediators hand on to the host. */
    public static final String[] NAMES = {"DELETE_LECTURE_TEMPLATE", "LOGIN", "LOGOUT", "SAVE_SETTINGS", "REBOOT", "RESTART",
            "CREATE_USER", "UPDATE_USER", "DELETE_USER", "UPDATE_LECTURE_TEMPLATE", "DELETE_LECTURE_TEMPLATE_HISTORY",
            "UPDATE_MEDIA_PACKAGE", "DELETE_MEDIA_PACKAGE", "CREATE_CAPTURE_EVENT", "UPDATE_CAPTURE_EVENT", "DELETE_CAPTURE_EVENT",
            "CREATE_CAPTURE_EVENT_GROUP", "UPDATE_CAPTURE_EVENT_GROUP", "DELETE_CAPTURE_EVENT_GROUP",
            "EARLY_START_SCHEDULED_CAPTURE", "CONFIGURE_NETWORK_SETTINGS"};

    @Override
    public void execute(INotification notification) {
        super.execute(notification);
        if (notification.getName().equals("DELETE_LECTURE_TEMPLATE")) {
            Request request = (Request) notification.getBody();
            CaptureTemplateProxy templates = (CaptureTemplateProxy) getFacade().retrieveProxy(CaptureTemplateProxy.NAME);
            // false when there was no such template
            request.set(templates.deleteTemplate(request.getParameters().getProperty("id")));
        } else if (notification.getName().equals("SAVE_SETTINGS")) {
            Request request = (Request) notification.getBody();
            Map<String, Object> settings = ((SettingsProxy) getFacade().retrieveProxy(SettingsProxy.NAME)).getPublicSettings();
            settings.putAll(request.getParameters());
            request.set(settings);
            sendNotification("EMIT_EVENT", new SettingsUpdatedEvent(settings));
        }
    }
}
