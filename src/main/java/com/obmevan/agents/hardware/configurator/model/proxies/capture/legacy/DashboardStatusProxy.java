/*
 * Builds a read-only map describing the capture agent's state for the dashboard, with keys kept in
 * insertion order. On each call, getStatus reads the capture state, media package and scheduler
 * proxies from the facade. If no capture state proxy is registered, it returns one shared idle map
 * instead. Otherwise it builds a new outer map per call, so callers such as the refresh command
 * never share it between calls.
 */
package com.obmevan.agents.hardware.configurator.model.proxies.capture.legacy;

import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.obmevan.agents.configuration_module.model.proxies.capture.CaptureStateProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.MediaPackageProxy;
import com.obmevan.agents.hardware.scheduler.model.proxies.SchedulerProxy;
import com.obmevan.agents.hardware.scheduler.model.tasks.CaptureTask;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class DashboardStatusProxy extends Proxy {
    public static final String NAME = DashboardStatusProxy.class.getName();

    /**
     * Fallback map with the same keys as a live status, except that it has no mediaPackage or
     * scheduled entry.
     */
    private static final Map<String, Object> IDLE_STATUS;

    static {
        Map<String, Object> idleStatus = Maps.newLinkedHashMap();

        idleStatus.put("status", MediaProcessingModule.Session.STATE.IDLE.name());
        // A LinkedHashMap accepts null values, so the idle map reports these keys explicitly as
        // null rather than leaving them out.
        idleStatus.put("captureRequest", null);
        idleStatus.put("session", null);
        idleStatus.put("capturing", Collections.EMPTY_LIST);
        idleStatus.put("processing", Collections.EMPTY_LIST);
        idleStatus.put("paused", Collections.EMPTY_LIST);
        idleStatus.put("starting", Collections.EMPTY_LIST);
        idleStatus.put("stopping", Collections.EMPTY_LIST);
        idleStatus.put("publishing", Collections.EMPTY_LIST);

        IDLE_STATUS = Collections.unmodifiableMap(idleStatus);
    }

    public DashboardStatusProxy() {
        super(NAME);
    }

    /**
     *
     * @return a structure with status, session, etc... will use a default if CaptureState is not set
     */
    public Object getStatus() {
        CaptureStateProxy captureStateProxy = (CaptureStateProxy) getFacade().retrieveProxy(CaptureStateProxy.NAME);

        // Without a capture state proxy there is no state to read, so the constant idle map is
        // returned.
        if (captureStateProxy == null) {
            return IDLE_STATUS;
        }

        MediaPackageProxy mediaPackageProxy = (MediaPackageProxy) getFacade().retrieveProxy(MediaPackageProxy.NAME);
        CaptureStateProxy.CaptureState state = captureStateProxy.getCaptureState();
        MediaProcessingModule.Session.STATE agentState = state.getState();
        Map<String, Object> structure = Maps.newLinkedHashMap();

        //publish the current state
        structure.put("status", agentState.name());
        structure.put("captureRequest", state.getCaptureRequest());
        structure.put("session", state.getSession());
        // The media package is looked up only when a capture request exists; with no request, the
        // value is null.
        structure.put(
                     "mediaPackage", state.getCaptureRequest() != null ?
                                     mediaPackageProxy.getMediaPackage(state.getCaptureRequest().getMediaPackageID()) :
                                     null
                     ); //can optionally be null...
        structure.put("capturing", state.getCapturing());
        structure.put("processing", state.getProcessing());
        structure.put("paused", state.getPaused());
        structure.put("starting", state.getStarting());
        structure.put("stopping", state.getStopping());
        structure.put("publishing", state.getPublishing());

        SchedulerProxy schedulerProxy = (SchedulerProxy) getFacade().retrieveProxy(SchedulerProxy.NAME);

        // The scheduled entry needs all of the following: a registered scheduler proxy, a capture
        // request, a scheduledID metadata value and an event found for that id. If any of these is
        // missing, the key is absent from the map altogether, unlike the other keys, which are
        // always present.
        if (null != schedulerProxy && state.getCaptureRequest() != null) {
            String eventId = (String) state.getCaptureRequest().getMetadata("scheduledID");

            if (null != eventId) {
                // The lambda may write to structure because the local is effectively final, and
                // the write happens before the map is wrapped below.
                schedulerProxy.getScheduler().getEventWithAssociatedTask(eventId).ifPresent(eventWithTask -> {
                    structure.put("scheduled", ImmutableMap.of("event", eventWithTask.getEvent(), "task", (CaptureTask) eventWithTask.getTask()));
                });
            }
        }

        // The outer map is wrapped read-only; the lists and objects placed in it are not wrapped.
        return Collections.unmodifiableMap(structure);
    }
    }
