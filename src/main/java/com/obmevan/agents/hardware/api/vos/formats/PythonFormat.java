/*
 * Generates Python client source by rendering the pythonFormat.gtmpl resource. The class name
 * comes from the "className" option, with a default, and the template is also given the host,
 * options, descriptor and version. This object is bound as "format", so the template calls the
 * public helpers to produce function signatures, keyword arguments and dict literals for each
 * method. The content type is plain text.
 */
package com.obmevan.agents.hardware.api.vos.formats;

import com.obmevan.agents.hardware.api.APIPlugin;
import com.obmevan.agents.hardware.api.vos.APIBuilder;
import com.obmevan.agents.hardware.api.vos.APIBuilder.APIParameter;
import com.obmevan.agents.hardware.api.vos.APIDescriptionFormat;
import com.obmevan.agents.hardware.api.vos.version.Version;
import com.obmevan.agents.hardware.web.vos.TemplateEngine;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class PythonFormat implements APIDescriptionFormat {

    /**
     * Joins with a bare comma and no space, so generated lists look like "a,b".
     */
    private static final Joiner PARAMETER_JOINER = Joiner.on(',');
    private static final String CLASS_NAME = "CaptureCastAPI";
    private static final TemplateEngine TEMPLATE_ENGINE = new TemplateEngine.GroovyTemplateEngine();

    private APIPlugin _plugin;

    public PythonFormat(APIPlugin plugin) {
        _plugin = plugin;
    }

    @Override
    public String contentType() {
        return "text/plain";
    }

    @Override
    public String describe(APIBuilder descriptor, Version version, String host, Map<String, Object> options) {
        // A non-String "className" value makes the cast throw ClassCastException.
        String className = (String) MoreObjects.firstNonNull(options.get(Options.CLASS_NAME), CLASS_NAME);

        /* Load up template from resource. */
        String template = _plugin._info.getResource("templates", "pythonFormat.gtmpl").read();

        /* Render normal template. */
        return TEMPLATE_ENGINE.render(template, Maps.<String, Object>newLinkedHashMap(ImmutableMap.<String, Object>builder()
                .put("className", className) //$NON-NLS-1$
                .put("host", host) //$NON-NLS-1$
                .put("options", options) //$NON-NLS-1$
                .put("descriptor", descriptor) //$NON-NLS-1$
                .put("format", this) //$NON-NLS-1$
                .put("version", version) //$NON-NLS-1$
                .build()));
    }

    /* Helper method for template engine. */
    public String encodeFunctionParameters(List<APIParameter> parameters) {
        // Builds a Python parameter list that starts with self. Required parameters come first and
        // optional ones last, each with "=None", because Python forbids a defaulted parameter
        // before a non-defaulted one. For example, c (optional), b (required) and a (optional)
        // give "self,b,c=None,a=None".
        StringBuilder builder = new StringBuilder("self");

        /* Split required from optional. */
        List<APIParameter> requiredParameters = Lists.newArrayList();
        List<APIParameter> optionalParameters = Lists.newArrayList();
        for (APIParameter parameter : parameters)
            (parameter.isOptional() ? optionalParameters : requiredParameters).add(parameter);
        // Each group keeps its original relative order; only required parameters are moved ahead
        // of optional ones.
        List<APIParameter> orderedParameters = ImmutableList.<APIParameter>builder().addAll(requiredParameters).addAll(optionalParameters).build();

        // Returning early for an empty list avoids emitting a trailing comma, so the result is
        // just "self".
        if (parameters.isEmpty())
            return builder.toString();

        builder.append(",").append(PARAMETER_JOINER.join(orderedParameters.stream().map(parameter -> parameter.getName() + (parameter.isOptional() ? "=None" : "")).iterator()));
        return builder.toString();
    }

    public String encodeArgumentsAsFormat(List<APIParameter> parameters) {
        // Produces keyword arguments, e.g. parameter id gives "id=('' if id is None else id)". An
        // empty list gives an empty string.
        return PARAMETER_JOINER.join(parameters.stream().map(parameter -> parameter.getName() + "=" + encodeArgument(parameter)).iterator());
    }

    public String encodeArgumentsAsDict(List<APIParameter> parameters) {
        // Produces a dict literal keyed by quoted names, e.g. "{'id': ('' if id is None else
        // id)}". An empty list gives "{}".
        return "{" + PARAMETER_JOINER.join(parameters.stream().map(parameter -> "'" + parameter.getName() + "': " + encodeArgument(parameter)).iterator()) + "}";
    }

    /**
     * Maps a Python None to an empty string. For a type containing "json" in any case, the value
     * is wrapped in json.dumps, e.g. a json-typed cfg gives "('' if cfg is None else
     * json.dumps(cfg))".
     */
    private String encodeArgument(APIParameter parameter) {
        String parameterValue = parameter.getName();
        if (parameter.getType().toLowerCase().contains("json"))
            parameterValue = "json.dumps(" + parameterValue + ")";

        return "('' if " + parameter.getName() + " is None else " + parameterValue + ")";
    }

    /**
     * Key looked up in the options map passed to describe.
     */
    private static class Options {
        public static final String CLASS_NAME = "className";

    }

}
