/* Stand-in for one of the maker's form elements (the real library is not available here). */
package com.obmevan.share.processor.data_provider.forms;

import com.obmevan.share.processor.data_provider.Element;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A labelled text value. */
public class TextElement extends Element {

    @JsonProperty("id")
    private String _id;
    @JsonProperty("label")
    private String _label;
    @JsonProperty("value")
    private String _value;

    private TextElement() {
    }

    public TextElement(String label, String value) {
        _label = label;
        _value = value;
    }

    public void setID(String id) {
        _id = id;
    }
}
