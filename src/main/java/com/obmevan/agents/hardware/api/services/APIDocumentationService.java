/*
 * Serves versioned API documentation pages under URIs that begin /api/<digits>/docs. A bare docs
 * root is redirected to its trailing-slash form. The remaining path is first tried as a literal
 * file for that version. Failing that, its first and second segments are looked up as a public API
 * group and as a method of that version, which picks a group or method template, or the index when
 * the path is empty. Files with the ghtml extension are rendered through the Groovy template
 * engine and other files are sent as raw bytes; unmatched URIs, ".." segments and missing files
 * fall through to the next handler.
 */
package com.obmevan.agents.hardware.api.services;

import com.obmevan.agents.configuration_module.model.vos.plugin.PluginInfo;
import com.obmevan.agents.hardware.api.vos.APIBuilder;
import com.obmevan.agents.hardware.api.vos.version.Version;
import com.obmevan.agents.hardware.web.vos.RequestResponseHelper;
import com.obmevan.agents.hardware.web.vos.TemplateEngine;
import com.obmevan.share.utils.json.parsing.JSON;
import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

public class APIDocumentationService implements HttpHandler {

    private final static Splitter PATH_SPLITTER = Splitter.on('/').omitEmptyStrings();
    /**
     * Splits on both forward slashes and backslashes, so hasParentSegment sees ".." whichever
     * separator is used, while PATH_SPLITTER splits on '/' only.
     */
    private final static Splitter SEGMENT_SPLITTER = Splitter.on(CharMatcher.anyOf("/\\")).omitEmptyStrings();
    /**
     * Anchored only at the start, so whatever follows the docs prefix is left for the path; group
     * 1 captures the version digits, e.g. 12 from /api/12/docs/capture.
     */
    private final static Pattern REGEX = Pattern.compile("^/api/(\\d+)/docs");
    private final static String INDEX = "index.ghtml";
    private final static String VIEW_GROUP = "group.ghtml";
    private final static String VIEW_METHOD = "method.ghtml";
    private final static String RESOURCES = "docs";

    private PluginInfo _info;
    private APIBuilder _api;
    private final TemplateEngine engine = new TemplateEngine.GroovyTemplateEngine();

    public APIDocumentationService(APIBuilder api, PluginInfo info){
        _api = api;
        _info = info;
    }

    @Override
    public void handleHttpRequest(HttpRequest request, HttpResponse response, HttpControl control) throws Exception {

        RequestResponseHelper helper = new RequestResponseHelper(request, response);

        String uri = helper.uri();
        Matcher matcher = REGEX.matcher(uri);

        if(!matcher.find()){
            control.nextHandler();
            return;
        }

        // When the raw request URI is exactly the matched prefix, e.g. /api/1/docs, it is answered
        // with a 302 to /api/1/docs/, so the path computed below is never taken from a bare root.
        if(request.uri().equals(matcher.group(0))) {
            response.header("Location", uri + "/").status(302).end();
            return;
        }

        final Version apiVersion = Version.make(matcher.group(1));
        // For /api/1/docs/capture/startCapture the path is "/capture/startCapture"; only %20 is
        // decoded, other escapes stay as they are.
        final String path = uri.substring(matcher.group(0).length()).replace("%20", " ");

        // Any ".." segment stops the request here, before the path is used in a resource lookup.
        if (hasParentSegment(path)) {
            control.nextHandler();
            return;
        }

        Map<String, Object> args = Maps.newLinkedHashMap();

        // A key with one value is stored as a String, a key with several as the whole List, and a
        // key with none is dropped; the linked map keeps query order for the templates.
        for(String key : request.queryParamKeys()) {
            List<String> paramsForKey = request.queryParams(key);
            if(paramsForKey.isEmpty()) continue;
            if(paramsForKey.size() == 1) args.put(key, paramsForKey.get(0));
            else args.put(key, paramsForKey);
        }

        String fileName = path;
        // A path naming a real file under the full-version docs directory is served as is,
        // skipping the group and method lookup.
        com.obmevan.agents.plugin.PluginInfo.Resource file = _info.getResource(RESOURCES, String.valueOf(apiVersion), fileName);

        if(!file.isFile()){

            final List<String> pathbits = PATH_SPLITTER.splitToList(path);
            APIBuilder.APIGroup found_group = null;
            APIBuilder.APIMethod found_method = null;

            // An empty path such as "/" selects the index template; it stays selected only when no
            // group is found.
            if (pathbits.isEmpty()) fileName = INDEX;

            if (pathbits.size() >= 1) {
                for(APIBuilder.APIGroup group : _api.getPublicGroups()) {
                    if (group.getName().equals(pathbits.get(0))) {
                        found_group = group;
                        break;
                    }
                }
            }

            // The second segment is searched only among the group's methods for this version, so a
            // method absent from that version leaves the group view selected.
            if (pathbits.size() >= 2 && found_group != null) {
                for(APIBuilder.APIMethod method : found_group.getMethodsOfVersion(apiVersion)) {
                    if (method.getName().equals(pathbits.get(1))) {
                        found_method = method;
                        break;
                    }
                }
            }

            if (found_group != null) {
                args.put("group", found_group);
                fileName = VIEW_GROUP;
            }

            // Checked after the group, so a found method overrides the group template while the
            // group stays in args for the method view.
            if (found_method != null) {
                args.put("method", found_method);
                fileName = VIEW_METHOD;
            }

            file = _info.getResource(RESOURCES, String.valueOf(apiVersion), fileName);
            // Falls back to the directory named by the version's major number when the
            // full-version directory lacks the file.
            if(!file.isFile()) file = _info.getResource(RESOURCES, String.valueOf(apiVersion.getMajor()), fileName);
        }

        if(!file.isFile()) {
            control.nextHandler();
            return;
        }

        if (file.extension().equals("ghtml"))
            response
                    .header("Content-Type", "text/html")
                    .content(
                            engine.render(file.read(), Maps.newLinkedHashMap(ImmutableMap.builder()
                                    .put("request", request)
                                    .put("plugin", _info)
                                    .put("JSON", JSON.JSON)
                                    .put("api", _api)
                                    .put("args", args)
                                    .put("version", apiVersion)
                                    .build())))
                    .end();
        else response.header("Content-Type", file.type()).content(file.readBytes()).end();
    }

    /**
     * Trims each segment before comparing, so "/a/ .. /b" also counts as containing a parent
     * segment.
     */
    private static boolean hasParentSegment(String path) {
        for (String segment : SEGMENT_SPLITTER.split(path)) {
            if (segment.trim().equals("..")) return true;
        }
        return false;
    }
}
