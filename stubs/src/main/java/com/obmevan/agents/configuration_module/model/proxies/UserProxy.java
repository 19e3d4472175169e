/* Stand-in for the capture agent's user store, seeded from the host file (the real host is not available here). */
package com.obmevan.agents.configuration_module.model.proxies;

import com.obmevan.agents.configuration_module.HostFile;
import com.obmevan.agents.configuration_module.model.interfaces.User;
import com.obmevan.agents.configuration_module.model.vos.UserVO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class UserProxy extends Proxy {

    public static final String NAME = "UserProxy";

    private final List<UserVO> _users = new CopyOnWriteArrayList<>();

    /** Host file key "users": [{"username": .., "password": .., "roles": ["ADMIN"]}]. */
    @SuppressWarnings("unchecked")
    public UserProxy(HostFile host) {
        super(NAME);
        for (Map<String, Object> user : host.list("users")) {
            List<User.Role> roles = new ArrayList<>();
            for (Object role : (List<Object>) user.getOrDefault("roles", new ArrayList<>())) {
                roles.add(User.Role.valueOf(String.valueOf(role).toUpperCase()));
            }
            _users.add(new UserVO((String) user.get("username"), (String) user.get("password"), roles));
        }
    }

    /** The users; the live list, which the host's user commands change. */
    public List<UserVO> getUsers() {
        return _users;
    }
}
