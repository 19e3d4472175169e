/* Stand-in for the capture agent's authentication: checks a name and password against UserProxy's users (the real host is not available here). */
package com.obmevan.agents.configuration_module.model.proxies;

import com.obmevan.agents.configuration_module.model.interfaces.User;
import com.obmevan.agents.configuration_module.model.vos.UserVO;

import java.util.Optional;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class AuthenticationProxy extends Proxy {

    public static final String NAME = "AuthenticationProxy";

    public AuthenticationProxy() {
        super(NAME);
    }

    /** The user with this name and password, if any. */
    public Optional<User> authenticate(String username, String password) {
        UserProxy users = (UserProxy) getFacade().retrieveProxy(UserProxy.NAME);
        for (UserVO user : users.getUsers()) {
            if (user.getUsername().equals(username) && user.getPassword() != null && user.getPassword().equals(password)) {
                return Optional.of(user);
            }
        }
        return Optional.empty();
    }
}
