/* Stand-in for the capture agent's commands that only receive what plug-ins hand on: HANDLE_EXCEPTION and the like are logged (the real host is not available here). */
package com.obmevan.agents.configuration_module.controller.commands;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

public class LogCommand extends SimpleCommand {

    private static final Logger LOGGER = Logger.getLogger(LogCommand.class.getName());

    @Override
    public void execute(INotification notification) {
        Object body = notification.getBody();
        if (body instanceof Throwable) {
            LOGGER.log(Level.WARNING, notification.getName(), (Throwable) body);
        } else {
            LOGGER.log(Level.INFO, "{0}: {1}", new Object[] {notification.getName(), body});
        }
    }
}
