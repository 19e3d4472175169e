/* Stand-in for one of the maker's data elements (the real library is not available here). */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The format of a video stream, and the source it comes from. */
public class VideoFrame extends Element {

    @JsonProperty("width")
    private int _width;
    @JsonProperty("height")
    private int _height;
    @JsonProperty("sourceID")
    private String _sourceID;

    public VideoFrame setSize(int width, int height) {
        return setWidth(width).setHeight(height);
    }

    public VideoFrame setWidth(int width) {
        _width = width;
        return this;
    }

    public VideoFrame setHeight(int height) {
        _height = height;
        return this;
    }

    public int getWidth() {
        return _width;
    }

    public int getHeight() {
        return _height;
    }

    public String getSourceID() {
        return _sourceID;
    }
}
