/*
 * Holds the string names of legacy media package notifications; the private constructor keeps the
 * class from being instantiated.
 */
package com.obmevan.agents.hardware.configurator.controller.properties;

public final class LegacyNotifications
	{
	public static final String UPDATE_MEDIA_PACKAGE="LEGACY_UPDATE_MEDIA_PACKAGE";
	public static final String DELETE_MEDIA_PACKAGE="LEGACY_DELETE_MEDIA_PACKAGE";
	public static final String DELETE_MEDIA_PACKAGES="LEGACY_DELETE_MEDIA_PACKAGES";

	private LegacyNotifications() {}
	}
