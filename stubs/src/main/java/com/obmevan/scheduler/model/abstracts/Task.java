/* Stand-in for the maker's scheduler task: the work done for one event (com.obmevan.scheduler is not available here). */
package com.obmevan.scheduler.model.abstracts;

public abstract class Task {

    private final String _eventID;

    protected Task(String eventID) {
        _eventID = eventID;
    }

    /** The event this task belongs to. */
    public String getEventID() {
        return _eventID;
    }
}
