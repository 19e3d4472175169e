/* Stand-in for one of the maker's data elements (the real library is not available here). */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.utils.time.Time;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.concurrent.TimeUnit;

/** A point in a recording, from its start. */
public class Timestamp extends Element {

    @JsonProperty("millis")
    private long _millis;

    private Timestamp() {
    }

    public Timestamp(long value, TimeUnit unit) {
        _millis = unit.toMillis(value);
    }

    @JsonIgnore
    public Time.VO.Duration getTimestamp() {
        return Time.VO.Duration.of(_millis, TimeUnit.MILLISECONDS);
    }
}
