/*
 * Builds the source text of a JavaScript client for an API version. The output is a self-invoking
 * function that defines `buildQueryString` and `ajax` helpers and returns a constructor. That
 * constructor normalizes a base URL and gets one object per public group, holding one function per
 * method. The owning `JavascriptFormat` renders each method's URL and data expressions, so the
 * output follows its conventions. The class name option and the host are checked or escaped before
 * they are spliced into the code.
 */
package com.obmevan.agents.hardware.api.vos.formats.legacy;

import com.obmevan.agents.hardware.api.vos.APIBuilder;
import com.obmevan.agents.hardware.api.vos.APIBuilder.APIGroup;
import com.obmevan.agents.hardware.api.vos.APIBuilder.APIMethod;
import com.obmevan.agents.hardware.api.vos.APIBuilder.APIParameter;
import com.obmevan.agents.hardware.api.vos.APIDescriptionFormat;
import com.obmevan.agents.hardware.api.vos.formats.JavascriptFormat;
import com.obmevan.agents.hardware.api.vos.version.Version;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;

import java.util.Date;
import java.util.List;
import java.util.Map;

@Deprecated
public class JavascriptLegacyFormat implements APIDescriptionFormat {
	/**
	 * Joins parameter names into the generated function's argument list.
	 */
	private final static Joiner PARAMETER_JOINER = Joiner.on(',');
	
	/**
	 * Global name used when the `className` option is absent or is not a valid identifier.
	 */
	private final static String CLASS_NAME = "CaptureCastAPI";
	/**
	 * Supplies `encodeURL` and `encodeData`, which emit JavaScript expressions placed directly
	 * into each generated method.
	 */
	private JavascriptFormat _owner;

	/**
	 * Keys looked up in the options map passed to `describe`.
	 */
	private static class Options {
		public final static String CLASS_NAME = "className";
		public final static String CLIENT_VERSION = "clientVersion";
	}
	
	public JavascriptLegacyFormat(JavascriptFormat owner) {
		_owner = owner;
	}
	
	@Override
	public String contentType() {
		throw new UnsupportedOperationException("Not supported yet.");
	}
	
	@Override
	public String describe(APIBuilder descriptor, Version version, String host, Map<String, Object> options) {
		// `options` must not be null, and a non-String value under `className` fails the cast. A
		// missing value falls back to the default name.
		String className = MoreObjects.firstNonNull((String)options.get(Options.CLASS_NAME), CLASS_NAME);
		// The name is written unquoted into the code twice, so a name like `my-api` fails at the
		// `-` and is replaced by the default.
		if (!isIdentifier(className)) {
			className = CLASS_NAME;
		}
		StringBuilder builder = new StringBuilder();

		// In the generated `ajax`, GET puts the query string on the URL and POST sends it as the
		// body. A call without a callback runs synchronously and returns the parsed JSON.
		builder.append("/*\r\n")
			.append(" * Northwind CaptureCast API Plugin - JavaScript Client\r\n")
			.append(" * Version 1.0.1\r\n")
			.append(" * Automatically generated on ").append(new Date().toString()).append("\r\n")
			.append(" */\r\n")
			.append(className).append(" = (function() {\r\n\r\n")
			.append("    function buildQueryString (data)\r\n")
			.append("    {\r\n")
			.append("        var keyValues = [];\r\n")
			.append("        for (var key in data)\r\n")
			.append("        {\r\n")
			.append("            if (data.hasOwnProperty(key) && data[key] != null && typeof data[key] != 'undefined')\r\n")
			.append("            {\r\n")
			.append("                keyValues.push(key + '=' + encodeURIComponent(data[key]));\r\n")
			.append("            }\r\n")
			.append("        }\r\n")
			.append("        return keyValues.join('&');\r\n")
			.append("    }\r\n\r\n")
			.append("    function ajax (parameters)\r\n")
			.append("    {\r\n")
			.append("        var verb = parameters.verb || 'POST';\r\n")
			.append("        var async = 'async' in parameters ? parameters.async : true;\r\n")
			.append("        var data = buildQueryString('data' in parameters ? parameters.data : {});\r\n")
			.append("        var url = verb == 'POST' ? parameters.url : parameters.url + '?' + data;\r\n")
			.append("        var callback = parameters.callback || function() {};\r\n")
			.append("        var request = new XMLHttpRequest();\r\n")
			.append("        \r\n")
			.append("        if (async)\r\n")
			.append("        {\r\n")
			.append("            request.onload = function()\r\n")
			.append("            {\r\n")
			.append("                callback(JSON.parse(request.responseText));\r\n")
			.append("            };\r\n")
			.append("        }\r\n")
			.append("        \r\n")
			.append("        request.open(verb, url, async);\r\n")
			.append("        request.send(verb == 'POST' ? data : undefined);\r\n")
			.append("        \r\n")
			.append("        if (!async)\r\n")
			.append("        {\r\n")
			.append("            return JSON.parse(request.responseText);\r\n")
			.append("        }\r\n")
			.append("        \r\n")
			.append("    }\r\n")
			.append("    \r\n")
			.append("    return function ").append(className).append(" (url) { \r\n")
			.append("        var url = url ? url : '").append(escapeStringLiteral(host)).append("';\r\n")
			.append("        if (url.charAt(url.length - 1) == '/')\r\n")
			.append("        {\r\n")
			.append("            url = url.substring(0, url.length - 1);\r\n")
			.append("        }\r\n")
			.append("        if (url.substring(0, 7) !== 'http://' && url.substring(0, 8) !== 'https://')\r\n")
			.append("        {\r\n")
			.append("            url = 'http://' + url;\r\n")
			.append("        }\r\n")
			.append("    \r\n");

		// Only the groups and methods belonging to the requested version are emitted, each group
		// as a property of the constructed object.
		for (APIGroup group : descriptor.getPublicGroupsOfVersion(version)) {
			builder.append("        this.").append(group.getName()).append(" = {\r\n");

			for (APIMethod method : group.getMethodsOfVersion(version)) {
				List<APIParameter> allParameters = method.getParameters();
				List<APIParameter> requestParameters = method.getRequestParameters();
				
				builder.append("            ").append(method.getName()).append(": function(");
				// The signature lists every parameter and then `callback`, for example
				// `(id,name,callback)`. A method with no parameters gets only `(callback)`.
				if (!allParameters.isEmpty()) {
					builder.append(PARAMETER_JOINER.join(allParameters.stream().map(parameter -> parameter.getName()).iterator()))
						.append(",callback");
				} else {
					builder.append("callback");
				}

				builder.append(")\r\n")
					.append("            {\r\n")
					.append("                return ajax({\r\n")
					.append("                    verb: '").append(method.getMethod().toUpperCase()).append("',\r\n")
					.append("                    url: ").append(_owner.encodeURL(group, method, "")).append(",\r\n")
					.append("                    data: ").append(_owner.encodeData(requestParameters, "")).append(",\r\n")
					.append("                    callback: callback,\r\n")
					.append("                    async: typeof callback != 'undefined',\r\n")
					.append("                });\r\n")
					.append("            },\r\n")
					.append("        \r\n");
			}
			
			builder.append("        };\r\n\r\n");
		}
		
		// Closes the returned constructor and then the outer self-invoking function.
		builder.append("    };\r\n")
			.append("})();");

		return builder.toString();
	}

	/**
	 * Uses Java identifier rules: `1api` is rejected at its first character, `$api` is accepted,
	 * and ignorable control characters are rejected anywhere in the name.
	 */
	private static boolean isIdentifier(String name) {
		if (name.isEmpty() || !Character.isJavaIdentifierStart(name.charAt(0))) {
			return false;
		}
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (!Character.isJavaIdentifierPart(c) || Character.isIdentifierIgnorable(c)) {
				return false;
			}
		}
		return true;
	}

	private static String escapeStringLiteral(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == '.' || c == ':' || c == '/' || c == '-' || c == '_') {
				escaped.append(c);
			} else {
				escaped.append(String.format("\\u%04x", (int) c));
			}
		}
		return escaped.toString();
	}
}
