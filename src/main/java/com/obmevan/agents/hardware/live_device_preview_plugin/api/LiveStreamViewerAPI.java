/*
 * Publishes live preview streams through API methods registered under the "liveStreamViewer"
 * group, each fetching its proxies from the PureMVC facade on every call. The GET methods only
 * read an existing stream group from StreamProxy, keyed by the running capture's media package ID
 * or by a device's sanitized ID. The POST methods instead ask DeviceWebStreamProxy to switch a
 * device to a fixed 640x480 stream and return the group it yields. Every method turns a found
 * group into a StreamGroup value object and throws NotFoundException when none exists.
 */
package com.obmevan.agents.hardware.live_device_preview_plugin.api;

import com.obmevan.agents.configuration_module.model.proxies.capture.CaptureStateProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.DeviceProxy;
import com.obmevan.agents.configuration_module.model.vos.capture.legacy.DeviceVO;
import com.obmevan.agents.hardware.api.exceptions.NotFoundException;
import com.obmevan.agents.hardware.api.vos.APIBuilder;
import com.obmevan.agents.hardware.api.vos.annotations.API;
import com.obmevan.agents.hardware.api.vos.version.Version;
import com.obmevan.agents.hardware.live_device_preview_plugin.LiveDevicePreviewPlugin;
import com.obmevan.agents.hardware.live_device_preview_plugin.proxies.DeviceWebStreamProxy;
import com.obmevan.agents.hardware.live_device_preview_plugin.proxies.StreamProxy;
import com.obmevan.agents.hardware.live_device_preview_plugin.vos.Stream;
import com.obmevan.share.utils.data_structures.Tuple;

import java.awt.Dimension;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.experimental.Accessors;
import org.puremvc.java.multicore.patterns.facade.Facade;

public class LiveStreamViewerAPI {
	/**
	 * The first %s gets the device's pretty name and the second its raw name, which the message
	 * shows as the id; all four device methods share this text.
	 */
	private final static String NO_PREVIEW_DEVICE = "No preview available for device \"%s\" (id: %s). You may need to create one.";
	private final LiveDevicePreviewPlugin _plugin;
	private final Facade _facade;

	public LiveStreamViewerAPI (Facade facade, LiveDevicePreviewPlugin plugin,
	                            APIBuilder builder) {
		_plugin = plugin;
		_facade = facade;

		// The group is versioned 1.1, and addMethodsFrom(this) hands this instance to the builder
		// so its annotated methods can be exposed.
		builder
			.group("liveStreamViewer", "Live Stream Viewer API", "API for Live Stream Viewer plugin", Version.make (1, 1))
			.addMethodsFrom (this);
	}

	/**
	 * With the "_" prefix, Lombok generates getters without the underscore, such as getTitle() and
	 * getPlayer().
	 */
	@Data
	@Accessors (prefix = {"_"})
	public static class StreamVO {
		private final String _title;
		private final int _width, _height;
		private final List<String> _formats;
		private final String _player;

		StreamVO (Stream.Group owner, Stream stream) {
			_title = stream.getTitle ();
			_width = stream.getWidth ();
			_height = stream.getHeight ();
			_formats = stream.getFormats ();
			// The player path nests the stream under its group; a group "g1" holding stream "s2"
			// gives "/live/g1/s2".
			_player = "/live/" + owner.getID () + "/" + stream.getID ();
		}
	}

	@Data
	@Accessors (prefix = {"_"})
	public static class StreamGroup {
		private final String _default;
		private final Map<String, StreamVO> _streams;
		private final String _player;

		private StreamGroup (Stream.Group value) {
			// The group must have a default stream, since its ID is read directly with no null
			// check.
			_default = value.getDefaultStream ().getID ();
			_player = "/live/" + value.getID ();
			// Collectors.toMap throws IllegalStateException on a duplicate key, so stream IDs
			// within one group must be unique.
			_streams =
				value.getStreams ().stream ()
							.map (stream -> Tuple.TwoTuple.make (stream.getID (), new StreamVO (value, stream)))
							.collect (Collectors.toMap (Tuple.TwoTuple::first, Tuple.TwoTuple::second));
		}

		// A null group maps to empty, so each caller can turn "no group" into a NotFoundException
		// with its own message through orElseThrow.
		static Optional<StreamGroup> make (Stream.Group group) {
			if (group == null)
				return Optional.empty ();
			return Optional.of (new StreamGroup (group));
		}
	}

	@API.Method (verb = "GET", endpoint = "capture/preview", description = "Get the preview for the current running recording.")
	public StreamGroup getPreviewForCurrentRecording () throws NotFoundException {
		final StreamProxy streamProxy = (StreamProxy) _facade.retrieveProxy (StreamProxy.NAME);
		final CaptureStateProxy captureStateProxy = (CaptureStateProxy) _facade.retrieveProxy (CaptureStateProxy.NAME);
		final CaptureStateProxy.CaptureState captureState = captureStateProxy.getCaptureState ();

		// A paused capture still counts as a recording with a preview; any other state fails
		// before StreamProxy is consulted.
		if (captureState.isCapturing () || captureState.isPaused ()) {
			return StreamGroup.make (streamProxy.getGroup (captureState.getCaptureRequest ().getMediaPackageID ()))
		.orElseThrow (
			() -> new NotFoundException ("Could not find preview for recording \"" + captureState.getCaptureRequest ()
																																													 .getMediaPackageID () + "\""));
		}
		else
			throw new NotFoundException ("No preview because recorder is not recording");
	}

	@API.Method (verb = "GET", endpoint = "devices/video/{deviceId}/preview", description = "Get the preview for a video device.")
	public StreamGroup getPreviewForVideoDevice (@API.Parameter (type = "string") String deviceId) throws NotFoundException {
		final DeviceProxy deviceProxy = (DeviceProxy) _facade.retrieveProxy (DeviceProxy.NAME);
		final StreamProxy streamProxy = (StreamProxy) _facade.retrieveProxy (StreamProxy.NAME);

		DeviceVO vo = deviceProxy.getDevice (deviceId);
		// The lookup uses the device's sanitized ID, not the deviceId path parameter as given.
		return StreamGroup.make (streamProxy.getGroup (vo.getSanitizedID ()))
						.orElseThrow (() -> new NotFoundException (String.format (NO_PREVIEW_DEVICE, vo.getPrettyName (), vo.getName ())));
	}

	@API.Method (verb = "GET", endpoint = "devices/audio/{deviceId}/preview", description = "Get the preview for an audio device.")
	public StreamGroup getPreviewForAudioDevice (@API.Parameter (type = "string") String deviceId) throws NotFoundException {
		final DeviceProxy deviceProxy = (DeviceProxy) _facade.retrieveProxy (DeviceProxy.NAME);
		final StreamProxy streamProxy = (StreamProxy) _facade.retrieveProxy (StreamProxy.NAME);
		DeviceVO vo = deviceProxy.getDevice (deviceId);
		return StreamGroup.make (streamProxy.getGroup (vo.getSanitizedID ()))
						.orElseThrow (() -> new NotFoundException (String.format (NO_PREVIEW_DEVICE, vo.getPrettyName (), vo.getName ())));
	}

	@API.Method (verb = "POST", endpoint = "devices/video/{deviceId}/preview", description = "Create a preview for a video device.")
	public StreamGroup createPreviewForVideoDevice (@API.Parameter (type = "string") String deviceId) throws NotFoundException {
		final DeviceWebStreamProxy deviceWebStreamProxy = (DeviceWebStreamProxy) _facade.retrieveProxy (DeviceWebStreamProxy.NAME);
		final DeviceProxy deviceProxy = (DeviceProxy) _facade.retrieveProxy (DeviceProxy.NAME);
		DeviceVO vo = deviceProxy.getDevice (deviceId);
		// The resolution is fixed at 640x480 whatever the device supports; a null result from
		// switchStream becomes a NotFoundException.
		return StreamGroup.make (deviceWebStreamProxy.switchStream (vo, new Dimension (640, 480)))
						.orElseThrow (() -> new NotFoundException (String.format (NO_PREVIEW_DEVICE, vo.getPrettyName (), vo.getName ())));
	}

	@API.Method (verb = "POST", endpoint = "devices/audio/{deviceId}/preview", description = "Create a preview for an audio device.")
	public StreamGroup createPreviewForAudioDevice (@API.Parameter (type = "string") String deviceId) throws NotFoundException {
		final DeviceWebStreamProxy deviceWebStreamProxy = (DeviceWebStreamProxy) _facade.retrieveProxy (DeviceWebStreamProxy.NAME);
		final DeviceProxy deviceProxy = (DeviceProxy) _facade.retrieveProxy (DeviceProxy.NAME);
		DeviceVO vo = deviceProxy.getDevice (deviceId);
		// This audio variant passes the same 640x480 dimension and differs from the video one only
		// in its endpoint.
		return StreamGroup.make (deviceWebStreamProxy.switchStream (vo, new Dimension (640, 480)))
						.orElseThrow (() -> new NotFoundException (String.format (NO_PREVIEW_DEVICE, vo.getPrettyName (), vo.getName ())));
	}
}
