/*
 * Broadcasts events to every open server-sent-event connection, naming each message by the event's
 * simple class name and carrying the event as JSON data. Connections join and leave a set through
 * onOpen and onClose. A timeout built with PING_MILLIS and this object as scheduler calls
 * onTimeout, which sends a "ping" comment to every connection currently held.
 */
package com.obmevan.agents.hardware.api.services;

import com.obmevan.agents.configuration_module.model.vos.events.Event;
import com.obmevan.share.utils.json.parsing.JSON;
import com.obmevan.share.utils.time.Time;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import org.webbitserver.EventSourceConnection;
import org.webbitserver.EventSourceHandler;
import org.webbitserver.EventSourceMessage;

public class EventObservationService implements EventSourceHandler, Time.VO.Timeout.Listener.Scheduler {

    private final static Logger LOGGER = Logger.getLogger(EventObservationService.class.getName());

    private final static int PING_MILLIS = 15000;

    /**
     * Plain HashSet shared by onOpen, onClose, send and onTimeout.
     */
    private Set<EventSourceConnection> _eventSourceConnections = new HashSet<>();
    private Time.VO.Timeout _timeout = new Time.VO.Timeout(PING_MILLIS, 0, true, true, this);

    @Override
    public void onOpen(EventSourceConnection eventSourceConnection) throws Exception {
        _eventSourceConnections.add(eventSourceConnection);
    }

    @Override
    public void onClose(EventSourceConnection eventSourceConnection) throws Exception {
        _eventSourceConnections.remove(eventSourceConnection);
    }

    public void send(Event event) {

        // Skips serialising the event when nobody is listening.
        if (_eventSourceConnections.isEmpty()) return;

        EventSourceMessage message = new EventSourceMessage();

        // getOrRethrow makes a serialisation failure leave send before any connection receives the
        // message.
        message
            .event(event.getClass().getSimpleName())
            .data(JSON.JSON.stringify(event).getOrRethrow());

        for (EventSourceConnection connection : _eventSourceConnections) {
            connection.send(message);
        }
    }


    @Override
    public void onTimeout() {
        EventSourceMessage comment = new EventSourceMessage();
        comment.comment("ping");
        for (EventSourceConnection connection : _eventSourceConnections) {
            connection.send(comment);
        }
    }

    @Override
    public boolean getConditionForSchedule() {
        return true;
    }

    @Override
    public void onScheduleAttempt() {

    }
}
