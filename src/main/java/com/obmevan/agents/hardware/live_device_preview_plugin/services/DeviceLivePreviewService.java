/*
 * Prepares the device web stream for a /live/<device> request. It gets the capture session, device
 * and web stream proxies from the PureMVC facade. If the device is unknown or is a video device
 * option, the request is passed on untouched. While a capture session is running, the handler ends
 * the request itself with the nostream page. Otherwise it switches the web stream to the device at
 * a fixed 640x480 and then passes the request to the next handler.
 */
package com.obmevan.agents.hardware.live_device_preview_plugin.services;

import com.obmevan.agents.configuration_module.model.proxies.capture.CaptureSessionProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.DeviceProxy;
import com.obmevan.agents.configuration_module.model.vos.capture.legacy.DeviceVO;
import com.obmevan.agents.configuration_module.model.vos.capture.legacy.VideoDeviceVO;
import com.obmevan.agents.hardware.live_device_preview_plugin.LiveDevicePreviewPlugin;
import com.obmevan.agents.hardware.live_device_preview_plugin.proxies.DeviceWebStreamProxy;
import com.obmevan.agents.hardware.web.vos.RequestResponseHelper;
import com.obmevan.agents.hardware.web.vos.TemplateEngine;
import com.obmevan.agents.plugin.PluginInfo;
import com.google.common.base.Splitter;
import com.google.common.collect.Maps;

import java.awt.Dimension;
import java.util.List;

import org.puremvc.java.multicore.patterns.facade.Facade;
import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;


public class DeviceLivePreviewService implements HttpHandler {

    /**
     * Every stream switch uses this size; nothing in the request can change it.
     */
    private static final Dimension DEFAULT_RESOLUTION = new Dimension(640, 480);
    private static final Splitter PATH_SPLITTER                = Splitter.on('/');

    private final LiveDevicePreviewPlugin _plugin;
    private final Facade                  _facade;
    private final TemplateEngine          _templateEngine;
    private final PluginInfo.Resource     _noStreamTemplate;

    public DeviceLivePreviewService(final LiveDevicePreviewPlugin plugin, final Facade facade) {
        // The template resource is looked up once at construction and read again for each request
        // made during a capture.
        _noStreamTemplate = LiveDevicePreviewPlugin.getInfo().getResource("templates", "nostream.gtmpl");
        _plugin = plugin;
        _facade = facade;
        _templateEngine = new TemplateEngine.GroovyTemplateEngine();
    }

    @Override
    public void handleHttpRequest(final HttpRequest request, final HttpResponse response, final HttpControl control) throws Exception {

        if (!request.uri().startsWith("/live/")) {
            control.nextHandler();
            return;
        }

        final CaptureSessionProxy capture = (CaptureSessionProxy) _facade.retrieveProxy(CaptureSessionProxy.NAME);
        final RequestResponseHelper  helper        = new RequestResponseHelper(request, response);
        final DeviceProxy         devices       = (DeviceProxy) _facade.retrieveProxy(DeviceProxy.NAME);
        final DeviceWebStreamProxy deviceWebStreamProxy = (DeviceWebStreamProxy) _facade.retrieveProxy(DeviceWebStreamProxy.NAME);

        // The leading slash makes the first element empty. For example, /live/cam0/hd splits to
        // ["", "live", "cam0", "hd"], so index 2 is cam0 and any later segments are ignored here.
        // A bare /live/ yields an empty device path.
        final List<String> uriParts     = PATH_SPLITTER.splitToList(helper.uri());
        final String       devicePath   = uriParts.get(2);
        final Dimension    size         = DEFAULT_RESOLUTION;
        
            DeviceVO dev = devices.getDevice(devicePath);
            // Both cases return without touching the stream, so the next handler sees the request
            // as if this one were absent.
            if (dev == null || dev instanceof VideoDeviceVO.Option) {
                // skipping when there is no device or it is a video device option
                control.nextHandler();
                return;
            }

            // During a capture the stream is not switched. The nostream template is rendered with
            // an empty parameter map, and the response is ended, which stops the handler chain.
            if(capture.isCapturing()){
                response.header("Content-Type", "text/html")
                .content(_templateEngine.render(_noStreamTemplate.read(),Maps.<String, Object>newHashMap()))
                .end();
                return;
            }
            // After the switch, the request still continues down the chain, because this handler
            // writes no response on this path.
            deviceWebStreamProxy.switchStream(dev, size);


        control.nextHandler();
    }

}
