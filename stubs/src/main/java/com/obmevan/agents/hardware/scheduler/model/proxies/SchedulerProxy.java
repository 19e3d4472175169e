/*
 * Stand-in for the capture agent's scheduler (the real host is not available here): events with their capture
 * tasks and groups, seeded from the host file and changed by the host's schedule commands.
 */
package com.obmevan.agents.hardware.scheduler.model.proxies;

import com.obmevan.agents.configuration_module.HostFile;
import com.obmevan.agents.configuration_module.model.proxies.capture.MediaPackageProxy;
import com.obmevan.agents.configuration_module.model.vos.capture.MediaPackage;
import com.obmevan.agents.hardware.scheduler.model.local.LocalEvent;
import com.obmevan.agents.hardware.scheduler.model.tasks.CaptureTask;
import com.obmevan.agents.hardware.scheduler.model.vos.EventGroup;
import com.obmevan.scheduler.model.abstracts.Event;
import com.obmevan.scheduler.model.abstracts.Task;
import com.obmevan.scheduler.model.vos.EventWithTask;
import com.google.common.base.Optional;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class SchedulerProxy extends Proxy {

    public static final String NAME = "SchedulerProxy";
    private static final Comparator<EventWithTask> BY_START = Comparator.comparing(e -> e.getEvent().getStartTime());

    private final Map<String, EventWithTask> _events = new LinkedHashMap<>();
    private final Map<String, EventGroup> _groups = new LinkedHashMap<>();
    private final Scheduler _scheduler = new Scheduler();

    /**
     * Host file key "schedule": {"groups": [{"id", "title"}], "events": [{"id", "groupID", "title", "start", "stop",
     * "templateID", "mediaPackageID"}]}; times are epoch millis, ISO-8601 text, or "+N"/"-N" minutes from now.
     */
    @SuppressWarnings("unchecked")
    public SchedulerProxy(HostFile host) {
        super(NAME);
        Map<String, Object> schedule = host.map("schedule");
        for (Map<String, Object> g : (List<Map<String, Object>>) schedule.getOrDefault("groups", Collections.emptyList())) {
            addGroup(new EventGroup(String.valueOf(g.get("id")), (String) g.get("title")));
        }
        for (Map<String, Object> e : (List<Map<String, Object>>) schedule.getOrDefault("events", Collections.emptyList())) {
            LocalEvent event = new LocalEvent();
            event.setID(String.valueOf(e.get("id")));
            event.setGroupID((String) e.get("groupID"));
            event.setTitle((String) e.get("title"));
            event.setStartTime(HostFile.date(e.get("start")));
            event.setStopTime(HostFile.date(e.get("stop")));
            addEvent(event, (String) e.get("templateID"), (String) e.get("mediaPackageID"));
        }
    }

    /** The scheduler itself. */
    public Scheduler getScheduler() {
        return _scheduler;
    }

    /** The media package the event's capture made, or MediaPackage.Option.INVALID when there is none (yet). */
    public MediaPackage getMediaPackageForEvent(Event event) {
        EventWithTask entry = entry(event.getID());
        MediaPackageProxy packages = (MediaPackageProxy) getFacade().retrieveProxy(MediaPackageProxy.NAME);
        if (entry == null || packages == null) {
            return MediaPackage.Option.INVALID;
        }
        MediaPackage mediaPackage = packages.getMediaPackage(((CaptureTask) entry.getTask()).getMediaPackageID());
        return mediaPackage == null || mediaPackage instanceof MediaPackage.Option ? MediaPackage.Option.INVALID : mediaPackage;
    }

    public synchronized Optional<EventGroup> getEventGroupByID(String groupId) {
        return Optional.fromNullable(groupId == null ? null : _groups.get(groupId));
    }

    public synchronized List<EventWithTask> getAllEventsInGroupWithAssociatedTasks(String groupId) {
        return _events.values().stream().filter(e -> groupId != null && groupId.equals(e.getEvent().getGroupID()))
                .sorted(BY_START).collect(Collectors.toList());
    }

    /** The event, or Event.Option.INVALID when unknown. */
    public Event getEvent(String eventId) {
        EventWithTask entry = entry(eventId);
        return entry == null ? Event.Option.INVALID : entry.getEvent();
    }

    private synchronized EventWithTask entry(String eventId) {
        return eventId == null ? null : _events.get(eventId);
    }

    /** Takes the event's new title, group and times (by its ID); false when unknown. */
    public synchronized boolean updateEvent(Event event) {
        EventWithTask entry = _events.get(event.getID());
        if (entry == null) {
            return false;
        }
        Event stored = entry.getEvent();
        stored.setTitle(event.getTitle());
        stored.setGroupID(event.getGroupID());
        stored.setStartTime(event.getStartTime());
        stored.setStopTime(event.getStopTime());
        return true;
    }

    /**
     * Schedules a capture (host command CREATE_CAPTURE_EVENT): the event gets an ID when it has none, its task
     * records with the template into the media package (by default named after the event).
     */
    public synchronized EventWithTask addEvent(Event event, String templateID, String mediaPackageID) {
        if (event.getID() == null) {
            event.setID(UUID.randomUUID().toString());
        }
        EventWithTask entry = new EventWithTask(event,
                new CaptureTask(event.getID(), templateID, mediaPackageID != null ? mediaPackageID : "mp-" + event.getID()));
        _events.put(event.getID(), entry);
        return entry;
    }

    /** Adds or replaces a group (host commands CREATE/UPDATE_CAPTURE_EVENT_GROUP). */
    public synchronized EventGroup addGroup(EventGroup group) {
        _groups.put(group.getID(), group);
        return group;
    }

    public class Scheduler {

        public java.util.Optional<EventWithTask> getEventWithAssociatedTask(String eventId) {
            return java.util.Optional.ofNullable(entry(eventId));
        }

        public List<EventWithTask> getEventsWithAssociatedTasks() {
            synchronized (SchedulerProxy.this) {
                return _events.values().stream().sorted(BY_START).collect(Collectors.toList());
            }
        }

        /** The events whose time range overlaps [start, end]. */
        public List<EventWithTask> getEventsWithAssociatedTasks(Date start, Date end) {
            LocalEvent range = new LocalEvent();
            range.setStartTime(start);
            range.setStopTime(end);
            return getEventsWithAssociatedTasks().stream().filter(e -> e.getEvent().overlaps(range)).collect(Collectors.toList());
        }

        public TaskSource getTaskSource() {
            return new TaskSource();
        }

        /**
         * For each changed event, the scheduled events it would overlap; the scheduled events that the changes
         * replace (same ID) are left out.
         */
        public Multimap<Event, Event> validateScheduleChanges(List<EventWithTask> changes) {
            Set<String> changed = new HashSet<>();
            for (EventWithTask change : changes) {
                changed.add(change.getEvent().getID());
            }
            Multimap<Event, Event> conflicts = LinkedListMultimap.create();
            for (EventWithTask change : changes) {
                for (EventWithTask scheduled : getEventsWithAssociatedTasks()) {
                    if (!changed.contains(scheduled.getEvent().getID()) && change.getEvent().overlaps(scheduled.getEvent())) {
                        conflicts.put(change.getEvent(), scheduled.getEvent());
                    }
                }
            }
            return conflicts;
        }

        /** "INVALID", "FINISHED", "IN_PROGRESS" or "SCHEDULED", from the event's times and now. */
        public String getStatusForEvent(Event event) {
            Date now = new Date();
            if (event == Event.Option.INVALID || entry(event.getID()) == null) {
                return "INVALID";
            }
            return !event.getStopTime().after(now) ? "FINISHED" : event.getStartTime().after(now) ? "SCHEDULED" : "IN_PROGRESS";
        }
    }

    public class TaskSource {

        /** The tasks of these events, in the same order. */
        public List<Task> getTasksForEvents(Event... events) {
            List<Task> tasks = new ArrayList<>();
            for (Event event : events) {
                EventWithTask entry = event == null ? null : entry(event.getID());
                if (entry != null) {
                    tasks.add(entry.getTask());
                }
            }
            return tasks;
        }
    }
}
