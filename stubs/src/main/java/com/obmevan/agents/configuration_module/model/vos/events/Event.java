/* Stand-in for the capture agent's event base class (the real host is not available here). */
package com.obmevan.agents.configuration_module.model.vos.events;

public class Event {

    private final EventType _type;
    private final String _description;
    private final long _time = System.currentTimeMillis();

    public Event() {
        this(EventType.OTHER_INTERNAL, "");
    }

    public Event(EventType type, String description) {
        _type = type;
        _description = description;
    }

    public EventType getType() {
        return _type;
    }

    public String getDescription() {
        return _description;
    }

    public long getTime() {
        return _time;
    }

    /** What the event tells observers; subclasses with data of their own override it. */
    public Object getData() {
        return _description;
    }

    /** Whether an observer vetoed the action the event announces; no observer of this stand-in does. */
    public boolean isVetoed() {
        return false;
    }
}
