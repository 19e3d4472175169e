/*
 * Serves the user list and role map for the "Settings" view and routes user-management
 * notifications. A refresh request is answered at once by sending the user proxy's current list as
 * REFRESH_USER_RESPONSE. Create, update and delete requests are turned into replies named without
 * the _REQUEST suffix, with their body unchanged.
 */
package com.obmevan.agents.hardware.ui.mediators.screens;

import com.obmevan.agents.configuration_module.controller.facade.ApplicationFacade;
import com.obmevan.agents.configuration_module.model.interfaces.User;
import com.obmevan.agents.configuration_module.model.proxies.UserProxy;
import com.obmevan.agents.configuration_module.model.vos.UserVO;
import com.obmevan.agents.hardware.ui.annotations.Property;
import com.obmevan.agents.hardware.ui.annotations.View;
import com.obmevan.agents.hardware.ui.mediators.abstracts.WebMediator;
import com.obmevan.agents.hardware.ui.services.ServerSideEventsService;

import java.util.List;
import java.util.Map;

import org.puremvc.java.multicore.interfaces.INotification;

@View("Settings")
public class UserMediator extends WebMediator {
    public static final String NAME = UserMediator.class.getSimpleName();


    public UserMediator(Object viewComponent, ServerSideEventsService $eventService) {
        super(UserMediator.NAME, viewComponent, $eventService);
    }

    @Property
    @SuppressWarnings("unused")
    public List<UserVO> getUsers() {
        // The list is returned as the proxy supplies it.
        final UserProxy users = (UserProxy) this.getFacade().retrieveProxy(UserProxy.NAME);

        return users.getUsers();
    }

    @Property
    @SuppressWarnings("unused")
    public Map<String, User.Role> getRoles() {
        // The role map comes straight from User.Role.asMap, so its keys and values are whatever
        // that method defines.
        return User.Role.asMap();
    }


    @SuppressWarnings("EmptyMethod")
    public void onRegister() {
        this.getFacade();
    }

    @SuppressWarnings("EmptyMethod")
    public void onRemove() {
        this.getFacade();
    }

    @Override
    public String[] listNotificationInterests() {
        // The four names here match the four branches of handleNotification; a name added here
        // also needs a branch there.
        return new String[]{
                "REFRESH_USER_REQUEST",
                "CREATE_USER_REQUEST",
                "DELETE_USER_REQUEST",
                "UPDATE_USER_REQUEST",
        };
    }

    @Override
    public void handleNotification(INotification $notification) {
        final ApplicationFacade facade = (ApplicationFacade) this.getFacade();
        // The proxy is fetched for every notification, but only the refresh branch uses it.
        final UserProxy proxy = (UserProxy) facade.retrieveProxy(UserProxy.NAME);

        if ($notification.getName().equalsIgnoreCase("REFRESH_USER_REQUEST")) {
            // The refresh is sent as a plain facade notification carrying the current list, not
            // through replyToNotification like the other branches.
            facade.sendNotification("REFRESH_USER_RESPONSE", proxy.getUsers());

        } else if ($notification.getName().equalsIgnoreCase("UPDATE_USER_REQUEST")) {
            // Names are compared ignoring case, and the request body is passed through as the
            // reply body.
            this.replyToNotification($notification, "UPDATE_USER", $notification.getBody());

        } else if ($notification.getName().equalsIgnoreCase("CREATE_USER_REQUEST")) {
            this.replyToNotification($notification, "CREATE_USER", $notification.getBody());

        } else if ($notification.getName().equalsIgnoreCase("DELETE_USER_REQUEST")) {
            this.replyToNotification($notification, "DELETE_USER", $notification.getBody());
        }
    }
}
