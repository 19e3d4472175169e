/* Stand-in for the capture agent's environment: its storage folder and the disk and network watchers (the real host is not available here). */
package com.obmevan.agents.configuration_module.model.proxies;

import com.obmevan.agents.configuration_module.HostFile;
import com.obmevan.agents.configuration_module.model.vos.events.system.DiskSpaceEvent;
import com.obmevan.agents.configuration_module.model.vos.watchers.DiskSpaceWatcher;
import com.obmevan.agents.configuration_module.model.vos.watchers.NetworkStatusWatcher;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class EnvironmentProxy extends Proxy {

    public static final String NAME = "EnvironmentProxy";
    private static final Logger LOGGER = Logger.getLogger(NAME);

    private final File _storage;
    private final DiskSpaceWatcher _diskSpaceWatcher;
    private final NetworkStatusWatcher _networkStatusWatcher = new NetworkStatusWatcher();

    /**
     * Host file key "environment": {"lowDiskSpaceBytes": 1073741824, "watchIntervalSeconds": 60}; the watchers
     * are refreshed at that interval (0: never) and a low disk emits a DiskSpaceEvent.
     */
    public EnvironmentProxy(HostFile host) {
        super(NAME);
        Map<String, Object> environment = host.map("environment");
        _storage = host.storage();
        _diskSpaceWatcher = new DiskSpaceWatcher(_storage, ((Number) environment.getOrDefault("lowDiskSpaceBytes", 1L << 30)).longValue());
        long interval = ((Number) environment.getOrDefault("watchIntervalSeconds", 60)).longValue();
        if (interval > 0) {
            ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(task -> {
                Thread thread = new Thread(task, NAME);
                thread.setDaemon(true);
                return thread;
            });
            timer.scheduleWithFixedDelay(() -> {
                try {
                    refresh();
                } catch (RuntimeException e) {
                    LOGGER.log(Level.WARNING, "Refreshing the watchers failed", e);
                }
            }, interval, interval, TimeUnit.SECONDS);
        }
    }

    /** Refreshes both watchers (their listeners are called). */
    public void refresh() {
        _diskSpaceWatcher.refresh();
        _networkStatusWatcher.networkCheck();
        if (_diskSpaceWatcher.isDiskSpaceLow()) {
            sendNotification("EMIT_EVENT", new DiskSpaceEvent(_diskSpaceWatcher.getFreeSpace()));
        }
    }

    public DiskSpaceWatcher getDiskSpaceWatcher() {
        return _diskSpaceWatcher;
    }

    public NetworkStatusWatcher getNetworkStatusWatcher() {
        return _networkStatusWatcher;
    }

    public File getStorageDirPath() {
        return _storage;
    }
}
