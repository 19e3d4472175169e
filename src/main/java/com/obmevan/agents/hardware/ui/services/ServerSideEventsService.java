/*
 * Tracks open server-sent-event connections, each paired with the user session found for its
 * opening request. Notifications are pushed to every connection, to those from one remote address,
 * or to those of one session. Each notification becomes an event whose name is the notification
 * name and whose data is the JSON of its body. One shared single-thread executor fans the message
 * out, and each connection's own single-thread executor performs the write. A runner started in
 * the constructor repeatedly sends a SESSION_TIMEOUT notification to connections whose session has
 * expired. Connections enter the map in onOpen and leave it in onClose, where their executor is
 * shut down.
 */
package com.obmevan.agents.hardware.ui.services;

import com.obmevan.agents.hardware.web.proxies.UserSessionProxy;
import com.obmevan.cattura_commons.vos.concurrent.Runner;
import com.obmevan.share.utils.interfaces.Callback;
import com.obmevan.share.utils.json.parsing.JSON;
import com.obmevan.share.utils.time.Time;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.observer.Notification;
import org.webbitserver.EventSourceConnection;
import org.webbitserver.EventSourceHandler;
import org.webbitserver.EventSourceMessage;

public class ServerSideEventsService implements EventSourceHandler {

	private static final Logger LOGGER = Logger.getLogger(ServerSideEventsService.class.getName());

	/**
	 * Started in the constructor; from then on it calls LogoutListener.onCycle over and over.
	 */
	private final Runner _sessionChecker;
	private final UserSessionProxy _sessionProxy;
	private final JSON _json;

	/**
	 * A concurrent map, so the open/close callbacks, the send methods and the session checker can
	 * all use it without external locking.
	 */
	private final Map<EventSourceConnection, EventSourceVO> _eventSources = Maps.newConcurrentMap();
	/**
	 * The thread is a daemon, so this executor does not keep the JVM running.
	 */
	private final Executor _executor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setNameFormat("ServerSideEventsService executor %d").setDaemon(true).build());

	public ServerSideEventsService(UserSessionProxy sessionProxy, JSON json) {
		_sessionProxy = sessionProxy;
		_sessionChecker = new Runner.Default("Session Checker Thread", new LogoutListener());
		_sessionChecker.requestStartup();
		_json = json;
	}

	@Override
	public void onOpen(EventSourceConnection connection) throws Exception {
		UserSessionProxy.Session session = _sessionProxy.getSessionForRequest(connection.httpRequest(), null);
		_eventSources.put(connection, new EventSourceVO(session, connection, createExecutorForEventSource(connection)));

		LOGGER.log(Level.FINER, "EventSource client {0} (for session {1}) connected", new Object[] { connection, session });
	}

	@Override
	public void onClose(EventSourceConnection connection) throws Exception {
		EventSourceVO eventSourceVO = _eventSources.remove(connection);

		// Shutting down the connection's executor lets queued sends finish, but accepts no new
		// ones.
		eventSourceVO.getExecutor().shutdown();

		LOGGER.log(Level.FINER, "EventSource client {0} (for session {1}) closed", new Object[] { connection, eventSourceVO.getSession() });
	}

	public void send(INotification notification) {
		send(_eventSources.values(), notification);
	}

	public void send(InetAddress destination, INotification notification) {
		// Only the IP address is compared, not the port, so every connection from the same host
		// receives the notification.
		send(_eventSources.values().stream().filter((source) -> ((InetSocketAddress) source.getConnection().httpRequest().remoteAddress()).getAddress().equals(destination)).collect(Collectors.toList()), notification);
	}

	public void send(UserSessionProxy.Session destination, INotification notification) {
		// This is an identity comparison: only connections holding the very same Session object
		// match.
		send(_eventSources.values().stream().filter((source) -> source.getSession() == destination).collect(Collectors.toList()), notification);
	}

	public Callback<INotification> replyHandlerFor(InetAddress origin) {
		// The incoming notification becomes the body of a new notification named "notification",
		// so the client receives it nested. It is sent back to the connections from origin, and
		// the options argument is ignored.
		return (notification, options) -> send(origin, new Notification("notification", notification));
	}

	@Data
	@AllArgsConstructor
	private class EventSourceVO {
		private final UserSessionProxy.Session _session;
		private final EventSourceConnection _connection;
		private final ExecutorService _executor;
	}

	private ExecutorService createExecutorForEventSource(EventSourceConnection connection) {
		return Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setNameFormat("EventSource thread [%d] for [" + connection.httpRequest().remoteAddress() + "]@[" + connection.hashCode() + "]").setDaemon(true).build());
	}

	private void send(Collection<EventSourceVO> eventSources, INotification notification) {
		if (eventSources.isEmpty()) {
			return;
		}

		// The message is built once on the caller's thread. JSON failures therefore surface to the
		// caller through getOrRethrow, and one instance is shared by every target.
		EventSourceMessage message = new EventSourceMessage();

		message.event(notification.getName()).data(_json.stringify(notification.getBody()).getOrRethrow());

		// each connection sends on its own thread so a slow client doesn't block the others
		_executor.execute(() -> {
			eventSources.forEach((source) -> source.getExecutor().execute(() -> source.getConnection().send(message)));
		});
	}

	// Periodically notifies clients whose session has expired
	private class LogoutListener extends Runner.Listener.Default {
		@Override
		public void onCycle() {
			// Expired sessions are wrapped the same way as replyHandlerFor wraps notifications.
			// The sleep after sending sets roughly ten seconds between checks.
			send(_eventSources.values().stream().filter((source) -> source.getSession().isExpired()).collect(Collectors.toList()), new Notification("notification", new Notification("SESSION_TIMEOUT")));

			Time.safeSleep(Duration.of(10, ChronoUnit.SECONDS).toMillis());
		}
	}

}
