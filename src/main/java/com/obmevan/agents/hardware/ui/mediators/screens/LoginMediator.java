/*
 * Exposes login state and login/logout actions for the "Login" view. Each method reads or writes
 * the user held on the caller's session, which arrives as the @Session parameter. login asks the
 * facade's authentication proxy to check the credentials and stores the user on the session only
 * when that check succeeds. isLoggedIn and getUser read that user back, and logout clears it and
 * expires the session.
 */
package com.obmevan.agents.hardware.ui.mediators.screens;

import com.obmevan.agents.configuration_module.model.interfaces.User;
import com.obmevan.agents.configuration_module.model.proxies.AuthenticationProxy;
import com.obmevan.agents.hardware.ui.annotations.Property;
import com.obmevan.agents.hardware.ui.annotations.Session;
import com.obmevan.agents.hardware.ui.annotations.View;
import com.obmevan.agents.hardware.ui.mediators.abstracts.WebMediator;
import com.obmevan.agents.hardware.ui.services.ServerSideEventsService;
import com.obmevan.agents.hardware.web.proxies.UserSessionProxy;

import org.puremvc.java.multicore.interfaces.INotification;

@View("Login")
public class LoginMediator extends WebMediator {
    @Property
    public static final String NAME = LoginMediator.class.getSimpleName();

    public LoginMediator(Object $viewComponent, ServerSideEventsService $eventService) {
        super(LoginMediator.NAME, $viewComponent, $eventService);
    }

    @Property
    @SuppressWarnings("unused")
    public boolean isLoggedIn(@Session UserSessionProxy.Session $session) {
        // A session counts as logged in exactly when a user is stored on it; logout sets it back
        // to null.
        return $session.getUser() != null;
    }

    @Property
    @SuppressWarnings("unused")
    public User getUser(@Session UserSessionProxy.Session $session) {
        return $session.getUser();
    }

    @Property
    @SuppressWarnings("unused")
    public boolean logout(@Session UserSessionProxy.Session $session) {
        // The user is cleared before expiry, so isLoggedIn reports false for this session object
        // even if it is still referenced afterwards.
        $session.setUser(null);
        $session.expire();

        return true;
    }

    @Property
    @SuppressWarnings("unused")
    public boolean login(String $username, String $password, @Session UserSessionProxy.Session $session) {
        final AuthenticationProxy proxy = (AuthenticationProxy) this.getFacade().retrieveProxy(AuthenticationProxy.NAME);
        // An empty Optional from authenticate becomes null, which signals failure below; the
        // session is then left untouched.
        final User user = proxy.authenticate($username, $password).orElse(null);

        if (user == null) {
            return false;
        }

        $session.setUser(user);
        return true;
    }


    @Override
    public String[] listNotificationInterests() {
        // With no interests listed, the framework routes no notifications here, so the empty
        // handler below never runs.
        return new String[]{};
    }

    @Override
    public void handleNotification(INotification $notification) {

    }
}
