/*
 * Serves PNG thumbnails for video devices at /thumbnail/<device path>. The device proxy is
 * searched first with the path as given and then with a leading slash added; unknown or non-video
 * devices go to the next handler. The thumbnail file is read on a cached thread pool. Each outcome
 * is written back through control.execute, which hands the response work back to the web server's
 * handler thread.
 */
package com.obmevan.agents.hardware.ui.services;

import com.obmevan.agents.configuration_module.model.proxies.capture.DeviceProxy;
import com.obmevan.agents.configuration_module.model.vos.capture.legacy.DeviceVO;
import com.obmevan.agents.configuration_module.model.vos.capture.legacy.VideoDeviceVO;
import com.obmevan.share.utils.io.LoggingUtils;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import jodd.io.FileUtil;

import org.puremvc.java.multicore.patterns.facade.Facade;
import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

public class VideoThumbnailService implements HttpHandler {

	private Facade _facade;
	private ExecutorService _executor = Executors.newCachedThreadPool();

	public VideoThumbnailService(Facade facade) {
		_facade = facade;
	}

	@Override
	public void handleHttpRequest(HttpRequest request, HttpResponse response, HttpControl control) throws Exception {
		if (!request.uri().startsWith("/thumbnail")) {
			control.nextHandler();

			return;
		}

		DeviceProxy devices = (DeviceProxy) _facade.retrieveProxy(DeviceProxy.NAME);
		// Tracing "/thumbnail/dev/video0?s=1": removing the query and splitting with limit 3 gives
		// ["", "thumbnail", "dev/video0"], so the device path keeps its inner slashes.
		String[] uriParts = request.uri().split("[?]")[0].split("/", 3);

		// A bare "/thumbnail" or "/thumbnail?x" gives fewer than three parts, so the request is
		// passed on.
		if (uriParts.length < 3) {
			control.nextHandler();

			return;
		}

		String devicePath = uriParts[2];
		DeviceVO possibleDevice = devices.getDevice(devicePath);

		// retry with a leading slash, device paths may be stored either way
		if (!(possibleDevice instanceof VideoDeviceVO)) {
			possibleDevice = devices.getDevice("/" + devicePath);

			if (!(possibleDevice instanceof VideoDeviceVO)) {
				control.nextHandler();

				return;
			}
		}

		// An unchanging copy for the lambda to capture, since possibleDevice is reassigned above.
		DeviceVO device = possibleDevice;

		_executor.execute(() -> {
			try {
				VideoDeviceVO videoDevice = (VideoDeviceVO) device;
				
				if (videoDevice == null) {
					control.execute(() -> response.status(404).content("404: Invalid Video Device specified!").end());
					return;
				}

				// A missing thumbnail reference, or a file no longer on disk, gets a 404 naming
				// the device.
				if ((videoDevice.getThumbnail() == null) || !videoDevice.getThumbnail().exists()) {
					control.execute(() -> response.status(404).content("404: Video device " + device.getName() + " thumbnail NOT FOUND!").end());
					return;
				}

				byte[] image = FileUtil.readBytes(videoDevice.getThumbnail());

				control.execute(() -> response.header("Content-Type", "image/png").content(image).end());
			} catch (IOException ex) {
				LoggingUtils.printStackTrace(Logger.global, ex);
				control.execute(() -> response.status(404).content("404: Video device " + device.getName() + " thumbnail NOT FOUND!").end());
			}
		});
	}
}
