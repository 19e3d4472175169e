/* Stand-in for one of the maker's data elements (the real library is not available here). */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A file the capture produced or uses. */
public class Asset extends Element {

    @JsonProperty("path")
    private String _path;

    public String getPath() {
        return _path;
    }

    public void setPath(String path) {
        _path = path;
    }
}
