/* Stand-in for one of the maker's data elements (the real library is not available here). */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;
import com.fasterxml.jackson.annotation.JsonProperty;

/** One key/value pair. */
public class Metadata extends Element {

    @JsonProperty("key")
    private String _key;
    @JsonProperty("value")
    private String _value;

    private Metadata() {
    }

    public Metadata(String key, String value) {
        _key = key;
        _value = value;
    }
}
