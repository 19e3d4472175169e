/* Stand-in for the capture agent's event of the same name (the real host is not available here). */
package com.obmevan.agents.configuration_module.model.vos.events.internal;

import com.obmevan.agents.configuration_module.model.vos.events.Event;
import com.obmevan.agents.configuration_module.model.vos.events.EventType;
import com.obmevan.agents.configuration_module.model.vos.events.annotations.Internal;

@Internal
public class DetectionBeginEvent extends Event {

    public DetectionBeginEvent() {
        super(EventType.OTHER_INTERNAL, "Device detection begins");
    }
}
