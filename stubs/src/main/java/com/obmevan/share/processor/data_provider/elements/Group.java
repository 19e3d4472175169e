/* Stand-in for one of the maker's data elements (the real library is not available here). */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Elements kept together. */
public class Group extends Element {

    @JsonProperty("elements")
    private List<Element> _elements = new ArrayList<>();

    private Group() {
    }

    public static Group of(Element... elements) {
        Group group = new Group();
        group._elements.addAll(Arrays.asList(elements));
        return group;
    }

    public <T> Optional<T> getElementOfType(Class<T> type) {
        for (Element element : _elements) {
            if (type.isInstance(element)) {
                return Optional.of(type.cast(element));
            }
        }
        return Optional.absent();
    }
}
