/*
 * Renders the HTML player page for /live/<device>[/<streamId>] when the stream proxy holds a group
 * for that device. It picks the group's default stream, or the stream named by the fourth path
 * segment. It then registers a new client on that stream under a random 32-character id and fills
 * the livestream template. The template receives the stream objects, a JSON helper, CWS and RTMP
 * availability, the CWS port, the client ping interval and the local IP. PlayerClientPingService
 * later looks clients up by id in the same way. Devices without a group, and URIs outside /live/,
 * go to the next handler.
 */
package com.obmevan.agents.hardware.live_device_preview_plugin.services;

import com.obmevan.agents.configuration_module.model.proxies.EnvironmentProxy;
import com.obmevan.agents.hardware.live_device_preview_plugin.LiveDevicePreviewPlugin;
import com.obmevan.agents.hardware.live_device_preview_plugin.helpers.CWSHelper;
import com.obmevan.agents.hardware.live_device_preview_plugin.helpers.RTMPHelper;
import com.obmevan.agents.hardware.live_device_preview_plugin.proxies.StreamProxy;
import com.obmevan.agents.hardware.live_device_preview_plugin.vos.Stream;
import com.obmevan.agents.hardware.web.vos.RequestResponseHelper;
import com.obmevan.agents.hardware.web.vos.TemplateEngine;
import com.obmevan.agents.plugin.PluginInfo;
import com.obmevan.cattura_commons.utilities.StringUtilities;
import com.obmevan.share.utils.json.parsing.JSON;
import com.google.common.base.Splitter;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.puremvc.java.multicore.patterns.facade.Facade;
import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

public class LivePreviewPlayerService implements HttpHandler {

    private static final Splitter PATH_SPLITTER = Splitter.on('/');

    private final LiveDevicePreviewPlugin _plugin;
    private final Facade                  _facade;
    private final TemplateEngine          _templateEngine;
    private final PluginInfo.Resource     _liveStreamTemplate;

    private final RTMPHelper   _rtmpHelper;
    private final CWSHelper    _cwsHelper;
    /**
     * This instance is handed to the template under the key "JSON" so the page can serialise
     * values.
     */
    private final JSON         _json = new JSON.Default();

    public LivePreviewPlayerService(final LiveDevicePreviewPlugin plugin, final RTMPHelper rtmpHelper, final CWSHelper cwsHelper, final Facade facade) {
        _liveStreamTemplate = LiveDevicePreviewPlugin.getInfo().getResource("templates", "livestream.gtmpl");
        _plugin = plugin;
        _facade = facade;
        _rtmpHelper = rtmpHelper;
        _cwsHelper = cwsHelper;
        _templateEngine = new TemplateEngine.GroovyTemplateEngine();
    }

    @Override
    public void handleHttpRequest(final HttpRequest request, final HttpResponse response, final HttpControl control) throws Exception {

        if (request.uri().startsWith("/live/")) {
            final StreamProxy streamProxy = (StreamProxy) _facade.retrieveProxy(StreamProxy.NAME);

            RequestResponseHelper helper = new RequestResponseHelper(request, response);
            final List<String> uriParts  = PATH_SPLITTER.splitToList(helper.uri());

            // The third path segment names the device; an optional fourth one names the stream.
            final String devicePath = uriParts.get(2);
            if (streamProxy.getGroup(devicePath) != null) {

                final Stream.Group streamGroup = streamProxy.getGroup(devicePath);
                Stream        stream      = streamGroup.getDefaultStream();

                if (uriParts.size() > 3) {
                    // For /live/cam0/hd the id is "hd". If the group has no stream with that id,
                    // or() keeps the default. A trailing slash, as in /live/cam0/, gives a fourth
                    // segment that is empty, so the empty id is looked up and the default is
                    // normally kept.
                    stream = streamGroup.getStreamByID(uriParts.get(3)).or(stream);
                }

                // The local IP comes from the environment proxy's network status watcher and is
                // passed to the template as localHost.
                String localHost = ((EnvironmentProxy) _facade.retrieveProxy(EnvironmentProxy.NAME))
                                      .getNetworkStatusWatcher().getLocalIP();

                // Every page load adds a fresh client to the chosen stream. Its id is what later
                // ping requests must send as clientId.
                Stream.Client streamClient = stream.addClient(StringUtilities.createRandomString(32));

                renderStream(request, response, streamGroup, stream, streamClient, localHost);
                return;
            }
        }

        control.nextHandler();
    }

    /**
     * Builds a separate helper only to compute the relative root. The linked map keeps the
     * parameters in insertion order.
     */
    private void renderStream(final HttpRequest request, final HttpResponse response, final Stream.Group streamGroup, final Stream stream, final Stream.Client streamClient, String localHost) {
        final RequestResponseHelper helper = new RequestResponseHelper(request, response);

        final Map<String, Object> parameters = Maps.newLinkedHashMap();
        parameters.put("JSON", _json);
        parameters.put("stream", stream);
        parameters.put("streamGroup", streamGroup);
        parameters.put("streamClient", streamClient);
        parameters.put("relativeRoot", helper.getRelativeRoot());
        parameters.put("cwsPort", _cwsHelper.getPort());
        parameters.put("cwsAvailable", _cwsHelper.isPluginAvailable());
        parameters.put("rtmpAvailable", _rtmpHelper.isPluginAvailable());
        // The plugin is identified to the page by its fully qualified class name.
        parameters.put("pluginId", _plugin.getClass().getName());
        parameters.put("pingIntervalMillis", _plugin.getClientPingIntervalMillis());
        parameters.put("localHost", localHost);

        // Ending the response here is why the caller returns without calling the next handler.
        response.header("Content-Type", "text/html")
                .content(_templateEngine.render(_liveStreamTemplate.read(), parameters))
                .end();
    }
}
