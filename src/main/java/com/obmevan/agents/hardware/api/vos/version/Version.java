/*
 * Parses and holds a major.minor version, with -1 in the minor slot when no minor was given. Every
 * factory ends in the constructor, and Lombok builds equality from both fields. toString drops a
 * -1 minor, so "3" and "3.2" print back as given.
 */
package com.obmevan.agents.hardware.api.vos.version;

import com.google.common.base.Splitter;
import lombok.EqualsAndHashCode;

import java.beans.ConstructorProperties;
import java.util.List;

@EqualsAndHashCode
public class Version {
    private static final Splitter SPLITTER = Splitter.on('.');

    /**
     * Only the first two dot-separated parts are read, so "3.2.7" becomes 3.2. An empty or
     * non-numeric part raises IllegalArgumentException wrapping the parse error.
     */
    public static Version make(final String version) {
        try {
            final List<String> versionParts = SPLITTER.splitToList(version);
            final int major = Integer.parseInt(versionParts.get(0));
            // A missing minor part is stored as -1
            final int minor = versionParts.size() > 1 ? Integer.parseInt(versionParts.get(1)) : -1;
            return make(major, minor);
        } catch (NumberFormatException | IndexOutOfBoundsException exception) {
            throw new IllegalArgumentException("Failed to parse version string: " + version, exception);
        }
    }

    public static Version make(final int major) {
        return make(major, -1);
    }

    public static Version make(final int major, final int minor) {
        return new Version(major, minor);
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder(String.valueOf(_major));
        // A minor of zero still prints, so make(4, 0) gives "4.0" but make(4) gives "4".
        if (_minor > -1) {
            builder.append(".").append(String.valueOf(_minor));
        }
        return builder.toString();
    }

    @ConstructorProperties({"major", "minor"})
    public Version(final int major, final int minor) {
        _major = major;
        _minor = minor;
    }

    public int getMajor() {
        return _major;
    }

    public int getMinor() {
        return _minor;
    }

    public final int _major;
    public final int _minor;
}
