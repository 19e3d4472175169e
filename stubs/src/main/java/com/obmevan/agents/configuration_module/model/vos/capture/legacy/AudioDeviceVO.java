/* Stand-in for the capture agent's audio device description (the real host is not available here). */
package com.obmevan.agents.configuration_module.model.vos.capture.legacy;

import java.util.Map;

public class AudioDeviceVO extends DeviceVO {

    public AudioDeviceVO(Map<String, Object> seed) {
        super(seed);
    }

    public Map<String, Object> createConfiguration() {
        return configuration();
    }
}
