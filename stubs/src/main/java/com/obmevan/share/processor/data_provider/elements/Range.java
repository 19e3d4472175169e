/* Stand-in for one of the maker's data elements (the real library is not available here). */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A value within bounds. */
public class Range extends Element {

    @JsonProperty("min")
    private int _min;
    @JsonProperty("max")
    private int _max;
    @JsonProperty("value")
    private int _value;

    private Range() {
    }

    public Range(int min, int max) {
        _min = min;
        _max = max;
        _value = min;
    }

    public Range setValue(int value) {
        _value = Math.max(_min, Math.min(_max, value));
        return this;
    }
}
