/*
 * Exposes the video and audio device maps that DeviceProxy holds, keyed by string, to the Devices
 * view, retrieving the proxy anew on each call.
 */
package com.obmevan.agents.hardware.ui.mediators.screens;

import com.obmevan.agents.configuration_module.model.proxies.capture.DeviceProxy;
import com.obmevan.agents.configuration_module.model.vos.capture.legacy.AudioDeviceVO;
import com.obmevan.agents.configuration_module.model.vos.capture.legacy.VideoDeviceVO;
import com.obmevan.agents.hardware.ui.annotations.Property;
import com.obmevan.agents.hardware.ui.annotations.View;
import com.obmevan.agents.hardware.ui.mediators.abstracts.WebMediator;
import com.obmevan.agents.hardware.ui.services.ServerSideEventsService;

import java.util.Map;

@View("Devices")
public class DevicesMediator extends WebMediator {

    @Property public static final String NAME = DevicesMediator.class.getSimpleName();

    public DevicesMediator(Object $viewComponent, ServerSideEventsService $eventService) {
        super(NAME, $viewComponent, $eventService);
    }

    /**
     * Returns the proxy's map as it is, with no copy or wrapping made here.
     */
    @Property public Map<String, VideoDeviceVO> getVideoDevices() {
        DeviceProxy proxy = (DeviceProxy) getFacade().retrieveProxy(DeviceProxy.NAME);
        return proxy.getVideoDevices();
    }

    @Property public Map<String, AudioDeviceVO> getAudioDevices() {
        DeviceProxy proxy = (DeviceProxy) getFacade().retrieveProxy(DeviceProxy.NAME);
        return proxy.getAudioDevices();
    }

    /**
     * An empty array subscribes this mediator to no notification names.
     */
    @Override
    public String[] listNotificationInterests() {
        return new String[0];
    }
}
