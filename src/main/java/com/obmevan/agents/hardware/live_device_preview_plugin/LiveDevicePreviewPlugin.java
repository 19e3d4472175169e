/*
 * Connects a live device preview feature to its host. On load it reads the preview reaper
 * settings, registers three proxies with the PureMVC facade, and points its RTMP and CWS helpers
 * at streamer plugins found by the media processing module. Observer methods add HTTP services
 * when a web server is announced, build an API, re-point the helpers when processor plugins are
 * found, and close all device preview sessions on detection start (unless vetoed), module death or
 * capture session construction. The processor services answer availability and configuration
 * queries from plugin settings, built-in defaults and the helpers' plugin state. The injected
 * _info and _facade must be set before onLoad runs.
 */
package com.obmevan.agents.hardware.live_device_preview_plugin;

import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.obmevan.agents.configuration_module.model.interfaces.Observer;
import com.obmevan.agents.configuration_module.model.interfaces.Plugin;
import com.obmevan.agents.configuration_module.model.proxies.capture.MediaProcessingProxy;
import com.obmevan.agents.configuration_module.model.vos.events.internal.CaptureSessionConstructionEvent;
import com.obmevan.agents.configuration_module.model.vos.events.internal.DetectionBeginEvent;
import com.obmevan.agents.configuration_module.model.vos.events.internal.MediaProcessingModuleDeathEvent;
import com.obmevan.agents.configuration_module.model.vos.events.internal.ProcessorPluginsFoundEvent;
import com.obmevan.agents.configuration_module.model.vos.plugin.PluginInfo;
import com.obmevan.agents.hardware.api.vos.events.BuildAPIEvent;
import com.obmevan.agents.hardware.live_device_preview_plugin.api.LiveStreamViewerAPI;
import com.obmevan.agents.hardware.live_device_preview_plugin.helpers.CWSHelper;
import com.obmevan.agents.hardware.live_device_preview_plugin.helpers.RTMPHelper;
import com.obmevan.agents.hardware.live_device_preview_plugin.proxies.DeviceWebStreamProxy;
import com.obmevan.agents.hardware.live_device_preview_plugin.proxies.RecordingLivePreviewProxy;
import com.obmevan.agents.hardware.live_device_preview_plugin.proxies.StreamProxy;
import com.obmevan.agents.hardware.live_device_preview_plugin.services.CWSStreamRedirectService;
import com.obmevan.agents.hardware.live_device_preview_plugin.services.DeviceLivePreviewService;
import com.obmevan.agents.hardware.live_device_preview_plugin.services.HtdocsWebService;
import com.obmevan.agents.hardware.live_device_preview_plugin.services.LivePreviewPlayerService;
import com.obmevan.agents.hardware.live_device_preview_plugin.services.PlayerClientPingService;
import com.obmevan.agents.hardware.live_device_preview_plugin.services.RTMPEventCallbackService;
import com.obmevan.agents.hardware.live_device_preview_plugin.services.RecordingLivePreviewService;
import com.obmevan.agents.hardware.live_device_preview_plugin.vos.Stream;
import com.obmevan.agents.hardware.web.vos.events.WebServerEvent;
import com.obmevan.share.processor.Processor;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.xeoh.plugins.base.annotations.PluginImplementation;

import org.puremvc.java.multicore.patterns.facade.Facade;

@PluginImplementation
public class LiveDevicePreviewPlugin implements Plugin {
	/**
	 * Keys read from the plugin's settings; each getter pairs a key here with a fallback in
	 * SettingDefaults.
	 */
	private static final class Settings {
		public static final String
				ENABLE_HTTP_PREVIEW = "enable-http-preview"
				, ENABLE_RTMP_PREVIEW = "enable-rtmp-preview"
				, ENABLE_RTMP_AUDIO_PREVIEW = "enable-rtmp-audio-preview"
				, ENABLE_RTMP_VIDEO_PREVIEW = "enable-rtmp-video-preview"
				, RTMP_STREAMER_PLUGIN_ID = "rtmp-streamer-plugin-id"
				, HTTP_STREAMER_PLUGIN_ID = "http-streamer-plugin-id"
				, ENABLE_PREVIEW_REAPER = "enable-preview-reaper"
				, REAPER_INTERVAL_MILLIS = "reaper-interval-millis"
				, CLIENT_PING_INTERVAL_MILLIS = "client-ping-interval-millis"
				, STALE_CLIENT_TIMEOUT_MILLIS = "stale-client-timeout-millis"
				;

	}

	/**
	 * Fallbacks used when a key is absent; with no settings at all, RTMP preview is audio only,
	 * because audio defaults to true and video to false.
	 */
	private static final class SettingDefaults {
		public static final boolean
				ENABLE_HTTP_PREVIEW = true
				, ENABLE_RTMP_AUDIO_PREVIEW = true
				, ENABLE_RTMP_VIDEO_PREVIEW = false
				;

		public static final String
				RTMP_STREAMER_PLUGIN_ID = "com.obmevan.plugins.streaming.CatturaStreamingPlugin"
				, HTTP_STREAMER_PLUGIN_ID = "com.obmevan.agent.plugin.cattura_web_streamer.CWSStreamerPlugin"
				;


		public static final boolean ENABLE_PREVIEW_REAPER = true;

		/**
		 * These resolve to 30000 ms, 2000 ms and 10000 ms respectively.
		 */
		public static final long
				REAPER_INTERVAL_MILLIS = Duration.of(30, ChronoUnit.SECONDS).toMillis()
				, CLIENT_PING_INTERVAL_MILLIS = Duration.of(2, ChronoUnit.SECONDS).toMillis()
				, STALE_CLIENT_TIMEOUT_MILLIS = Duration.of(10, ChronoUnit.SECONDS).toMillis()

				;
	}



	/**
	 * The fully qualified class name, also used as the logger name.
	 */
	public static final String NAME = LiveDevicePreviewPlugin.class.getName();

	private static final Logger LOGGER = Logger.getLogger(LiveDevicePreviewPlugin.NAME);


	/**
	 * Static and injected, so every instance and the static getInfo share one PluginInfo; the
	 * instance methods below read settings through it.
	 */
	@Plugin.Inject.Info
	private static PluginInfo _info;
	@Plugin.Inject.Facade
	private Facade _facade;

	/**
	 * One instance of each helper is passed to the proxies, web services and player service, so
	 * the plugin set later by refreshStreamerPlugins is seen by all of them.
	 */
	private final RTMPHelper _rtmpHelper = new RTMPHelper();
	private final CWSHelper _cwsHelper = new CWSHelper();

	public static PluginInfo getInfo () {
		return _info;
	}



	@Plugin.On.Load
	public void onLoad() {
		LiveDevicePreviewPlugin.LOGGER.info("Cattura CaptureCast Pro Live Device Preview Plugin loaded");

		// Read once at load and handed to both preview proxies, so changing enable-preview-reaper
		// afterwards does not reach them.
		boolean enablePreviewReaper =
				_info.getSettings()
						.getBoolean(Settings.ENABLE_PREVIEW_REAPER)
						.or(SettingDefaults.ENABLE_PREVIEW_REAPER)
				;

		if (enablePreviewReaper) {
			_info.getLogger().log(
					Level.INFO
					, "Preview reaper is -enabled- (To disable it, set enable-preview-reaper to false in plugin config)"
			);

			// Values come from the getters, so the log shows the configured intervals or the
			// defaults.
			_info.getLogger().log(
					Level.INFO
					, "Preview reaper interval={0}ms; client ping interval={1}ms; stale preview timeout={2}ms"
					, new Object[]{
					this.getReaperIntervalMillis()
					, getClientPingIntervalMillis()
					, getStaleClientTimeoutMillis()
			}
			);
		}

		// The proxies are registered here before any observer method retrieves
		// DeviceWebStreamProxy by name and casts it; those lookups depend on this registration
		// having happened.
		_facade.registerProxy(new StreamProxy());
		_facade.registerProxy(
				new DeviceWebStreamProxy(this, _rtmpHelper, _cwsHelper, enablePreviewReaper)
		);
		_facade.registerProxy(
				new RecordingLivePreviewProxy(this, _rtmpHelper, _cwsHelper, enablePreviewReaper)
		);

		// Now configure the associated plugins.
		refreshStreamerPlugins();
	}

	/**
	 * Adds seven services to the web server each time the event fires, sharing the facade and
	 * helpers; the htdocs resource is served under /live-player/.
	 */
	@Observer.Observes(event = WebServerEvent.class)
	public void onWebServerCreate (WebServerEvent serverEvent) {
		// Client ping service
		serverEvent.getWebServer().add(
				new PlayerClientPingService(_facade)
		);

		// RTMP callback service
		serverEvent.getWebServer().add(
				new RTMPEventCallbackService(_facade)
		);

		// Recording preview service.
		serverEvent.getWebServer().add(
				new RecordingLivePreviewService(this, _facade)
		);

		// Device preview service
		serverEvent.getWebServer().add(
				new DeviceLivePreviewService(this, _facade)
		);

		// Live preview player service.
		serverEvent.getWebServer().add(
				new LivePreviewPlayerService(this, _rtmpHelper, _cwsHelper, _facade)
		);

		// HTTP app file service..
		serverEvent.getWebServer().add(
				new HtdocsWebService(
						_info.getResource("htdocs")
						, "/live-player/"
				)
		);

		// Cattura Web Streamer redirect service.
		serverEvent.getWebServer().add(
				new CWSStreamRedirectService(_cwsHelper)
		);

	}

	@Observer.Observes(event = BuildAPIEvent.class)
	public void onBuildAPIEvent (BuildAPIEvent event) {
		// The API object is built for its effect on the builder; no reference to it is kept.
		new LiveStreamViewerAPI(_facade, this, event.getBuilder());

	}

	@Observer.Observes(event = ProcessorPluginsFoundEvent.class)
	public void onProcessorPluginsFound (ProcessorPluginsFoundEvent event) {
		// Re-runs the helper setup, because refreshStreamerPlugins does nothing while the capture
		// module has not found plugins, as may be the case at load.
		refreshStreamerPlugins();
	}

	@Observer.Observes(event = DetectionBeginEvent.class)
	public void closeAllStreamsForRedetection (DetectionBeginEvent event) {
		DeviceWebStreamProxy deviceStreamProxy =
				(DeviceWebStreamProxy) _facade.retrieveProxy(DeviceWebStreamProxy.NAME)
				;

		// A vetoed detection leaves existing preview sessions open.
		if (!event.isVetoed())
			deviceStreamProxy.closeAllPreviewSessions();

	}

	@Observer.Observes(event = MediaProcessingModuleDeathEvent.class)
	public void onMediaProcessingModuleDeath (MediaProcessingModuleDeathEvent event) {

		DeviceWebStreamProxy deviceStreamProxy =
				(DeviceWebStreamProxy) _facade.retrieveProxy(DeviceWebStreamProxy.NAME)
				;

		// Unlike the detection handler, this closes sessions without any veto check.
		deviceStreamProxy.closeAllPreviewSessions();

	}


	@Observer.Observes(event = CaptureSessionConstructionEvent.class)
	public void closeDevicePreviewsOnCaptureStart (CaptureSessionConstructionEvent event) throws TimeoutException, InterruptedException, ExecutionException {


		DeviceWebStreamProxy deviceStreamProxy =
				(DeviceWebStreamProxy) _facade.retrieveProxy(DeviceWebStreamProxy.NAME)
				;

		// Every device preview session is closed when a capture session is constructed.
		deviceStreamProxy.closeAllPreviewSessions();

	}
	
	/*
	 ************************************************************************************************************
	 * 
	 * Processor Services
	 * 
	 ************************************************************************************************************
	 */
	@Processor.Factory.Service(
			description = "Returns true if live preview of any sort is available, whether it's RTMP or HTTP."
	)
	public boolean isLivePreviewAvailable () {
		// True when either transport's streamer plugin is available, regardless of the audio or
		// video flags.
		return (
				this.isHTTPLivePreviewAvailable() || this.isRTMPLivePreviewAvailable()
		);
	}

	@Processor.Factory.Service(
			description = "Returns the ID of either the RTMP or HTTP live streamer, whichever one is available."
	)
	public String getStreamerPluginID () {
		// RTMP is preferred; when neither transport is available this still returns the HTTP
		// streamer ID.
		if (this.isRTMPLivePreviewAvailable()) {
			return this.getRTMPStreamerPluginID();
		}

		return this.getHTTPStreamerPluginID();
	}

	@Processor.Factory.Service(
			description = "Returns true if audio live preview is available, false if it is not."
	)
	public boolean isAudioLivePreviewAvailable () {
		// Audio preview exists only over RTMP, so HTTP availability is not consulted.
		return (
				this.isRTMPLivePreviewAvailable()
						&& this.isRTMPAudioLivePreviewEnabled()
		);

	}
	
	@Processor.Factory.Service(
			description = "Returns true if video live preview is available, false if it is not."
	)
	public boolean isVideoLivePreviewAvailable () {
		// Video comes from RTMP with video enabled, or from HTTP alone; for example RTMP available
		// with video off and HTTP available gives true.
		return (
				(this.isRTMPLivePreviewAvailable() && this.isRTMPVideoLivePreviewEnabled())
						|| this.isHTTPLivePreviewAvailable()
		);

	}
	
	@Processor.Factory.Service(
			description = "Returns true if audio/video live preview is available, false if it is not."
	)
	public boolean isAudioVideoLivePreviewAvailable () {
		// Combined audio and video needs RTMP available and both RTMP flags on.
		return (
				this.isRTMPLivePreviewAvailable()
				&& this.isRTMPAudioLivePreviewEnabled()
				&& this.isRTMPVideoLivePreviewEnabled()
		);

	}
	
	@Processor.Factory.Service(
			description = "Returns true if RTMP live preview is enabled, false if it is not."
	)
	public boolean isRTMPLivePreviewEnabled () {
		// Enabled if either RTMP media kind is enabled, which is true with default settings
		// because audio defaults to true.
		return (
				this.isRTMPAudioLivePreviewEnabled() || this.isRTMPVideoLivePreviewEnabled()
		);
	}
	
	@Processor.Factory.Service(
			description = "Returns true if RTMP audio live preview is enabled, false if it is not."
	)
	public boolean isRTMPAudioLivePreviewEnabled () {
		// enable-rtmp-preview, when set, overrides the per-kind key; for example
		// enable-rtmp-preview=false with enable-rtmp-audio-preview=true yields false, and only
		// when neither key is set does the default true apply.
		return _info.getSettings()
				.getBoolean(Settings.ENABLE_RTMP_PREVIEW)
				.or(_info.getSettings().getBoolean(Settings.ENABLE_RTMP_AUDIO_PREVIEW))
				.or(SettingDefaults.ENABLE_RTMP_AUDIO_PREVIEW);
	}

	@Processor.Factory.Service(
			description = "Returns true if RTMP video live preview is enabled, false if it is not."
	)
	public boolean isRTMPVideoLivePreviewEnabled () {
		// Same precedence as the audio flag; with neither key set this falls back to false.
		return _info.getSettings()
				.getBoolean(Settings.ENABLE_RTMP_PREVIEW)
				.or(_info.getSettings().getBoolean(Settings.ENABLE_RTMP_VIDEO_PREVIEW))
				.or(SettingDefaults.ENABLE_RTMP_VIDEO_PREVIEW);
	}
	
	@Processor.Factory.Service(
			description = "Returns the ID of the plugin used to construct RTMP preview streams."
	)
	public String getRTMPStreamerPluginID () {
		// The configured RTMP streamer ID, or the built-in default class name when unset.
		return this._info.getSettings().getString(
				LiveDevicePreviewPlugin.Settings.RTMP_STREAMER_PLUGIN_ID
		).or(SettingDefaults.RTMP_STREAMER_PLUGIN_ID);
	}

	@Processor.Factory.Service(
			description = "Returns true if RTMP live preview is available, false if it is not. Note that "
					+ "RTMP live preview requires Flash currently."
	)
	public boolean isRTMPLivePreviewAvailable () {
		// Depends only on the helper's plugin; refreshStreamerPlugins sets that plugin only when
		// RTMP preview is enabled.
		return _rtmpHelper.isPluginAvailable();
	}
	
	@Processor.Factory.Service(
			description = "Returns the port that the live preview service is available on."
	)
	public int getRTMPStreamPort () {
		// The port is whatever the RTMP helper reports for its current plugin.
		return _rtmpHelper.getPort();
	}

	@Processor.Factory.Service(
			description = "Returns true if HTTP live preview is enabled, false if it is not."
	)
	public boolean isHTTPLivePreviewEnabled () {
		// Defaults to true, so HTTP preview is enabled unless the setting says otherwise.
		return (
				this._info.getSettings()
						.getBoolean(Settings.ENABLE_HTTP_PREVIEW)
						.or(SettingDefaults.ENABLE_HTTP_PREVIEW)
		);
	}
	
	@Processor.Factory.Service(description = "Returns the ID of the plugin used to construct HTTP (non-Flash) live preview streams.")
	public String getHTTPStreamerPluginID () {
		// The configured HTTP streamer ID, or the built-in default class name when unset.
		return this._info.getSettings()
				.getString(Settings.HTTP_STREAMER_PLUGIN_ID)
				.or(SettingDefaults.HTTP_STREAMER_PLUGIN_ID)
				;
	}
	
	@Processor.Factory.Service(description = "Returns true if HTTP (non-Flash) live preview is available, false if it is not.")
	public boolean isHTTPLivePreviewAvailable () {
		// Mirrors the RTMP check, using the CWS helper set during refreshStreamerPlugins.
		return _cwsHelper.isPluginAvailable();
	}
	
	@Processor.Factory.Service(description = "Returns the port that the HTTP (non-Flash) live preview service is available on.")
	public int getHTTPStreamPort () {
		// The port is whatever the CWS helper reports for its current plugin.
		return _cwsHelper.getPort();
	}

	@Processor.Factory.Service(description = "Returns an object describing all of the streams associated with a given id.")
	public List<Stream> getStreamsFor (
			@Processor.Factory.Service.Parameter(name = "id")
			String id
	) {
		// StreamProxy is registered in onLoad, so this lookup assumes the plugin has loaded.
		StreamProxy streamProxy =
				(StreamProxy) _facade.retrieveProxy(StreamProxy.NAME);

		Stream.Group group = streamProxy.getGroup(id);
		if (group == null) {
			// An unknown id yields the raw shared empty list rather than null.
			return Collections.EMPTY_LIST;
		}

		// The list comes from a second lookup of the same group.
		return streamProxy.getGroup(id).getStreams();
	}


	/*
	 ************************************************************************************************************
	 * 
	 * Public API
	 * 
	 ************************************************************************************************************
	 */
	public long getReaperIntervalMillis () {
		// A configured long overrides the default; with no setting this returns 30000.
		return this._info.getSettings()
				.getLong(Settings.REAPER_INTERVAL_MILLIS)
				.or(SettingDefaults.REAPER_INTERVAL_MILLIS)
				;
	}

	public long getClientPingIntervalMillis () {
		// With no setting this returns 2000.
		return this._info.getSettings()
				.getLong(Settings.CLIENT_PING_INTERVAL_MILLIS)
				.or(SettingDefaults.CLIENT_PING_INTERVAL_MILLIS)
				;
	}

	public long getStaleClientTimeoutMillis () {
		// With no setting this returns 10000.
		return this._info.getSettings()
				.getLong(Settings.STALE_CLIENT_TIMEOUT_MILLIS)
				.or(SettingDefaults.STALE_CLIENT_TIMEOUT_MILLIS)
				;
	}

	

	
	/*
	 ************************************************************************************************************
	 * 
	 * Helpers
	 * 
	 ************************************************************************************************************
	 */
	private void refreshStreamerPlugins () {
		// Called from onLoad and on ProcessorPluginsFoundEvent; requires MediaProcessingProxy to
		// be registered and to have a capture module.
		MediaProcessingProxy mediaProcessingProxy =
				(MediaProcessingProxy) _facade.retrieveProxy(MediaProcessingProxy.NAME);

		MediaProcessingModule module =
				mediaProcessingProxy.getCaptureModule();

		// Until the module reports found plugins both helpers are left untouched, so availability
		// answers keep their previous state.
		if (!module.hasFoundPlugins()) {
			return;
		}

		// Setup Streaming helper stuff.
		if (this.isRTMPLivePreviewEnabled()) {
			// Whatever the module returns for the ID is handed to the helper, and the helper's
			// isPluginAvailable then decides whether a warning is logged.
			_rtmpHelper.setPlugin(module.getPlugin(getRTMPStreamerPluginID()));
			_rtmpHelper.setAudioEnabled(isRTMPAudioLivePreviewEnabled());
			_rtmpHelper.setVideoEnabled(isRTMPVideoLivePreviewEnabled());

			if (!_rtmpHelper.isPluginAvailable()) {
				LiveDevicePreviewPlugin.LOGGER.log(
						Level.WARNING
						, "RTMP Streaming plugin `{0}` is not available. There will be no RTMP live previews."
						, this.getRTMPStreamerPluginID()
				);
			}
		} else {
			// When RTMP is disabled the helper's plugin is not changed, so an earlier assignment
			// stays in place.
			LiveDevicePreviewPlugin.LOGGER.log(
					Level.WARNING
					, "RTMP Live Preview is not enabled. There will be no RTMP live previews."
					, this.getRTMPStreamerPluginID()
			);
		}

		// Setup HTTP Streaming helper stuff.
		if (this.isHTTPLivePreviewEnabled()) {
			// HTTP setup runs independently of the RTMP branch, so both transports can be
			// configured at once.
			_cwsHelper.setPlugin(module.getPlugin(getHTTPStreamerPluginID()));
			if (!_cwsHelper.isPluginAvailable()) {
				LiveDevicePreviewPlugin.LOGGER.log(
						Level.WARNING
						, "Cattura Web Streamer plugin `{0}` is not available. There will be no HTML5 live previews."
						, this.getHTTPStreamerPluginID()
				);
			}
		} else {
			// When HTTP is disabled the CWS helper's plugin is likewise not changed.
			LiveDevicePreviewPlugin.LOGGER.log(
					Level.WARNING
					, "Cattura Web Streamer is not enabled. There will be no HTML5 live previews."
					, this.getRTMPStreamerPluginID()
			);
		}

	}

}
