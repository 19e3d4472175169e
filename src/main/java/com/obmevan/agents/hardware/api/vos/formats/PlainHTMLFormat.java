/*
 * Renders a human-readable HTML page for one API version. For each public group of that version it
 * writes a heading and description, then each method of that version with its endpoint, verb, auth
 * requirement and parameter lists. When FORMATS contains the key "javascript", it also appends a
 * script tag that loads the JavaScript client from the host, plus a live viewer for the event
 * stream.
 */
package com.obmevan.agents.hardware.api.vos.formats;

import com.obmevan.agents.hardware.api.vos.APIBuilder;
import com.obmevan.agents.hardware.api.vos.APIBuilder.APIGroup;
import com.obmevan.agents.hardware.api.vos.APIBuilder.APIMethod;
import com.obmevan.agents.hardware.api.vos.APIBuilder.APIParameter;
import com.obmevan.agents.hardware.api.vos.APIDescriptionFormat;
import com.obmevan.agents.hardware.api.vos.version.Version;

import java.util.Map;

public class PlainHTMLFormat implements APIDescriptionFormat {

    @Override
    public String contentType() {
        return "text/html";
    }

    @Override
    public String describe(APIBuilder descriptor, Version version, String host, Map<String, Object> options) {
        StringBuilder builder = new StringBuilder();

        builder.append("<html><head><title>Cattura CaptureCast REST API Documentation</title></head><body>");

        for (APIGroup group : descriptor.getPublicGroupsOfVersion(version)) {
            builder.append("<h2>").append(group.getTitle()).append("</h2>");
            builder.append("<i>").append(group.getDescription()).append("</i><br /><br />");

            for (APIMethod method : group.getMethodsOfVersion(version)) {
                builder.append("<h3>").append(method.getName()).append("</h3>");
                builder.append("<i>").append(method.getDescription()).append("</i><br /><br />");
                builder.append("<b>Endpoint: </b> ").append(method.getSimplifiedURI()).append("<br />");
                builder.append("<b>Verb: </b> ").append(method.getMethod()).append("<br />");

                // The "Requires" line appears only for methods that need auth.
                if (method.requiresAuth())
                    builder.append("<b>Requires: </b> ").append(method.getAuthDescription()).append("<br />");

                // The heading and list are always written, so a method with no URL parameters gets
                // an empty <ul></ul>.
                builder.append("<b>URL Parameters: </b><ul>");
                for (APIParameter param : method.getURLParameters())
                    builder.append("<li>").append(param.getType()).append(" <var>").append(param.getName()).append("</var>: ").append(param.getDescription()).append("</li>");
                builder.append("</ul>");

                builder.append("<b>Post/Query Parameters: </b><ul>");
                // Only optional parameters show a default. A default of 10 renders as " (default
                // value: 10)", and a null default renders as "null" through string concatenation.
                for (APIParameter param : method.getRequestParameters())
                    builder.append("<li>").append(param.getType()).append(" <var>").append(param.getName()).append("</var>: ").append(param.getDescription()).append(param.isOptional() ? " (default value: " + param.getDefault() + ")" : "").append("</li>");
                builder.append("</ul>");
            }
        }

        // The client script and the event viewer are emitted only under this condition; the method
        // documentation above is written in every case.
        if (FORMATS.containsKey("javascript")) {
            builder.append("<script type='text/javascript' src='http://").append(host).append("/api/describe/javascript'></script>");

            builder.append("<h2>Event Stream</h2>\r\n")
                    .append("<b>Endpoint:</b> /api/events\r\n");

            builder.append("<hr />\r\n")
                    .append("<textarea readonly='readonly' id='events' style='width: 100%; height: 200px;'></textarea>");

            // Opens an EventSource on /api/events and appends each message event, passed through
            // JSON.stringify and followed by CRLF, to the read-only textarea above.
            builder.append("<script type='text/javascript'>")
                    .append("var eventSource = new EventSource('http://").append(host).append("/api/events');\r\n")
                    .append("eventSource.onmessage = function (event) {\r\n")
                    .append("    document.getElementById('events').value += JSON.stringify(event) + \"\\r\\n\";\r\n")
                    .append("};\r\n")
                    .append("</script>");
        }

        // The closing tags are appended last, after the optional script section.
        return builder.append("</body></html>").toString();
    }

}
