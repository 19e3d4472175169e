/* Stand-in for the capture agent's event monitor: listeners by event type (the real host is not available here). */
package com.obmevan.agents.configuration_module.model.proxies.events;

import com.obmevan.agents.configuration_module.model.vos.events.Event;
import com.obmevan.agents.configuration_module.model.vos.events.EventType;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class EventMonitoringProxy extends Proxy {

    public static final String NAME = "EventMonitoringProxy";

    private final SetMultimap<EventType, Listener> _listeners = Multimaps.synchronizedSetMultimap(LinkedHashMultimap.create());

    public EventMonitoringProxy() {
        super(NAME);
    }

    /** Calls the listener with every event of these types that the host fires. */
    public void addListener(Listener listener, EventType... types) {
        for (EventType type : types) {
            _listeners.put(type, listener);
        }
    }

    /** Hands the event to the listeners of its type, on the caller's thread. */
    public void fire(Event event) {
        Listener[] listeners;
        synchronized (_listeners) {
            listeners = _listeners.get(event.getType()).toArray(new Listener[0]);
        }
        for (Listener listener : listeners) {
            listener.on(event);
        }
    }

    public interface Listener {
        void on(Event event);
    }
}
