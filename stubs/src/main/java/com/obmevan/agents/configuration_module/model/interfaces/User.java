/* Stand-in for the capture agent's user contract (the real host is not available here). */
package com.obmevan.agents.configuration_module.model.interfaces;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface User {

    String getUsername();

    List<Role> getRoles();

    /** True when one of the user's roles grants every one of the permissions (command names). */
    default boolean can(String... permissions) {
        for (Role role : getRoles()) {
            if (role != null && role.grants(permissions)) {
                return true;
            }
        }
        return false;
    }

    enum Role {
        /** Everything. */
        ADMIN,
        /** Everything but the unit's users, settings, network and power. */
        OPERATOR,
        /** Nothing that changes the unit. */
        VIEWER;

        private static final Set<String> ADMIN_ONLY = ImmutableSet.of(
                "CREATE_USER", "UPDATE_USER", "DELETE_USER", "SAVE_SETTINGS", "CONFIGURE_NETWORK_SETTINGS",
                "REBOOT", "RESTART", "RESTART_MEDIA_PROCESSING_MODULE");

        public boolean grants(String... permissions) {
            for (String permission : permissions) {
                if (this == VIEWER || (this == OPERATOR && ADMIN_ONLY.contains(permission))) {
                    return false;
                }
            }
            return true;
        }

        public static Map<String, Role> asMap() {
            Map<String, Role> roles = new LinkedHashMap<>();
            for (Role role : values()) {
                roles.put(role.name(), role);
            }
            return roles;
        }

        public static Optional<Role> get(String name) {
            return Optional.fromNullable(asMap().get(name == null ? null : name.toUpperCase()));
        }
    }
}
