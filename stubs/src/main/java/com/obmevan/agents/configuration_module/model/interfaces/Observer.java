/* Stand-in for the capture agent's event-observer contract (the real host is not available here). */
package com.obmevan.agents.configuration_module.model.interfaces;

import com.obmevan.agents.configuration_module.model.vos.events.Event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public interface Observer {

    /** Marks a public one-argument method that the host calls with each emitted event of the given class. */
    @Target(ElementType.METHOD)
    @Retention(RetentionPolicy.RUNTIME)
    @interface Observes {
        /** The events observed; Event.class means every event. */
        Class<? extends Event> event() default Event.class;
    }
}
