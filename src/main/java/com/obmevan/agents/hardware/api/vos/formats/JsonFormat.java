/*
 * Serializes the API description for one version as a JSON document. The document holds the API
 * version, the format version "1", a generation timestamp, and the public groups keyed by name.
 * Each group carries its metadata and its methods keyed by name; each method lists its URL,
 * upper-cased verb, auth text, and its URL and request parameters keyed by name via mapParameters.
 * The encode* helpers throw UnsupportedOperationException.
 */
package com.obmevan.agents.hardware.api.vos.formats;

import com.obmevan.agents.hardware.api.vos.APIBuilder;
import com.obmevan.agents.hardware.api.vos.APIDescriptionFormat;
import com.obmevan.agents.hardware.api.vos.version.Version;
import com.obmevan.share.utils.json.parsing.JSON;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.AbstractMap;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class JsonFormat implements APIDescriptionFormat {

    private final JSON _json = new JSON.Default();

    @Override
    public String contentType() {
        return "application/json";
    }

    @Override
    public String describe(APIBuilder descriptor, Version version, String host, Map<String, Object> options) {
        // The group and method maps come from Collectors.toMap, so their order is not kept, and a
        // duplicate group or method name throws IllegalStateException. ImmutableMap.Builder
        // rejects null values, so a group whose name, title or description is null throws
        // NullPointerException. A serialization failure is rethrown by getOrRethrow.
        return _json.stringify(ImmutableMap.<String, Object>builder()
                .put("apiVersion", version.toString())
                .put("formatVersion", "1")
                .put("generationDate", new Date().toString())
                .put("groups", descriptor.getPublicGroupsOfVersion(version).stream().map(group -> new AbstractMap.SimpleImmutableEntry<>(group.getName(), ImmutableMap.builder()
                        .put("name", group.getName())
                        .put("title", group.getTitle())
                        .put("description", group.getDescription())
                        .put("version", group.getVersion().toString())
                        .put("methods", group.getMethodsOfVersion(version).stream().map(apiMethod -> {
                            // Uses a LinkedHashMap so the fields keep this order and null values
                            // (such as a missing description) are accepted, which the group-level
                            // ImmutableMap would not allow.
                            Map<String, Object> method = Maps.newLinkedHashMap();
                            method.put("name", apiMethod.getName());
                            method.put("url", apiMethod.getSimplifiedURI());
                            method.put("verb", apiMethod.getMethod().toUpperCase());
                            method.put("description", apiMethod.getDescription());
                            method.put("version", apiMethod.getVersion().toString());
                            method.put("requires", apiMethod.getAuthDescription());
                            method.put("urlParameters", mapParameters(apiMethod.getURLParameters()));
                            method.put("requestParameters", mapParameters(apiMethod.getRequestParameters()));

                            return new AbstractMap.SimpleImmutableEntry<>(apiMethod.getName(), method);
                        }).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)))
                        .build()))
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))
                ).build()).getOrRethrow();
    }

    /**
     * None of these helpers can be called on this format; each one throws.
     */
    public String encodeURL(APIBuilder.APIGroup group, APIBuilder.APIMethod method, String prefix) {
        throw new UnsupportedOperationException("unused");
    }

    public String encodeData(List<APIBuilder.APIParameter> parameters, String prefix) {
        throw new UnsupportedOperationException("unused");
    }

    public String encodeArgument(APIBuilder.APIParameter parameter, String prefix) {
        throw new UnsupportedOperationException("unused");
    }

    /**
     * Keys each parameter's description map by its name; an empty list gives an empty map, and two
     * parameters with the same name throw IllegalStateException. The inner LinkedHashMap keeps a
     * null default as a JSON null.
     */
    private Map<String, Object> mapParameters(List<APIBuilder.APIParameter> parameters) {
        return parameters.stream().map(apiParameter -> {
            Map<String, Object> parameter = Maps.newLinkedHashMap();
            parameter.put("name", apiParameter.getName());
            parameter.put("type", apiParameter.getType());
            parameter.put("description", apiParameter.getDescription());
            parameter.put("optional", apiParameter.isOptional());
            parameter.put("default", apiParameter.getDefault());

            return new AbstractMap.SimpleImmutableEntry<>(apiParameter.getName(), parameter);
        }).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

}
