/* Stand-in for the capture agent's event bus: EMIT_EVENT delivers the event at once to its observers (the real host is not available here). */
package com.obmevan.agents.configuration_module.controller.commands;

import com.obmevan.agents.configuration_module.controller.facade.ApplicationFacade;
import com.obmevan.agents.configuration_module.model.interfaces.Observer;
import com.obmevan.agents.configuration_module.model.proxies.events.EventMonitoringProxy;
import com.obmevan.agents.configuration_module.model.vos.events.Event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

public class EmitEventCommand extends SimpleCommand {

    private static final Logger LOGGER = Logger.getLogger(EmitEventCommand.class.getName());

    @Override
    public void execute(INotification notification) {
        Event event = (Event) notification.getBody();
        ApplicationFacade facade = (ApplicationFacade) getFacade();
        LOGGER.log(Level.FINE, "Emitting {0}", event.getClass().getName());
        for (Object observer : facade.observers()) {
            for (Method method : observer.getClass().getMethods()) {
                Observer.Observes observes = method.getAnnotation(Observer.Observes.class);
                if (observes != null && observes.event().isInstance(event)
                        && method.getParameterTypes()[0].isInstance(event)) {
                    deliver(observer, method, event);
                }
            }
        }
        EventMonitoringProxy monitor = (EventMonitoringProxy) facade.retrieveProxy(EventMonitoringProxy.NAME);
        if (monitor != null) {
            monitor.fire(event);
        }
    }

    private void deliver(Object observer, Method method, Event event) {
        try {
            method.setAccessible(true);
            method.invoke(observer, event);
        } catch (InvocationTargetException exception) {
            LOGGER.log(Level.WARNING, "Observer " + method + " failed on " + event.getClass().getName(), exception.getCause());
        } catch (IllegalAccessException exception) {
            LOGGER.log(Level.WARNING, "Observer " + method + " cannot be called", exception);
        }
    }
}
