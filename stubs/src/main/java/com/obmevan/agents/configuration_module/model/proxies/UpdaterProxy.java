/* Stand-in for the capture agent's updater: the version figures from the host file (the real host is not available here). */
package com.obmevan.agents.configuration_module.model.proxies;

import com.obmevan.agents.configuration_module.HostFile;

import java.util.Date;
import java.util.Map;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class UpdaterProxy extends Proxy {

    public static final String NAME = "UpdaterProxy";

    private final VersionInfo _versionInfo;

    /**
     * Host file key "version": {"current": "1.2.0", "latest": "1.3.0", "lastUpdated": epoch millis,
     * "buildCodename": .., "buildNumber": ..}; lastUpdated defaults to the host's start.
     */
    public UpdaterProxy(HostFile host) {
        super(NAME);
        Map<String, Object> version = host.map("version");
        String current = String.valueOf(version.getOrDefault("current", "0"));
        _versionInfo = new VersionInfo(current, String.valueOf(version.getOrDefault("latest", current)),
                new Date(((Number) version.getOrDefault("lastUpdated", System.currentTimeMillis())).longValue()),
                version.get("buildCodename"), version.get("buildNumber"));
    }

    public VersionInfo getVersionInfo() {
        return _versionInfo;
    }

    /** True when the latest known version is newer than the current one (no outside update server is asked). */
    public boolean isUpdateAvailable(boolean check) {
        return compare(_versionInfo.getLatestVersion(), _versionInfo.getCurrentVersion()) > 0;
    }

    /** Compares dotted versions part by part, numerically where both parts are numbers. */
    private static int compare(String a, String b) {
        String[] x = a.split("[.-]");
        String[] y = b.split("[.-]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0";
            String q = i < y.length ? y[i] : "0";
            int c = p.matches("\\d+") && q.matches("\\d+") ? Long.compare(Long.parseLong(p), Long.parseLong(q)) : p.compareTo(q);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    public static class VersionInfo {

        private final String _currentVersion;
        private final String _latestVersion;
        private final Date _lastUpdated;
        private final Object _buildCodename;
        private final Object _buildNumber;

        public VersionInfo(String currentVersion, String latestVersion, Date lastUpdated, Object buildCodename, Object buildNumber) {
            _currentVersion = currentVersion;
            _latestVersion = latestVersion;
            _lastUpdated = lastUpdated;
            _buildCodename = buildCodename;
            _buildNumber = buildNumber;
        }

        public String getCurrentVersion() {
            return _currentVersion;
        }

        public String getLatestVersion() {
            return _latestVersion;
        }

        public Date getLastUpdated() {
            return _lastUpdated;
        }

        public Object getBuildCodename() {
            return _buildCodename;
        }

        public Object getBuildNumber() {
            return _buildNumber;
        }
    }
}
