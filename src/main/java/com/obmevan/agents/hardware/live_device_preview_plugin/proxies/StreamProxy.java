/*
 * Keeps published preview stream groups in a concurrent map keyed by group ID, so adds, lookups
 * and removals may come from different threads. Adding a group with an existing ID replaces it,
 * getGroups returns an immutable snapshot, and getGroup returns null for an unknown ID.
 */
package com.obmevan.agents.hardware.live_device_preview_plugin.proxies;

import com.obmevan.agents.hardware.live_device_preview_plugin.vos.Stream;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class StreamProxy extends Proxy
{

    /**
     * The {@code Proxy}'s name
     */
    public static final String NAME = StreamProxy.class.getName();

    private Map<String, Stream.Group> _groups = Maps.newConcurrentMap();

    public StreamProxy()
    {
        super(NAME);
    }

    public List<Stream.Group> getGroups()
    {
        return ImmutableList.copyOf(_groups.values());
    }

    public Stream.Group getGroup(String groupId)
    {
        return _groups.get(groupId);
    }

    public void addGroup(Stream.Group group)
    {
        _groups.put(group.getID(), group);
    }

    public void removeGroup(String groupId)
    {
        _groups.remove(groupId);
    }

}
