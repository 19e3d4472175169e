/*
 * Supplies the dashboard view with upcoming scheduled events, the most recent captures and the
 * current status, fetching the needed proxy from the facade on every call. Upcoming events are
 * filtered, ordered by start time and trimmed, then eventAsMap turns each one into an ordered map,
 * consulting the scheduler and media package proxies again. STATE_REQUEST is answered with the
 * same status that getState returns, sent back through the inherited reply routing.
 */
package com.obmevan.agents.hardware.ui.mediators.screens;

import com.obmevan.agents.configuration_module.model.proxies.capture.MediaPackageProxy;
import com.obmevan.agents.configuration_module.model.vos.capture.MediaPackage;
import com.obmevan.agents.hardware.configurator.model.proxies.capture.legacy.DashboardStatusProxy;
import com.obmevan.agents.hardware.scheduler.model.proxies.SchedulerProxy;
import com.obmevan.agents.hardware.scheduler.model.tasks.CaptureTask;
import com.obmevan.agents.hardware.ui.annotations.Property;
import com.obmevan.agents.hardware.ui.annotations.View;
import com.obmevan.agents.hardware.ui.mediators.abstracts.WebMediator;
import com.obmevan.agents.hardware.ui.services.ServerSideEventsService;
import com.obmevan.scheduler.model.vos.EventWithTask;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.puremvc.java.multicore.interfaces.INotification;

@View("Dashboard")
public class DashboardMediator extends WebMediator {

    @Property
    public static final String NAME = DashboardMediator.class.getSimpleName();
    private static final Logger LOGGER = Logger.getLogger(NAME);

    public DashboardMediator(Object $viewComponent, ServerSideEventsService $eventService) {
        super(NAME, $viewComponent, $eventService);
    }

    @Property public List<Map<String, Object>> getComingUpNext(int $num) {
        SchedulerProxy proxy = (SchedulerProxy)getFacade().retrieveProxy(SchedulerProxy.NAME);
        // A missing proxy or scheduler yields an empty list rather than an error.
        if(proxy == null || proxy.getScheduler() == null) { return Collections.EMPTY_LIST; }

        Date now = new Date();
        List<EventWithTask> eventsWithTasks = proxy.getScheduler().getEventsWithAssociatedTasks();
        List<EventWithTask> events = Lists.newArrayList();
        for(EventWithTask event : eventsWithTasks) {
            // Keeps only events that start now or later and whose getMediaPackageForEvent result
            // is MediaPackage.Option.INVALID.
            if(event.getEvent().getStartTime().before(now) || proxy.getMediaPackageForEvent(event.getEvent()) != MediaPackage.Option.INVALID) {
                continue;
            }
            events.add(event);
        }

        // Ascending start time, so index 0 is the soonest remaining event.
        Collections.sort(events,
                ($one, $two) -> $one.getEvent().getStartTime().compareTo($two.getEvent().getStartTime())
        );

        if (events.isEmpty()) { return Collections.EMPTY_LIST; }

        EventWithTask theEvent = events.get(0);
        if(theEvent.getEvent().getStartTime().before(now)) {
            return Collections.EMPTY_LIST;
        }

        // Only the first event's task is checked: if it is null or has no template ID, the whole
        // result is empty, even when later events have one. The cast assumes each associated task
        // is a CaptureTask.
        CaptureTask captureTask = (CaptureTask) theEvent.getTask();
        if(captureTask == null || captureTask.getTemplateID() == null) {
            return Collections.EMPTY_LIST;
        }

        // $num must not be negative, because subList rejects a negative end. For example, with
        // five events and $num of 3, events 0 to 2 are mapped.
        return events.subList(0, Math.min($num, events.size()))
                .stream()
                .map(this::eventAsMap)
                .collect(Collectors.toList());
    }

    @Property
    public List<MediaPackage> getLatestCaptures(int $num) {
        MediaPackageProxy proxy = (MediaPackageProxy) getFacade().retrieveProxy(MediaPackageProxy.NAME);
        List<MediaPackage> packages = Lists.newArrayList(proxy.getMediaPackages());
        // Newest first, because the second creation date is compared with the first.
        Collections.sort(packages,
                ($one, $two) -> $two.getCreationDate().compareTo($one.getCreationDate())
        );

        // A negative $num also passes the size test, and subList then throws. Each kept package is
        // wrapped as MediaPackage.WithoutTOC.
        packages = packages.size() > $num ? packages.subList(0, $num) : packages;
        List<MediaPackage> retval = Lists.newArrayList();
        for(MediaPackage mediaPackage : packages) {
            retval.add(new MediaPackage.WithoutTOC(mediaPackage));
        }

        return Collections.unmodifiableList(retval);
    }

    @Property
    public Object getState() {
        DashboardStatusProxy proxy = (DashboardStatusProxy) getFacade().retrieveProxy(DashboardStatusProxy.NAME);

        return proxy.getStatus();
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[] {
                "STATE_REQUEST",
                "REFRESH_LECTURE_LIST_REQUEST"
        };
    }

    @Override
    public void handleNotification(INotification $notification) {
        // Names are matched ignoring case, and STATE_REQUEST is the only name acted on.
        if($notification.getName().equalsIgnoreCase("STATE_REQUEST")) {
            replyToNotification($notification, "STATE_RESPONSE", getState());
        }
    }

    private Map<String, Object> eventAsMap(EventWithTask $event) {
        SchedulerProxy schedulerProxy = (SchedulerProxy)getFacade().retrieveProxy(SchedulerProxy.NAME);
        MediaPackageProxy mediaPackageProxy = (MediaPackageProxy)getFacade().retrieveProxy(MediaPackageProxy.NAME);

        MediaPackage mediaPackage = mediaPackageProxy.getMediaPackage(
                ((CaptureTask) $event.getTask()).getMediaPackageID()
        );

        // The linked map keeps its keys in insertion order: group, event, task, isCapturing,
        // status.
        Map<String, Object> structure = Maps.newLinkedHashMap();
        // The Optional group becomes null when no group matches the event's group ID.
        structure.put("group", schedulerProxy.getEventGroupByID($event.getEvent().getGroupID()).orNull());
        structure.put("event", $event.getEvent());
        structure.put("task", (CaptureTask) $event.getTask());
        // True when the package found through the task's media package ID is not a
        // MediaPackage.Option instance.
        structure.put("isCapturing", !(mediaPackage instanceof MediaPackage.Option));
        structure.put("status", schedulerProxy.getScheduler().getStatusForEvent($event.getEvent()));

        return structure;
    }
}
