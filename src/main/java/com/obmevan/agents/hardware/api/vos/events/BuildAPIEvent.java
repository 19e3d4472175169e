/*
 * Wraps an APIBuilder in a synchronous internal event, so whoever receives the event gets the
 * builder while the public API is being built.
 */
package com.obmevan.agents.hardware.api.vos.events;

import com.obmevan.agents.configuration_module.model.vos.events.Event;
import com.obmevan.agents.configuration_module.model.vos.events.EventType;
import com.obmevan.agents.configuration_module.model.vos.events.SynchronousEvent;
import com.obmevan.agents.hardware.api.vos.APIBuilder;

public class BuildAPIEvent extends Event implements SynchronousEvent
{
    private APIBuilder _builder;

    public BuildAPIEvent(final APIBuilder $builder)
    {
        // Uses a fixed internal event type and description; only the builder differs between
        // instances.
        super(EventType.OTHER_INTERNAL, "Public API is being built");
        _builder = $builder;
    }

    public APIBuilder getBuilder()
    {
        return _builder;
    }
}
