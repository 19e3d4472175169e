/* Stand-in for the capture agent's commands that re-detect the devices (DETECT_DEVICES) and restart the
 * media-processing engine (RESTART_MEDIA_PROCESSING_MODULE); the real host is not available here. */
package com.obmevan.agents.configuration_module.controller.commands;

import com.obmevan.agents.configuration_module.model.proxies.capture.DeviceProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.MediaProcessingProxy;
import com.obmevan.agents.configuration_module.model.vos.events.internal.DetectionBeginEvent;
import com.obmevan.agents.configuration_module.model.vos.events.internal.MediaProcessingModuleDeathEvent;
import com.obmevan.agents.configuration_module.model.vos.events.internal.ProcessorPluginsFoundEvent;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

public class MediaProcessingCommand extends SimpleCommand {

    @Override
    public void execute(INotification notification) {
        if ("DETECT_DEVICES".equals(notification.getName())) {
            sendNotification("EMIT_EVENT", new DetectionBeginEvent());
            ((DeviceProxy) getFacade().retrieveProxy(DeviceProxy.NAME)).detect();
        } else {
            // the engine dies (its sessions end), then starts again and finds its plug-ins
            sendNotification("EMIT_EVENT", new MediaProcessingModuleDeathEvent());
            ((MediaProcessingProxy) getFacade().retrieveProxy(MediaProcessingProxy.NAME)).getCaptureModule().restart();
            sendNotification("EMIT_EVENT", new ProcessorPluginsFoundEvent());
        }
    }
}
