/*
 * Provides a placeholder plugin whose only startup work is to log that it is no longer needed and
 * then return false.
 */
package com.obmevan.agents.hardware.monitor;

import com.obmevan.agents.configuration_module.model.interfaces.Plugin;

import java.util.logging.Logger;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.events.Init;

@PluginImplementation
public class UnitMonitorPlugin implements Plugin {

    /**
     * Fully qualified class name, which is also the logger name, so log messages are attributed to
     * this class.
     */
    public static final String NAME = UnitMonitorPlugin.class.getName();

    private static final Logger LOGGER = Logger.getLogger(NAME);

    /**
     * Logs that this plugin is obsolete and reports that it did not initialize.
     */
    @Init
    public boolean init() {
        LOGGER.info("Unit Monitor Plugin is no longer required and can be uninstalled.");
        return false;
    }


}
