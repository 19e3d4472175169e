/*
 * Routes a mediator's replies either back toward the client that sent a request or out as server
 * side events. When the incoming notification carries a network address, the reply is rebuilt as
 * the same notification type with the new name and body, the address, a reply handler the event
 * service supplies for that address, and the session where there is one; it is then pushed through
 * the ApplicationFacade's observers. In every other case the reply is wrapped in an envelope named
 * "notification" and handed to the event service.
 */
package com.obmevan.agents.hardware.ui.mediators.abstracts;

import com.obmevan.agents.configuration_module.controller.facade.ApplicationFacade;
import com.obmevan.agents.hardware.ui.services.ServerSideEventsService;
import com.obmevan.agents.hardware.ui.vos.notifications.InetAddressNotification;
import com.obmevan.agents.hardware.ui.vos.notifications.UserSessionNotification;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.puremvc.java.multicore.patterns.observer.Notification;

/**
 * Base mediator for web views. Replies to notifications either through the facade, addressed back to the
 * originating client, or as server side events.
 */
public abstract class WebMediator extends Mediator {

    /**
     * Shared by every reply path: it supplies the per-address reply handlers and sends the
     * enveloped events.
     */
    private final ServerSideEventsService _eventService;

    public WebMediator(String $mediatorName, Object $viewComponent, ServerSideEventsService $eventService) {
        super($mediatorName, $viewComponent);
        _eventService = $eventService;
    }

    /**
     * Casts the facade to ApplicationFacade, so the mediator must be registered with one; the
     * request's session and address travel with the reply so observers can answer the same user.
     */
    public void replyToNotification(UserSessionNotification $notification, String $notificationName, Object $notificationBody) {
        ((ApplicationFacade) getFacade()).notifyObservers(
                new UserSessionNotification(
                        $notificationName,
                        $notificationBody,
                        $notification.getInetAddress(),
                        $notification.getSession(),
                        _eventService.replyHandlerFor($notification.getInetAddress())
                )
        );
    }

    public void replyToNotification(InetAddressNotification $notification, String $notificationName, Object $notificationBody) {
        ((ApplicationFacade) getFacade()).notifyObservers(
                new InetAddressNotification(
                        $notificationName,
                        $notificationBody,
                        $notification.getInetAddress(),
                        _eventService.replyHandlerFor($notification.getInetAddress())
                )
        );
    }

    /**
     * Overloads are chosen by static type, so the INotification argument that handleNotification
     * receives lands here. UserSessionNotification is tested first, so a notification matching
     * both types takes the session route.
     */
    public void replyToNotification(INotification $notification, String $notificationName, Object $notificationBody) {
        if($notification instanceof UserSessionNotification) {
            replyToNotification(
                    (UserSessionNotification) $notification,
                    $notificationName,
                    $notificationBody
            );
        } else if($notification instanceof InetAddressNotification) {
            replyToNotification(
                    (InetAddressNotification) $notification,
                    $notificationName,
                    $notificationBody
            );
        } else {
            // No originating client known, so the reply goes out as a server side event
            _eventService.send(
                    new Notification(
                            "notification",
                            new Notification(
                                    $notificationName,
                                    $notificationBody
                            )
                    )
            );
        }
    }

    /**
     * Wraps the whole given notification, name and body, unlike the fallback above, which builds a
     * new inner notification.
     */
    public void broadcastServerEvent(INotification $notification) {
        _eventService.send(
                new Notification("notification", $notification)
        );
    }
}
