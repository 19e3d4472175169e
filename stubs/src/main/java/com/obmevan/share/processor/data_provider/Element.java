/* Stand-in for the maker's data elements (the real library is not available here): plain values that
 * travel between media-processing nodes, written as JSON with a "type" field naming the element class. */
package com.obmevan.share.processor.data_provider;

import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.elements.AudioFormat;
import com.obmevan.share.processor.data_provider.elements.Card;
import com.obmevan.share.processor.data_provider.elements.Group;
import com.obmevan.share.processor.data_provider.elements.Metadata;
import com.obmevan.share.processor.data_provider.elements.OAuthToken;
import com.obmevan.share.processor.data_provider.elements.Range;
import com.obmevan.share.processor.data_provider.elements.Rectangle;
import com.obmevan.share.processor.data_provider.elements.TableOfContents;
import com.obmevan.share.processor.data_provider.elements.Timestamp;
import com.obmevan.share.processor.data_provider.elements.VideoFrame;
import com.obmevan.share.processor.data_provider.forms.TextElement;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.google.common.base.Optional;

import java.io.IOException;

@JsonPropertyOrder("type")
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(value = Asset.class, name = "Asset"),
    @JsonSubTypes.Type(value = AudioFormat.class, name = "AudioFormat"),
    @JsonSubTypes.Type(value = Card.class, name = "Card"),
    @JsonSubTypes.Type(value = Group.class, name = "Group"),
    @JsonSubTypes.Type(value = Metadata.class, name = "Metadata"),
    @JsonSubTypes.Type(value = OAuthToken.class, name = "OAuthToken"),
    @JsonSubTypes.Type(value = Range.class, name = "Range"),
    @JsonSubTypes.Type(value = Rectangle.class, name = "Rectangle"),
    @JsonSubTypes.Type(value = TableOfContents.class, name = "TableOfContents"),
    @JsonSubTypes.Type(value = TableOfContents.Entry.class, name = "TableOfContents.Entry"),
    @JsonSubTypes.Type(value = Timestamp.class, name = "Timestamp"),
    @JsonSubTypes.Type(value = VideoFrame.class, name = "VideoFrame"),
    @JsonSubTypes.Type(value = TextElement.class, name = "TextElement")
})
public abstract class Element {

    /** The "type" field: the class name within the elements' package, e.g. TableOfContents.Entry. */
    @JsonProperty("type")
    private String typeName() {
        return getClass().getName().substring(getClass().getPackage().getName().length() + 1).replace('$', '.');
    }

    /** This element rendered in a format; "" (the default) is JSON. */
    public StringMimeType to(String format) {
        return new Serializer.Default().elementToString(this);
    }

    /** Kinds of data a plug-in consumes or produces (its interests). */
    public enum TYPE { VIDEO_FRAME, AUDIO_FORMAT }

    public interface Serializer {

        StringMimeType elementToString(Element element);

        /** The element in this JSON, absent when it is not one of that class. */
        <T extends Element> Optional<T> elementFromString(StringMimeType string, Class<T> type);

        class Default implements Serializer {
            private static final ObjectMapper MAPPER = JsonMapper.builder()
                .enable(MapperFeature.USE_BASE_TYPE_AS_DEFAULT_IMPL)
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .build();

            @Override
            public StringMimeType elementToString(Element element) {
                try {
                    return new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, MAPPER.writeValueAsString(element));
                } catch (JsonProcessingException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public <T extends Element> Optional<T> elementFromString(StringMimeType string, Class<T> type) {
                try {
                    return Optional.fromNullable(MAPPER.readValue(string.getContent(), type));
                } catch (IOException | RuntimeException e) {
                    return Optional.absent();
                }
            }
        }

        /** Lets an ObjectMapper write elements through a serializer. */
        class JacksonModule extends SimpleModule {
            public JacksonModule(final Serializer serializer) {
                super("Elements");
                addSerializer(Element.class, new JsonSerializer<Element>() {
                    @Override
                    public void serialize(Element value, JsonGenerator gen, SerializerProvider provider) throws IOException {
                        Default.MAPPER.writeTree(gen, Default.MAPPER.readTree(serializer.elementToString(value).getContent()));
                    }

                    @Override
                    public void serializeWithType(Element value, JsonGenerator gen, SerializerProvider provider,
                                                  TypeSerializer typeSer) throws IOException {
                        serialize(value, gen, provider); // the JSON already names its type
                    }
                });
            }
        }
    }

    public static final class Factory {

        private Factory() {
        }

        public static Optional<Element> from(StringMimeType string) {
            return new Serializer.Default().elementFromString(string, Element.class);
        }
    }
}
