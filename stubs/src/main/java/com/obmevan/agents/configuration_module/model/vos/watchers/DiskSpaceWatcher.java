/* Stand-in for the capture agent's disk space watcher: the real figures of the disk that holds the host's storage folder (the real host is not available here). */
package com.obmevan.agents.configuration_module.model.vos.watchers;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DiskSpaceWatcher {

    private final File _folder;
    private final long _lowThreshold;
    private final List<Runnable> _listeners = new CopyOnWriteArrayList<>();
    private volatile long _freeSpace;
    private volatile long _totalSpace;
    private volatile long _usableSpace;

    /** Watches the disk of this folder; it is low when less than lowThreshold bytes are usable. */
    public DiskSpaceWatcher(File folder, long lowThreshold) {
        _folder = folder;
        _lowThreshold = lowThreshold;
        read();
    }

    public void onUpdate(Runnable listener) {
        _listeners.add(listener);
    }

    /** Reads the figures again and tells the listeners. */
    public void refresh() {
        read();
        for (Runnable listener : _listeners) {
            listener.run();
        }
    }

    private void read() {
        _freeSpace = _folder.getFreeSpace();
        _totalSpace = _folder.getTotalSpace();
        _usableSpace = _folder.getUsableSpace();
    }

    public long getFreeSpace() {
        return _freeSpace;
    }

    public long getTotalSpace() {
        return _totalSpace;
    }

    public long getUsableSpace() {
        return _usableSpace;
    }

    public long getUsedSpace() {
        return _totalSpace - _freeSpace;
    }

    public boolean isDiskSpaceLow() {
        return _usableSpace < _lowThreshold;
    }
}
