/* Stand-in for the maker's JSON helper (com.obmevan.share is not available here); Jackson underneath. */
package com.obmevan.share.utils.json.parsing;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.obmevan.share.utils.data_structures.Either;

public interface JSON {

    /** The shared default instance. */
    JSON JSON = new Default();

    Either<String> stringify(Object value);

    <T> Either<T> parse(String json, Class<T> type);

    Either<Object> parse(String json);

    /** Jackson-backed JSON; subclasses may adjust the mapper in an instance initialiser. */
    class Default implements JSON {

        private final ObjectMapper _mapper = new ObjectMapper()
                .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

        public ObjectMapper getMapper() {
            return _mapper;
        }

        @Override
        public Either<String> stringify(Object value) {
            try {
                return Either.make(_mapper.writeValueAsString(value));
            } catch (Exception error) {
                return Either.make(error);
            }
        }

        @Override
        public <T> Either<T> parse(String json, Class<T> type) {
            try {
                return Either.make(_mapper.readValue(json, type));
            } catch (Exception error) {
                return Either.make(error);
            }
        }

        @Override
        public Either<Object> parse(String json) {
            return parse(json, Object.class);
        }
    }
}
