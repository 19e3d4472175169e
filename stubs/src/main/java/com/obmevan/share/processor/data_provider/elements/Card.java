/* Stand-in for one of the maker's data elements (the real library is not available here). */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.List;

/** A capture card and its inputs. */
public class Card extends Element {

    @JsonProperty("id")
    private String _id;
    @JsonProperty("name")
    private String _name;
    @JsonProperty("inputs")
    private List<Input> _inputs = new ArrayList<>();

    private Card() {
    }

    public Card(String id, String name, List<Input> inputs) {
        _id = id;
        _name = name;
        _inputs = inputs;
    }

    public String getID() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public Optional<Input> getInput(String id) {
        for (Input input : _inputs) {
            if (input._id.equals(id)) {
                return Optional.of(input);
            }
        }
        return Optional.absent();
    }

    public static class Input {
        @JsonProperty("id")
        private String _id;
        @JsonProperty("name")
        private String _name;

        private Input() {
        }

        public Input(String id, String name) {
            _id = id;
            _name = name;
        }

        public String getName() {
            return _name;
        }
    }
}
