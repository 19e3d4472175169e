/* Stand-in for the maker's typed text value (com.obmevan.share is not available here). */
package com.obmevan.share.utils.json.parsing;

/** A piece of text in a given format (JSON is the only one in use). */
public class StringMimeType {

    public enum FORMAT_TYPE { JSON }

    private final String _content;

    public StringMimeType(FORMAT_TYPE format, String content) {
        _content = content;
    }

    public String getContent() {
        return _content;
    }

    @Override
    public String toString() {
        return _content;
    }
}
