/* Stand-in for the capture agent's user record (the real host is not available here). */
package com.obmevan.agents.configuration_module.model.vos;

import com.obmevan.agents.configuration_module.model.interfaces.User;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class UserVO implements User {

    /** The host itself, acting for no person. */
    public static final UserVO SYSTEM = new UserVO("system", null, ImmutableList.of(Role.ADMIN));

    private final String _username;
    private final String _password;
    private final List<Role> _roles;

    public UserVO(String username, String password, List<Role> roles) {
        _username = username;
        _password = password;
        _roles = ImmutableList.copyOf(roles);
    }

    @Override
    public String getUsername() {
        return _username;
    }

    @JsonIgnore
    public String getPassword() {
        return _password;
    }

    @Override
    public List<Role> getRoles() {
        return _roles;
    }

    @Override
    public String toString() {
        return _username;
    }
}
