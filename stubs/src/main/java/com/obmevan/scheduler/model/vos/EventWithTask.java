/* Stand-in for the maker's pair of a scheduled event and its task (com.obmevan.scheduler is not available here). */
package com.obmevan.scheduler.model.vos;

import com.obmevan.scheduler.model.abstracts.Event;
import com.obmevan.scheduler.model.abstracts.Task;

public class EventWithTask {

    private final Event _event;
    private final Task _task;

    public EventWithTask(Event event, Task task) {
        _event = event;
        _task = task;
    }

    public Event getEvent() {
        return _event;
    }

    /** The event's task, or null for an event not (yet) scheduled. */
    public Task getTask() {
        return _task;
    }
}
