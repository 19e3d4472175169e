/* Stand-in for the capture agent's scheduler event made on this unit (the real host is not available here). */
package com.obmevan.agents.hardware.scheduler.model.local;

import com.obmevan.scheduler.model.abstracts.Event;

public class LocalEvent extends Event {

    public LocalEvent() {
    }
}
