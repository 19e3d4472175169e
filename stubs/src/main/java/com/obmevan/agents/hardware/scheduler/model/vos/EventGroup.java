/* Stand-in for the capture agent's group of scheduled events, e.g. a course's lectures (the real host is not available here). */
package com.obmevan.agents.hardware.scheduler.model.vos;

public class EventGroup {

    private final String _id;
    private final String _title;

    public EventGroup(String id, String title) {
        _id = id;
        _title = title;
    }

    public String getID() {
        return _id;
    }

    public String getTitle() {
        return _title;
    }
}
