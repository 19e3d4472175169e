/*
 * Runs a live preview of one capture device as a media graph, with the device as the source and
 * RTMP or WebM stream outputs attached. A Guava loading cache keyed by sanitized device ID holds
 * the shared state: switchStream asks the cache, and on a miss its loader closes every open
 * preview, looks up the device, builds the graph, registers a stream group with StreamProxy and
 * starts capture. An optional single-thread reaper periodically closes previews whose default
 * stream has not been accessed within the plugin's stale timeout. Closing a preview stops its
 * session, if its capture module is running, before the group is removed and the cache entry
 * invalidated.
 */
package com.obmevan.agents.hardware.live_device_preview_plugin.proxies;

import com.obmevan.agents.bridge.model.GraphBuilder;
import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.obmevan.agents.configuration_module.model.proxies.EnvironmentProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.CaptureSessionProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.DeviceProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.MediaProcessingProxy;
import com.obmevan.agents.configuration_module.model.vos.capture.legacy.AudioDeviceVO;
import com.obmevan.agents.configuration_module.model.vos.capture.legacy.DeviceVO;
import com.obmevan.agents.configuration_module.model.vos.capture.legacy.VideoDeviceVO;
import com.obmevan.agents.hardware.live_device_preview_plugin.LiveDevicePreviewPlugin;
import com.obmevan.agents.hardware.live_device_preview_plugin.helpers.CWSHelper;
import com.obmevan.agents.hardware.live_device_preview_plugin.helpers.RTMPHelper;
import com.obmevan.agents.hardware.live_device_preview_plugin.vos.Stream;
import com.obmevan.share.processor.data_provider.elements.AudioFormat;
import com.obmevan.share.processor.data_provider.elements.VideoFrame;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.awt.Dimension;
import java.beans.ConstructorProperties;
import java.io.File;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.RequiredArgsConstructor;
import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class DeviceWebStreamProxy extends Proxy
{
    public static final String NAME = DeviceWebStreamProxy.class.getSimpleName();
    private static final Logger LOGGER = Logger.getLogger(DeviceWebStreamProxy.NAME);

    public static final Dimension THUMBNAIL_SIZE = new Dimension(150, 115);
    private static final Dimension DEFAULT_RESOLUTION = new Dimension(640, 480);

    /**
     * The cache has no expiry or size bound, so entries leave only through invalidate in
     * removePreviewStream. When the loader returns null, Guava throws InvalidCacheLoadException
     * and stores nothing, which switchStream turns into a null result.
     */
    private final LoadingCache<String, DevicePreviewStream> _previewSessions = CacheBuilder
        .newBuilder()
        .build(new CacheLoader<String, DevicePreviewStream>()
        {
            @Override
            public DevicePreviewStream load(String deviceId) throws Exception
            {
                // Only one preview session is kept open at a time.
                closeAllPreviewSessions();

                // An unknown device ID yields null here, so no preview is created for it.
                final DeviceProxy deviceProxy = (DeviceProxy) getFacade().retrieveProxy(DeviceProxy.NAME);
                final DeviceVO device = deviceProxy.getDevice(deviceId);
                if (device != null)
                {
                    return createPreviewSessionForDevice(device);
                }
                else
                {
                    return null;
                }
            }
        });

    private final RTMPHelper _rtmpHelper;
    private final CWSHelper _cwsHelper;
    /**
     * The executor is created even when the reaper is disabled, and onRemove shuts it down.
     */
    private final ScheduledExecutorService _inactivePreviewReaper = Executors.newSingleThreadScheduledExecutor();

    public DeviceWebStreamProxy(LiveDevicePreviewPlugin plugin,
                                RTMPHelper injectedRtmpHelper,
                                CWSHelper injectedCwsHelper,
                                boolean injectedEnablePreviewReaper)
    {
        super(NAME, null);

        _rtmpHelper = injectedRtmpHelper;
        _cwsHelper = injectedCwsHelper;

        if (injectedEnablePreviewReaper)
        {
            _inactivePreviewReaper.scheduleAtFixedRate(() ->
            {
                // The cutoff is now minus the stale timeout in epoch milliseconds. For example,
                // with a 30000 ms timeout at time 100000 the cutoff is 70000, so a stream last
                // accessed at 65000 is reaped.
                findStalePreviewStreamsSinceLastAccess(Instant.now().minus(
                    plugin.getStaleClientTimeoutMillis(), ChronoUnit.MILLIS).toEpochMilli()).forEach((key, value) ->
                {
                    LOGGER.log(Level.INFO, "Reaping inactive device live preview for [{0}]", key);
                    // Closing comes first because removePreviewStream invalidates the entry and
                    // needs it to find the group.
                    closePreviewStream(value);
                    removePreviewStream(key);
                });
            }, plugin.getReaperIntervalMillis(), plugin.getReaperIntervalMillis(), TimeUnit.MILLISECONDS);
        }
    }

    /**
     * A device whose ID is already cached gets its existing group back without a restart.
     * Otherwise the loader builds a new preview. The resolution argument plays no part in the
     * result.
     */
    public Stream.Group switchStream(DeviceVO device, Dimension injectedResolution)
    {
        LOGGER.log(Level.INFO, "switchStream({0})", device);
        try
        {
            return _previewSessions.getUnchecked(device.getSanitizedID()).getStreamGroup();
        }
        catch (CacheLoader.InvalidCacheLoadException noPreview)
        {
            // an unknown device, or a capture is running
            return null;
        }
    }

    @Override
    public void onRemove()
    {
        // Only the reaper stops here, and any open previews keep running.
        _inactivePreviewReaper.shutdownNow();
    }

    public void closeAllPreviewSessions()
    {
        // Each entry is stopped first, then unregistered from StreamProxy and invalidated.
        _previewSessions.asMap().forEach((key, value) ->
        {
            closePreviewStream(value);
            removePreviewStream(key);
        });
    }

    private Map<String, DevicePreviewStream> findStalePreviewStreamsSinceLastAccess(long injectedNotAccessedSince)
    {
        // The matches are collected into a new map, so the reaper acts on a snapshot rather than
        // the live cache view.
        return _previewSessions.asMap().entrySet().stream()
            .filter((e) -> e.getValue() != null)
            .filter((e) -> e.getValue().getStreamGroup().getDefaultStream().getLastAccess() < injectedNotAccessedSince)
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    private void closePreviewStream(DevicePreviewStream injectedPreviewStream)
    {
        final MediaProcessingModule.Session session = injectedPreviewStream.getSession();
        // A session whose capture module has already stopped is left alone, and stop() is awaited
        // so the graph is down before its group is removed.
        if (session.getCaptureModule().isRunning())
        {
            try
            {
                session.stop().get();
            }
            catch (InterruptedException exception)
            {
                // Restores the interrupt flag that get() cleared, so callers up the stack can
                // still see it.
                Thread.currentThread().interrupt();
                sendNotification("HANDLE_EXCEPTION", exception);
            }
            catch (ExecutionException exception)
            {
                sendNotification("HANDLE_EXCEPTION", exception);
            }
        }
    }

    private void removePreviewStream(String injectedKey)
    {
        final StreamProxy streamProxy = (StreamProxy) getFacade().retrieveProxy(StreamProxy.NAME);
        // A key already invalidated is ignored, so removing the same key twice does nothing.
        final DevicePreviewStream previewStream = _previewSessions.getIfPresent(injectedKey);
        if (previewStream == null)
        {
            return;
        }

        streamProxy.removeGroup(previewStream.getStreamGroup().getID());
        _previewSessions.invalidate(injectedKey);
    }

    private DevicePreviewStream createPreviewSessionForDevice(DeviceVO injectedDevice)
    {
        final MediaProcessingProxy media = (MediaProcessingProxy) getFacade().retrieveProxy(MediaProcessingProxy.NAME);
        final CaptureSessionProxy capture = (CaptureSessionProxy) getFacade().retrieveProxy(CaptureSessionProxy.NAME);
        final EnvironmentProxy environment = (EnvironmentProxy) getFacade().retrieveProxy(EnvironmentProxy.NAME);

        // No preview is built while a capture is running, and the null makes switchStream return
        // null.
        if (capture.isCapturing())
        {
            return null;
        }

        // Each device gets its graph under the storage directory at streams/<sanitized ID>.
        final GraphBuilder.Graph graph = media.getGraphBuilder().get(
            new File(
                environment.getStorageDirPath().getAbsoluteFile() +
                    File.separator + "streams" +
                    File.separator + injectedDevice.getSanitizedID()
            ));

        // The graph is made before any node is added to it.
        graph.make();

        GraphBuilder.Graph.Node videoSource = null, audioSource = null;
        VideoFrame videoConfig = null;
        AudioFormat audioConfig = null;

        // Any device that is not a VideoDeviceVO is handled as an audio device.
        if (injectedDevice instanceof VideoDeviceVO)
        {
            final VideoDeviceVO videoDevice = (VideoDeviceVO) injectedDevice;

            // Video previews always use the fixed 640x480 default size.
            videoConfig = new VideoFrame().setSize(DEFAULT_RESOLUTION.width, DEFAULT_RESOLUTION.height);
            videoSource = graph
                .add(videoDevice.getPluginID())
                .linkParents(0)
                .configure(ImmutableMap
                    .<String, Map<String, Object>>builder()
                    .put("device", videoDevice.getConfigStructure())
                    .build());
        }
        else
        {
            final AudioDeviceVO audioDevice = (AudioDeviceVO) injectedDevice;

            audioConfig = new AudioFormat(44100, 1, 50000, true);
            audioSource = graph
                .add(audioDevice.getPluginID())
                .linkParents(0)
                .configure(ImmutableMap
                    .<String, Map<String, Object>>builder()
                    .put("device", audioDevice.createConfiguration())
                    .build());
        }

        final String streamId = injectedDevice.getSanitizedID();
        // The nanoTime suffix gives each preview session its own stream ID, such as
        // "cam1-123456789", while the group keeps the plain device ID.
        final String uniqueStreamId = streamId + "-" + System.nanoTime();
        final List<String> streamFormats = Lists.newArrayList();

        // RTMP is attached only when an audio source exists, and WebM only when a video source
        // exists, so each device gets at most one format. The list stays empty if the matching
        // helper is absent or unavailable.
        if (_rtmpHelper != null && _rtmpHelper.isPluginAvailable() && audioSource != null)
        {
            // attachStream returns a Guava Optional, and the format name is recorded only when a
            // node was actually attached.
            _rtmpHelper.attachStream(graph, uniqueStreamId, videoConfig, audioConfig, videoSource, audioSource).toJavaUtil()
                .ifPresent(n -> streamFormats.add("rtmp"));
        }

        if (_cwsHelper != null && _cwsHelper.isPluginAvailable() && videoSource != null)
        {
            _cwsHelper.attachStream(graph, uniqueStreamId, videoConfig, audioConfig, videoSource, audioSource).toJavaUtil()
                .ifPresent(n -> streamFormats.add("webm"));
        }

        try
        {
            final StreamProxy streamProxy = (StreamProxy) getFacade().retrieveProxy(StreamProxy.NAME);
            final Stream.Group group = new Stream.Group(streamId);

            group.setDefaultStream(new Stream(streamId, uniqueStreamId, injectedDevice.getPrettyName(), DEFAULT_RESOLUTION, streamFormats));
            // The group is registered before capture starts, so clients can look it up while the
            // session comes up.
            streamProxy.addGroup(group);

            // Blocks until capture has started, then pairs the group with the running session for
            // the cache.
            return new DevicePreviewStream(group, graph.startCapture().get());
        }
        catch (InterruptedException | ExecutionException exception)
        {
            ((StreamProxy) getFacade().retrieveProxy(StreamProxy.NAME)).removeGroup(streamId); // no session behind it
            // This escapes the loader, so getUnchecked raises it as an unchecked execution
            // exception, which switchStream does not catch.
            throw new RuntimeException(exception);
        }
    }

    /**
     * Holds the two things a close needs: the group to unregister and the session to stop.
     */
    @Data
    @RequiredArgsConstructor(onConstructor_ = {@ConstructorProperties({"streamGroup", "session"})})
    private static class DevicePreviewStream
    {
        private final Stream.Group _streamGroup;
        private final MediaProcessingModule.Session _session;
    }
}
