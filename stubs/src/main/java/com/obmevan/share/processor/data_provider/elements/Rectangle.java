/* Stand-in for one of the maker's data elements (the real library is not available here). */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;
import com.fasterxml.jackson.annotation.JsonProperty;

public class Rectangle extends Element {

    @JsonProperty("width")
    private int _width;
    @JsonProperty("height")
    private int _height;

    public Rectangle setWidth(int width) {
        _width = width;
        return this;
    }

    public Rectangle setHeight(int height) {
        _height = height;
        return this;
    }
}
