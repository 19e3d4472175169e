/*
 * Models a video stream with fixed metadata (ID, a second truncated ID, title, pixel size, format
 * list) and a mutable set of clients keyed by ID. Each client records the time, in epoch
 * milliseconds, when it was created or last pinged, and getLastAccess reports the latest of these
 * across the stream. Group holds streams in insertion order, keeps a default stream, and resolves
 * lookups against either ID form.
 */
package com.obmevan.agents.hardware.live_device_preview_plugin.vos;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import lombok.Data;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

import java.awt.Dimension;
import java.util.List;
import java.util.Map;

public class Stream {

    /**
     * The linked map keeps clients in insertion order; adding an ID that is already present
     * replaces that client with a fresh one whose access time is reset.
     */
    private Map<String, Client> _clients = Maps.newLinkedHashMap();
    private List<String> _formats;
    private String _id;
    private String _truncatedId;
    private Dimension _size;
    private String _title;

    public Stream(String id, String title, Dimension size, List<String> formats) {
        // With no separate truncated ID, the full ID fills both fields, so a truncated lookup in
        // Group also matches it.
        this(id, id, title, size, formats);
    }

    public Stream(String id, String truncatedId, String title, Dimension size, List<String> formats) {
        _id = id;
        _truncatedId = truncatedId;
        _title = title;
        // Size and formats are copied, so later changes to the caller's Dimension or list do not
        // reach this stream, and the stored format list cannot be modified.
        _size = new Dimension(size);
        _formats = ImmutableList.copyOf(formats);
    }

    public String getID() {
        return _id;
    }

    public String getTruncatedID() {
        return _truncatedId;
    }

    public String getTitle() {
        return _title;
    }

    public int getWidth() {
        return _size.width;
    }

    public int getHeight() {
        return _size.height;
    }

    public List<String> getFormats() {
        return _formats;
    }

    public Optional<Client> getClient(String clientId) {
        return Optional.fromNullable(_clients.get(clientId));
    }

    public Client addClient(String clientId) {
        Client client = new Client(clientId);
        _clients.put(clientId, client);
        return client;
    }

    public void removeClient(String clientId) {
        _clients.remove(clientId);
    }

    public Map<String, Client> getClients() {
        // Returns a snapshot, so callers cannot add or remove clients through it.
        return ImmutableMap.copyOf(_clients);
    }

    // Latest access time over all clients, or -1 when there are none.
    public long getLastAccess() {
        long lastAccess = -1;
        // Clients last accessed at 1000 and 2500 give 2500.
        for(Client client: getClients().values()) {
            if(client.getLastAccess() > lastAccess) {
                lastAccess = client.getLastAccess();
            }
        }
        return lastAccess;
    }

    public static class Group {
        private List<Stream> _streams = Lists.newArrayList();
        private final String _id;
        private Stream _defaultStream;

        public Group(String id) {
            _id = id;
        }

        public List<Stream> getStreams() {
            return ImmutableList.copyOf(_streams);
        }

        public Stream getDefaultStream() {
            return _defaultStream;
        }

        public String getID() {
            return _id;
        }

        // A full ID match takes precedence over a truncated ID match.
        public Optional<Stream> getStreamByID(String id) {
            for(Stream stream : _streams) {
                if(stream.getID().equals(id)) {
                    return Optional.fromNullable(stream);
                }
            }

            for(Stream stream : _streams) {
                if(stream.getTruncatedID().equals(id)) {
                    return Optional.fromNullable(stream);
                }
            }

            return Optional.absent();
        }

        public Group setDefaultStream(Stream stream) {
            // Stream does not override equals, so this is an identity check; a stream that is not
            // yet in the group is appended first, keeping the default a member.
            if(!_streams.contains(stream)) addStream(stream);
            _defaultStream = stream;
            return this;
        }

        public Group addStream(Stream stream) {
            _streams.add(stream);
            // The first stream added becomes the default until setDefaultStream replaces it.
            if(_defaultStream == null) _defaultStream = stream;
            return this;
        }
    }

    @RequiredArgsConstructor
    @ToString
    @Data
    public static class Client {
        private final String _id;
        /**
         * Starts at construction time, so a new client counts as accessed at once.
         */
        private long _lastAccess = System.currentTimeMillis();

        public void ping() {
            _lastAccess = System.currentTimeMillis();
        }
    }
}
