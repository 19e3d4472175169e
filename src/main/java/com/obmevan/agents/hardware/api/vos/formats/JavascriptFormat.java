/*
 * Produces a JavaScript client library for the API, choosing how to build it from the
 * "clientVersion" option. describe defaults that option to "1" and dispatches: "3" and "2" each
 * load a Groovy template from the plugin's resources and render it with the class name, host,
 * options, descriptor, version and this object bound as "format". The templates can then call
 * encodeURL, encodeData and encodeArgument to emit JavaScript fragments. Every other value goes to
 * JavascriptLegacyFormat, which is handed this instance.
 */
package com.obmevan.agents.hardware.api.vos.formats;

import com.obmevan.agents.hardware.api.APIPlugin;
import com.obmevan.agents.hardware.api.vos.APIBuilder;
import com.obmevan.agents.hardware.api.vos.APIBuilder.APIGroup;
import com.obmevan.agents.hardware.api.vos.APIBuilder.APIMethod;
import com.obmevan.agents.hardware.api.vos.APIBuilder.APIParameter;
import com.obmevan.agents.hardware.api.vos.APIDescriptionFormat;
import com.obmevan.agents.hardware.api.vos.formats.legacy.JavascriptLegacyFormat;
import com.obmevan.agents.hardware.api.vos.version.Version;
import com.obmevan.agents.hardware.web.vos.TemplateEngine;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class JavascriptFormat implements APIDescriptionFormat {

    /**
     * Class name given to the generated client when the options carry no "className" entry.
     */
    private static final String CLASS_NAME = "CaptureCastAPI";
    /**
     * One engine is shared by every instance, because it is a static field.
     */
    private static final TemplateEngine TEMPLATE_ENGINE = new TemplateEngine.GroovyTemplateEngine();

    private APIPlugin _plugin;
    private JavascriptLegacyFormat _legacyFormat;

    @Override
    public String contentType() {
        return "application/javascript";
    }

    public JavascriptFormat(APIPlugin plugin) {
        _plugin = plugin;
        // The legacy generator receives this instance; _plugin is already assigned at this point.
        _legacyFormat = new JavascriptLegacyFormat(this);
    }

    @Override
    public String describe(APIBuilder descriptor, Version version, String host, Map<String, Object> options) {
        // The option value is cast to String, so a value of another type throws
        // ClassCastException. An absent option gives "1", and any value other than "2" or "3" (for
        // example "4") falls through to the legacy generator.
        String clientVersion = (String) MoreObjects.firstNonNull(options.get(Options.CLIENT_VERSION), "1");
        if (clientVersion.equals("3"))
            return describeVersion3(descriptor, version, host, options);
        else if (clientVersion.equals("2"))
            return describeVersion2(descriptor, version, host, options);
        else
            return _legacyFormat.describe(descriptor, version, host, options);
    }

    /**
     * Differs from describeVersion2 only in which template resource it loads.
     */
    private String describeVersion3(APIBuilder descriptor, Version version, String host, Map<String, Object> options) {
        String className = (String) MoreObjects.firstNonNull(options.get(Options.CLASS_NAME), CLASS_NAME);

        /* Load up template from resource. */
        String template = _plugin._info.getResource("templates", "javascriptFormat3.gtmpl").read();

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

    /* Version 2 of Javascript client library. */
    private String describeVersion2(APIBuilder descriptor, Version version, String host, Map<String, Object> options) {
        String className = (String) MoreObjects.firstNonNull(options.get(Options.CLASS_NAME), CLASS_NAME);

        /* Load up template from resource. */
        String template = _plugin._info.getResource("templates", "javascriptFormat2.gtmpl").read();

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

    /**
     * Builds a JavaScript expression for the request path. For example, the URI "devices/{id}"
     * with prefix "args." in a group whose version renders as 2 becomes "url + '/api/2/devices/' +
     * args.id + ''". Each {name} placeholder closes the string literal, concatenates the prefixed
     * variable, and reopens the literal.
     */
    public String encodeURL(APIGroup group, APIMethod method, String prefix) {
        String url = method.getSimplifiedURI();

        for (APIParameter parameter : method.getURLParameters())
            url = url.replace("{" + parameter.getName() + "}", "' + " + prefix + parameter.getName() + " + '");

        // A URI that already starts with "/" is kept as is; a relative URI gets the /api/<group
        // version>/ base.
        if (!url.startsWith("/"))
            url = "/api/" + group.getVersion() + "/" + url;

        return "url + '" + url + "'";
    }

    public String encodeData(List<APIParameter> parameters, String prefix) {
        // Builds a JavaScript object literal with one indented "name: value," line per parameter.
        // Every entry, including the last, ends with a comma. An empty list gives "{\r\n}".
        StringBuilder builder = new StringBuilder("{\r\n");
        for (APIParameter parameter : parameters)
            builder.append("                ").append(parameter.getName()).append(": ").append(encodeArgument(parameter, prefix)).append(",\r\n");

        return builder.append("}").toString();
    }

    public String encodeArgument(APIParameter parameter, String prefix) {
        // The type check ignores case, so a parameter typed "JSONObject" named "config" with
        // prefix "args." becomes "JSON.stringify(args.config)". Any other type is passed as
        // "(args.config)".
        if (parameter.getType().toLowerCase().contains("json"))
            return "JSON.stringify(" + prefix + parameter.getName() + ")";
        return "(" + prefix + parameter.getName() + ")";
    }

    /**
     * Keys looked up in the options map passed to describe.
     */
    private static class Options {
        public static final String CLASS_NAME = "className";
        public static final String CLIENT_VERSION = "clientVersion";

    }

}
