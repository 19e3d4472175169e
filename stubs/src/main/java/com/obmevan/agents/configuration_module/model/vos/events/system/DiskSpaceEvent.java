/* Stand-in for the capture agent's event of the same name (the real host is not available here). */
package com.obmevan.agents.configuration_module.model.vos.events.system;

import com.obmevan.agents.configuration_module.model.vos.events.Event;
import com.obmevan.agents.configuration_module.model.vos.events.EventType;

public class DiskSpaceEvent extends Event {

    private final long _freeSpace;

    public DiskSpaceEvent(long freeSpace) {
        super(EventType.HARD_DISK_SPACE, "Disk space is low");
        _freeSpace = freeSpace;
    }

    public long getFreeSpace() {
        return _freeSpace;
    }

    @Override
    public Object getData() {
        return _freeSpace;
    }
}
