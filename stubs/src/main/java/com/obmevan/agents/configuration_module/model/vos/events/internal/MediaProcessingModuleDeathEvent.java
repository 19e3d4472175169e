/* Stand-in for the capture agent's event of the same name (the real host is not available here). */
package com.obmevan.agents.configuration_module.model.vos.events.internal;

import com.obmevan.agents.configuration_module.model.vos.events.Event;
import com.obmevan.agents.configuration_module.model.vos.events.EventType;
import com.obmevan.agents.configuration_module.model.vos.events.annotations.Internal;

@Internal
public class MediaProcessingModuleDeathEvent extends Event {

    public MediaProcessingModuleDeathEvent() {
        super(EventType.OTHER_INTERNAL, "The media-processing module has died");
    }
}
