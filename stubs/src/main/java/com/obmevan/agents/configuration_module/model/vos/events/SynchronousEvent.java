/* Stand-in for the capture agent's marker of events delivered before emitting returns (the real host is not available here). */
package com.obmevan.agents.configuration_module.model.vos.events;

public interface SynchronousEvent {
}
