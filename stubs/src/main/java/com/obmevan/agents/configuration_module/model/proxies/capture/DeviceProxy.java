/* Stand-in for the capture agent's device registry (the real host is not available here):
 * the video and audio devices and capture cards the host file lists. */
package com.obmevan.agents.configuration_module.model.proxies.capture;

import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.obmevan.agents.configuration_module.HostFile;
import com.obmevan.agents.configuration_module.model.vos.capture.legacy.AudioDeviceVO;
import com.obmevan.agents.configuration_module.model.vos.capture.legacy.DeviceVO;
import com.obmevan.agents.configuration_module.model.vos.capture.legacy.VideoDeviceVO;
import com.obmevan.share.processor.data_provider.elements.Card;
import org.puremvc.java.multicore.patterns.proxy.Proxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DeviceProxy extends Proxy {

    public static final String NAME = "DeviceProxy";

    private final HostFile _host;
    private volatile Map<String, VideoDeviceVO> _videoDevices;
    private volatile Map<String, AudioDeviceVO> _audioDevices;
    private volatile Map<String, Card> _cards;

    public DeviceProxy(HostFile host) {
        super(NAME);
        _host = host;
        detect();
    }

    /** Detects the devices: reads "videoDevices" (an entry with "option": true is a VideoDeviceVO.Option), "audioDevices" and "cards". */
    @SuppressWarnings("unchecked")
    public void detect() {
        Map<String, VideoDeviceVO> videoDevices = new LinkedHashMap<>();
        Map<String, AudioDeviceVO> audioDevices = new LinkedHashMap<>();
        Map<String, Card> cards = new LinkedHashMap<>();
        for (Map<String, Object> seed : _host.list("videoDevices")) {
            VideoDeviceVO device = Boolean.TRUE.equals(seed.get("option"))
                ? new VideoDeviceVO.Option(seed, _host.storage()) : new VideoDeviceVO(seed, _host.storage());
            videoDevices.put(device.getID(), device);
        }
        for (Map<String, Object> seed : _host.list("audioDevices")) {
            AudioDeviceVO device = new AudioDeviceVO(seed);
            audioDevices.put(device.getID(), device);
        }
        for (Map<String, Object> seed : _host.list("cards")) {
            List<Card.Input> inputs = new ArrayList<>();
            for (Map<String, Object> input : (List<Map<String, Object>>) seed.getOrDefault("inputs", Collections.emptyList())) {
                inputs.add(new Card.Input((String) input.get("id"), (String) input.get("name")));
            }
            String id = (String) seed.get("id");
            cards.put((String) seed.getOrDefault("path", id), new Card(id, (String) seed.get("name"), inputs));
        }
        _videoDevices = videoDevices;
        _audioDevices = audioDevices;
        _cards = cards;
    }

    public Map<String, VideoDeviceVO> getVideoDevices() {
        return Collections.unmodifiableMap(_videoDevices);
    }

    public Map<String, AudioDeviceVO> getAudioDevices() {
        return Collections.unmodifiableMap(_audioDevices);
    }

    /** The device with this id, path or sanitized id, or null. */
    public DeviceVO getDevice(String id) {
        for (DeviceVO device : devices()) {
            if (id.equals(device.getID()) || id.equals(device.getPath()) || id.equals(device.getSanitizedID())) {
                return device;
            }
        }
        return null;
    }

    /** True when the engine has the plug-in of at least one device. */
    public boolean isDeviceCaptureAvailable() {
        MediaProcessingModule module = ((MediaProcessingProxy) getFacade().retrieveProxy(MediaProcessingProxy.NAME)).getCaptureModule();
        for (DeviceVO device : devices()) {
            if (module.getPlugin(device.getPluginID()) != null) {
                return true;
            }
        }
        return false;
    }

    private List<DeviceVO> devices() {
        List<DeviceVO> devices = new ArrayList<DeviceVO>(_videoDevices.values());
        devices.addAll(_audioDevices.values());
        return devices;
    }

    /** The cards, keyed by their path (default: their id). */
    public Map<String, Card> getCardMap() {
        return Collections.unmodifiableMap(_cards);
    }
}
