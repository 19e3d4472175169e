/* Stand-in for the capture agent's event types (the real host is not available here). */
package com.obmevan.agents.configuration_module.model.vos.events;

public enum EventType {
    OTHER_INTERNAL(Category.INTERNAL),
    HARD_DISK_SPACE(Category.SYSTEM);

    private final Category _category;

    EventType(Category category) {
        _category = category;
    }

    public Category getCategory() {
        return _category;
    }

    public enum Category {
        /** Not shown outside the host. */
        INTERNAL,
        SYSTEM
    }
}
