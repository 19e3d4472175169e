/*
 * Holds shared notification name constants; the private constructor keeps the class from being
 * instantiated.
 */
package com.obmevan.agents.hardware.ui.model.properties;

public final class NotificationNames
{
	public static final String NOTIFICATION = "notification";

	public static final String SESSION_TIMEOUT = "SESSION_TIMEOUT";

	private NotificationNames()
	{

	}
}
