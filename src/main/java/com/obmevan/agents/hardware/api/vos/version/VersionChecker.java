/*
 * Tests versions against a fixed target. The major must match, and the target's minor is an upper
 * bound unless it is -1. Each factory builds or parses a Version and wraps it.
 */
package com.obmevan.agents.hardware.api.vos.version;

import com.google.common.base.Splitter;

public class VersionChecker {
    private static final Splitter SPLITTER = Splitter.on('.');
    private final Version _target;

    VersionChecker(final Version target) {
        _target = target;
    }

    /**
     * Example: target 2.5 accepts 2.3, 2.5 and bare 2 (minor -1), and rejects 2.6 and 3.0.
     */
    public boolean check(final Version version) {

        if (_target.equals(version)) {
            return true;
        }

        if (_target.getMajor() != version.getMajor()) {
            return false;
        }

        // A target without a minor part accepts any minor of the same major
        return _target.getMinor() == -1 || _target.getMinor() >= version.getMinor();
    }


    public static VersionChecker make(final String version) {
        return make(Version.make(version));
    }

    public static VersionChecker make(final int major) {
        return make(Version.make(major));
    }

    public static VersionChecker make(final int major, final int minor) {
        return make(Version.make(major, minor));
    }

    public static VersionChecker make(final Version target) {
        return new VersionChecker(target);
    }
}
