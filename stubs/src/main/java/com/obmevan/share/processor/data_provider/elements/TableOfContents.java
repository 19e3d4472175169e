/* Stand-in for one of the maker's data elements (the real library is not available here). */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/** The marked points (slides, chapters) of a recording, per source. */
public class TableOfContents extends Element {

    @JsonProperty("entries")
    private List<Entry> _entries = new ArrayList<>();

    /** The entries of one source (a new table). */
    public TableOfContents forSourceId(String sourceId) {
        TableOfContents table = new TableOfContents();
        for (Entry entry : _entries) {
            if (sourceId.equals(entry._sourceID)) {
                table._entries.add(entry);
            }
        }
        return table;
    }

    /** The entries themselves (changes go into this table). */
    public List<Entry> asList() {
        return _entries;
    }

    public static class Entry extends Element {
        @JsonProperty("sourceID")
        private String _sourceID;
        @JsonProperty("timestamp")
        private Timestamp _timestamp;
        @JsonProperty("title")
        private String _title;

        private Entry() {
        }

        public Timestamp getTimestamp() {
            return _timestamp;
        }

        public void setTimestamp(Timestamp timestamp) {
            _timestamp = timestamp;
        }

        public String getSourceID() {
            return _sourceID;
        }

        public void setSourceID(String sourceID) {
            _sourceID = sourceID;
        }
    }
}
