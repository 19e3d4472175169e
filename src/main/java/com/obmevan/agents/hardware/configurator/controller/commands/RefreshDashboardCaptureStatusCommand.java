/*
 * PureMVC command that looks up the dashboard status proxy through the facade and sends its
 * current status map as the body of a STATE_RESPONSE notification; the proxy has to be registered
 * first, which HardwareUIPlugin.onLoad does.
 */
package com.obmevan.agents.hardware.configurator.controller.commands;

import com.obmevan.agents.hardware.configurator.model.proxies.capture.legacy.DashboardStatusProxy;

import java.util.logging.Logger;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * Answers with the current dashboard capture status as a STATE_RESPONSE notification.
 */
public class RefreshDashboardCaptureStatusCommand extends SimpleCommand
	{
	/**
	 * The simple class name also names the logger below.
	 */
	public static final String NAME=RefreshDashboardCaptureStatusCommand.class.getSimpleName();
	private static final Logger LOGGER=Logger.getLogger(NAME);

	@Override
	public void execute(INotification notification) {
		LOGGER.fine("Entering "+NAME+".execute");
		DashboardStatusProxy dashboardStatusProxy=(DashboardStatusProxy)getFacade().retrieveProxy(DashboardStatusProxy.NAME);
		sendNotification("STATE_RESPONSE",dashboardStatusProxy.getStatus());
		}
	}
