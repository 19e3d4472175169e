/*
 * Backs the "Schedule" view with reads and changes over the scheduler proxy, which is fetched from
 * the facade on each call. List lookups turn every event-with-task into a map through eventAsMap.
 * delayCaptures and bumpCaptures shift the captures in a time window. They first use canDelay to
 * refuse a shift that would move any start into the past. They then move events through the
 * recursive delayHelper and send one refresh request. Incoming create, update and delete requests
 * for events and groups come back as replies named without the _REQUEST suffix, with the same
 * body.
 */
package com.obmevan.agents.hardware.ui.mediators.screens;

import com.obmevan.agents.configuration_module.controller.facade.ApplicationFacade;
import com.obmevan.agents.configuration_module.model.proxies.capture.MediaPackageProxy;
import com.obmevan.agents.configuration_module.model.vos.capture.MediaPackage;
import com.obmevan.agents.hardware.scheduler.model.local.LocalEvent;
import com.obmevan.agents.hardware.scheduler.model.proxies.SchedulerProxy;
import com.obmevan.agents.hardware.scheduler.model.tasks.CaptureTask;
import com.obmevan.agents.hardware.scheduler.model.vos.EventGroup;
import com.obmevan.agents.hardware.scheduler.model.vos.LectureAssetVO;
import com.obmevan.agents.hardware.ui.annotations.Property;
import com.obmevan.agents.hardware.ui.annotations.View;
import com.obmevan.agents.hardware.ui.mediators.abstracts.WebMediator;
import com.obmevan.agents.hardware.ui.services.ServerSideEventsService;
import com.obmevan.scheduler.model.abstracts.Event;
import com.obmevan.scheduler.model.abstracts.Task;
import com.obmevan.scheduler.model.vos.EventWithTask;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.puremvc.java.multicore.interfaces.INotification;

@View("Schedule")
public class ScheduleMediator extends WebMediator {
    @Property
    public static final String NAME = ScheduleMediator.class.getSimpleName();
    @Property
    public static final String ASSET_CLASS = LectureAssetVO.class.getName();

    public ScheduleMediator(Object viewComponent, ServerSideEventsService $notificationService) {
        super(NAME, viewComponent, $notificationService);
    }

    @Property
    @SuppressWarnings("unused")
    public List<Map<String, Object>> getScheduledCaptures() {
        // Unlike the overload below, this returns every scheduled event with its task, with no
        // time filter.
        final SchedulerProxy proxy = (SchedulerProxy) this.getFacade().retrieveProxy(SchedulerProxy.NAME);

        return proxy.getScheduler()
                    .getEventsWithAssociatedTasks()
                    .stream()
                    .map(this::eventAsMap)
                    .collect(Collectors.toList());
    }

    @Property
    @SuppressWarnings("unused")
    public List<Map<String, Object>> getScheduledCaptures(long $start, long $end) {
        final SchedulerProxy proxy = (SchedulerProxy) this.getFacade().retrieveProxy(SchedulerProxy.NAME);

        // Both arguments are epoch milliseconds wrapped in Date; which events count as inside the
        // window is decided by getEventsWithAssociatedTasks.
        return proxy.getScheduler()
                    .getEventsWithAssociatedTasks(new Date($start), new Date($end))
                    .stream()
                    .map(this::eventAsMap)
                    .collect(Collectors.toList());
    }

    @Property
    @SuppressWarnings("unused")
    public List<Map<String, Object>> getAllEventsInGroup(String $groupID) {
        final SchedulerProxy proxy = (SchedulerProxy) this.getFacade().retrieveProxy(SchedulerProxy.NAME);

        return proxy.getAllEventsInGroupWithAssociatedTasks($groupID)
                    .stream()
                    .map(this::eventAsMap)
                    .collect(Collectors.toList());
    }

    @Property
    @SuppressWarnings("unused")
    public Event getScheduledCapture(int $eventId) {
        // The int overload converts the ID to its decimal string and delegates, so 42 looks up
        // "42".
        return this.getScheduledCapture(Integer.toString($eventId));
    }

    @Property
    @SuppressWarnings("unused")
    public Event getScheduledCapture(String $eventId) {
        final SchedulerProxy proxy = (SchedulerProxy) this.getFacade().retrieveProxy(SchedulerProxy.NAME);

        // The proxy's result is returned as is; other methods here treat both null and
        // Event.Option.INVALID as no such event.
        return proxy.getEvent($eventId);
    }

    @Property
    @SuppressWarnings("unused")
    public Task getTaskForEventID(int $eventId) {
        return this.getTaskForEventID(Integer.toString($eventId));
    }

    @Property
    @SuppressWarnings("unused")
    public Task getTaskForEventID(String $eventId) {
        final SchedulerProxy proxy = (SchedulerProxy) this.getFacade().retrieveProxy(SchedulerProxy.NAME);
        final Event event = proxy.getEvent($eventId);
        // Only the first task is returned when the event has several, and an empty task list
        // yields null.
        final List<Task> tasks = proxy.getScheduler().getTaskSource().getTasksForEvents(event);

        return !tasks.isEmpty() ? tasks.get(0) : null;
    }

    @Property
    @SuppressWarnings("unused")
    public EventGroup getEventGroupByID(String $groupId) {
        final SchedulerProxy proxy = (SchedulerProxy) this.getFacade().retrieveProxy(SchedulerProxy.NAME);

        // Guava's orNull turns an absent group into null for the view.
        return proxy.getEventGroupByID($groupId).orNull();
    }

    @Property
    @SuppressWarnings("unused")
    public void startScheduledEvent(String $eventId) {
        final SchedulerProxy proxy = (SchedulerProxy) this.getFacade().retrieveProxy(SchedulerProxy.NAME);
        final Event event = proxy.getEvent($eventId);

        // A null or INVALID lookup ends the call silently; otherwise the event itself becomes the
        // body of EARLY_START_SCHEDULED_CAPTURE.
        if (event == null || event == Event.Option.INVALID) {
            return;
        }

        this.sendNotification("EARLY_START_SCHEDULED_CAPTURE", event);
    }

    @Property
    @SuppressWarnings("unused")
    public void startScheduledEvent(int $eventId) {
        this.startScheduledEvent(Integer.toString($eventId));
    }

    /**
     * @return the MediaPackage associated with the given scheduled event, or {@code null} if the event is missing
     * or invalid
     */
    @Property
    @SuppressWarnings("unused")
    public MediaPackage getMediaPackageForScheduledEvent(String $eventId) {
        final SchedulerProxy proxy = (SchedulerProxy) this.getFacade().retrieveProxy(SchedulerProxy.NAME);
        final Event event = proxy.getEvent($eventId);

        if (event == null || event == Event.Option.INVALID) {
            return null;
        }

        return proxy.getMediaPackageForEvent(event);
    }

    @Property
    @SuppressWarnings("unused")
    public Event checkConflict(long $startTime, long $stopTime) {
        // With no IDs, the window is checked as a brand-new event without an ID.
        return this.checkConflict($startTime, $stopTime, Collections.EMPTY_LIST);
    }


    @Property
    @SuppressWarnings("unused")
    public Event checkConflict(long $startTime, long $stopTime, String $ignoreID) {
        // Arrays.asList wraps the single ID in a fixed-size list so the list overload builds one
        // probe event for it.
        return this.checkConflict($startTime, $stopTime, Arrays.asList($ignoreID));
    }

    @Property
    @SuppressWarnings("unused")
    public Event checkConflict(long $startTime, long $stopTime, List $ignoreIDs) {
        final SchedulerProxy proxy = (SchedulerProxy) this.getFacade().retrieveProxy(SchedulerProxy.NAME);
        final List<EventWithTask> updatesToCheck = Lists.newArrayList();

        // With no IDs, one anonymous probe spanning the window is checked. Otherwise there is one
        // probe per ID, each with the same window, and IDs are turned into strings with
        // String.valueOf. Every probe carries a null task.
        if ($ignoreIDs.isEmpty()) {
            final LocalEvent event = new LocalEvent();
            event.setStartTime(new Date($startTime));
            event.setStopTime(new Date($stopTime));

            updatesToCheck.add(new EventWithTask(event, null));
        } else {
            for (Object eventId : $ignoreIDs) {
                final LocalEvent event = new LocalEvent();
                event.setID(String.valueOf(eventId));
                event.setStartTime(new Date($startTime));
                event.setStopTime(new Date($stopTime));

                updatesToCheck.add(new EventWithTask(event, null));
            }
        }

        final Multimap<Event, Event> conflictEvents = proxy.getScheduler().validateScheduleChanges(updatesToCheck);

        // Only the first conflict found is reported
        if (!conflictEvents.isEmpty()) {
            // Which value comes first depends on the multimap returned by validateScheduleChanges;
            // null means no conflict was found.
            return conflictEvents.values().iterator().next();
        }
        return null;
    }

    @Property
    @SuppressWarnings("unused")
    public boolean delayCaptures(long $startTime, long $endTime, long $delay) {
        // If any event in the window would start in the past after the shift, nothing is moved and
        // false is returned.
        if (!this.canDelay($startTime, $endTime, $delay)) {
            return false;
        }

        final SchedulerProxy proxy = (SchedulerProxy) this.getFacade().retrieveProxy(SchedulerProxy.NAME);

        this.delayHelper($startTime, $endTime, $delay, proxy);
        // The refresh request goes out once, after every update, and only when the shift was
        // allowed.
        proxy.sendNotification("REFRESH_SCHEDULE_REQUEST");

        return true;
    }

    @Property
    @SuppressWarnings("unused")
    public boolean bumpCaptures(long $startTime, long $endTime, long $bump) {
        // A bump is a negative delay. A bump of 600000 moves the window's captures ten minutes
        // earlier, subject to the same past-start check.
        return this.delayCaptures($startTime, $endTime, -$bump);
    }

    @SuppressWarnings("EmptyMethod")
    public void onRegister() {
        this.getFacade();
    }

    @SuppressWarnings("EmptyMethod")
    public void onRemove() {
        this.getFacade();
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{
                "REFRESH_SCHEDULE_REQUEST",
                "CREATE_CAPTURE_EVENT_REQUEST",
                "DELETE_CAPTURE_EVENT_REQUEST",
                "UPDATE_CAPTURE_EVENT_REQUEST",

                "CREATE_CAPTURE_EVENT_GROUP_REQUEST",
                "DELETE_CAPTURE_EVENT_GROUP_REQUEST",
                "UPDATE_CAPTURE_EVENT_GROUP_REQUEST",
        };
    }

    @Override
    public void handleNotification(INotification $notification) {
        final ApplicationFacade facade = (ApplicationFacade) this.getFacade();

        // Each request name is answered with the same name minus the _REQUEST suffix, and the body
        // is passed through; all comparisons ignore case.
        if ($notification.getName().equalsIgnoreCase("UPDATE_CAPTURE_EVENT_REQUEST")) {
            this.replyToNotification($notification, "UPDATE_CAPTURE_EVENT", $notification.getBody());

        } else if ($notification.getName().equalsIgnoreCase("CREATE_CAPTURE_EVENT_REQUEST")) {
            this.replyToNotification($notification, "CREATE_CAPTURE_EVENT", $notification.getBody());

        } else if ($notification.getName().equalsIgnoreCase("DELETE_CAPTURE_EVENT_REQUEST")) {
            this.replyToNotification($notification, "DELETE_CAPTURE_EVENT", $notification.getBody());

        } else if ($notification.getName().equalsIgnoreCase("UPDATE_CAPTURE_EVENT_GROUP_REQUEST")) {
            this.replyToNotification($notification, "UPDATE_CAPTURE_EVENT_GROUP", $notification.getBody());

        } else if ($notification.getName().equalsIgnoreCase("CREATE_CAPTURE_EVENT_GROUP_REQUEST")) {
            this.replyToNotification($notification, "CREATE_CAPTURE_EVENT_GROUP", $notification.getBody());

        } else if ($notification.getName().equalsIgnoreCase("DELETE_CAPTURE_EVENT_GROUP_REQUEST")) {
            this.replyToNotification($notification, "DELETE_CAPTURE_EVENT_GROUP", $notification.getBody());
        }
    }


    private boolean canDelay(long $startTime, long $endTime, long $delay) {
        // This queries the same window that delayHelper will move, so the check covers the events
        // it would move at the top level.
        final List<Map<String, Object>> events = this.getScheduledCaptures($startTime, $endTime);

        for (Map<String, Object> eventMap : events) {
            Event event = (Event) eventMap.get("event");

            // The test is strict, so a new start exactly at the current time is allowed. For
            // example, now 10:00, an event at 10:05 and a delay of minus ten minutes give 09:55,
            // which is refused.
            if (event.getStartTime().getTime() + $delay < System.currentTimeMillis()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Moves each LocalEvent in the window by the delay. Before moving an event, it recursively
     * moves whatever the scheduler returns for that event's target slot, so the shift cascades
     * along back-to-back events. With a delay of 30 minutes, an event at 10:00–11:00 becomes
     * 10:30–11:30, but only after the events returned for 10:30–11:30 have been shifted.
     */
    private void delayHelper(long $startTime, long $endTime, long $delay, SchedulerProxy $proxy) {
        final List<Map<String, Object>> events = this.getScheduledCaptures($startTime, $endTime);
        if ($delay > 0) {
            // latest first: the recursion then moves only events that this loop does not visit again
            Collections.reverse(events);
        }

        for (Map<String, Object> eventMap : events) {
            final Object eventObj = eventMap.get("event");

            // Entries that are not LocalEvent are skipped and keep their times.
            if (!(eventObj instanceof LocalEvent)) {
                continue;
            }

            final LocalEvent event = (LocalEvent) eventObj;

            // Inside a recursive call, the window starts at the parent's new start, while the
            // parent still holds its old times. For a parent at 10:00 with a 30-minute delay,
            // 10:00 plus 30 minutes equals the 10:30 window start, so the parent is skipped here
            // instead of recursing on itself. Any other event sharing that start is skipped too.
            if (event.getStartTime().getTime() + $delay == $startTime) {
                continue;
            }

            long newStart = event.getStartTime().getTime() + $delay;
            long newEnd = event.getStopTime().getTime() + $delay;

            // The recursion runs before the times are set, which keeps the parent at its old start
            // for the check above.
            this.delayHelper(newStart, newEnd, $delay, $proxy);

            event.setStartTime(new Date(newStart));
            event.setStopTime(new Date(newEnd));

            // updateEvent writes each moved event back through the proxy, one event at a time.
            $proxy.updateEvent(event);
        }
    }

    private Map<String, Object> eventAsMap(EventWithTask $event) {
        final SchedulerProxy schedulerProxy = (SchedulerProxy) this.getFacade().retrieveProxy(SchedulerProxy.NAME);
        final MediaPackageProxy mediaPackageProxy = (MediaPackageProxy) this.getFacade().retrieveProxy(MediaPackageProxy.NAME);
        // The cast and the getMediaPackageID call need every event passed in to carry a non-null
        // CaptureTask.
        final CaptureTask captureTask = (CaptureTask) $event.getTask();
        final MediaPackage mediaPackage = mediaPackageProxy.getMediaPackage(captureTask.getMediaPackageID());

        // The linked map keeps the key order group, event, task, isCapturing, status.
        final Map<String, Object> structure = Maps.newLinkedHashMap();
        // group is null when no group matches the event's group ID.
        structure.put("group", schedulerProxy.getEventGroupByID($event.getEvent().getGroupID()).orNull());
        structure.put("event", $event.getEvent());
        structure.put("task", captureTask);
        // isCapturing is false only when the lookup returns a MediaPackage.Option instance; any
        // other result counts as capturing.
        structure.put("isCapturing", !(mediaPackage instanceof MediaPackage.Option));
        structure.put("status", schedulerProxy.getScheduler().getStatusForEvent($event.getEvent()));

        return structure;
    }
}
