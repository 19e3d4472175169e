/* Stand-in for the capture agent's event of the same name (the real host is not available here). */
package com.obmevan.agents.configuration_module.model.vos.events.internal;

import com.obmevan.agents.configuration_module.model.vos.events.Event;
import com.obmevan.agents.configuration_module.model.vos.events.EventType;
import com.obmevan.agents.configuration_module.model.vos.events.annotations.Internal;

import java.util.Map;

@Internal
public class SettingsUpdatedEvent extends Event {

    private final Map<String, Object> _settings;

    public SettingsUpdatedEvent(Map<String, Object> settings) {
        super(EventType.OTHER_INTERNAL, "The settings have been updated");
        _settings = settings;
    }

    public Map<String, Object> getSettings() {
        return _settings;
    }

    @Override
    public Object getData() {
        return _settings;
    }
}
