/*
 * Builds, caches and tears down live preview streams for running recordings, keyed by media
 * package ID. For each writer node, and each integration node that takes video frames, in a
 * session's graph, it finds the audio and video parents and attaches RTMP and/or CWS streaming
 * nodes through the helpers. It then publishes the resulting Stream.Group to StreamProxy. Entries
 * are loaded lazily from CaptureStateProxy session state, or built from a given request and graph.
 * They are torn down when the session stops, or by an optional reaper when every stream in an
 * entry has gone unaccessed past the stale timeout. Teardown stops and detaches the stream nodes,
 * removes the group from StreamProxy and invalidates the cache entry.
 */
package com.obmevan.agents.hardware.live_device_preview_plugin.proxies;

import com.obmevan.agents.bridge.model.GraphBuilder;
import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.obmevan.agents.configuration_module.model.proxies.SettingsProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.CaptureStateProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.DeviceProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.MediaProcessingProxy;
import com.obmevan.agents.configuration_module.model.vos.capture.CaptureRequest;
import com.obmevan.agents.configuration_module.model.vos.capture.legacy.DeviceVO;
import com.obmevan.agents.hardware.live_device_preview_plugin.LiveDevicePreviewPlugin;
import com.obmevan.agents.hardware.live_device_preview_plugin.helpers.CWSHelper;
import com.obmevan.agents.hardware.live_device_preview_plugin.helpers.RTMPHelper;
import com.obmevan.agents.hardware.live_device_preview_plugin.vos.Stream;
import com.obmevan.cattura_commons.utilities.StringUtilities;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.AudioFormat;
import com.obmevan.share.processor.data_provider.elements.Card;
import com.obmevan.share.processor.data_provider.elements.Group;
import com.obmevan.share.processor.data_provider.elements.VideoFrame;
import com.obmevan.share.utils.data_structures.CallOnce;
import com.obmevan.share.utils.json.parsing.JSON;
import com.obmevan.share.utils.time.Time;
import com.google.common.base.Splitter;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.awt.Dimension;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class RecordingLivePreviewProxy extends Proxy
{

    public static final String NAME = RecordingLivePreviewProxy.class.getSimpleName();

    private static final Logger LOGGER = Logger.getLogger(RecordingLivePreviewProxy.NAME);

    public static final Dimension THUMBNAIL_SIZE = new Dimension(150, 115);

    /**
     * Size declared for every preview stream, and the video frame size requested from both
     * streaming helpers.
     */
    private static final Dimension DEFAULT_RESOLUTION = new Dimension(640, 480);

    /**
     * Cap applied to a stream ID before the dedupe suffix and the nanoTime suffix are appended, so
     * the final ID can be longer than this.
     */
    private static final int MAX_CWS_ID_LENGTH = 75;

    /**
     * The cache has no expiry or size bound, so entries leave only through invalidate in
     * removePreviewStream. When there is no session state or stream creation fails, the loader
     * returns null, and Guava then throws InvalidCacheLoadException to the caller.
     */
    private final LoadingCache<String, RecordingPreviewStream> _previewSessions = CacheBuilder.newBuilder()
            .build(new CacheLoader<String, RecordingPreviewStream>()
            {
                @Override
                public RecordingPreviewStream load(String mediaPackageID) throws Exception
                {
                    final CaptureStateProxy.CaptureState capture = ((CaptureStateProxy) RecordingLivePreviewProxy.this.getFacade()
                            .retrieveProxy(CaptureStateProxy.NAME)).getCaptureState();
                    // The Guava Optional is converted so that the missing-state case can fall
                    // through to orElse(null).
                    return capture.getSessionStateForMediaPackageId(mediaPackageID)
                            .toJavaUtil()
                            .map(state -> {
                                try
                                {
                                    final RecordingPreviewStream streamVO = createPreviewStreamForRecording(
                                            state.getCaptureRequest(), state.getSession().getGraph());

                                    // The stop hook is registered only on this loader path, so
                                    // entries built through the request-and-graph overload are
                                    // removed only by the reaper. The nodes are closed before the
                                    // entry is removed, because removal drops the last reference
                                    // to them.
                                    state.getSession().onSessionStop(new CallOnce.Callback((nodeState, options) -> {
                                        closePreviewStream(streamVO);
                                        removePreviewStream(mediaPackageID);
                                    }));
                                    return streamVO;
                                }
                                catch (Exception e)
                                {
                                    // Failures are reported as a notification instead of being
                                    // thrown, so the load ends with null.
                                    sendNotification("HANDLE_EXCEPTION", e);
                                }
                                return null;
                            })
                            .orElse(null);
                }
            });

    private final RTMPHelper _rtmpHelper;
    private final CWSHelper _cwsHelper;

    /**
     * A single thread runs the reaper task; onRemove shuts it down.
     */
    private final ScheduledExecutorService _inactivePreviewReaper = Executors.newSingleThreadScheduledExecutor();

    public RecordingLivePreviewProxy(LiveDevicePreviewPlugin plugin, RTMPHelper rtmpHelper, CWSHelper cwsHelper, boolean enablePreviewReaper)
    {
        super(RecordingLivePreviewProxy.NAME, null);
        this._rtmpHelper = rtmpHelper;
        this._cwsHelper = cwsHelper;

        // When enabled, the reaper first runs after one interval and then once per interval. Its
        // cutoff is now minus the stale timeout: with a 60000 ms timeout, an entry is reaped once
        // none of its streams has been accessed in the last 60 s.
        if (enablePreviewReaper)
        {
            this._inactivePreviewReaper.scheduleAtFixedRate(() -> findStalePreviewStreamsSinceLastAccess(
                    Instant.now().minus(plugin.getStaleClientTimeoutMillis(), ChronoUnit.MILLIS).toEpochMilli())
                    .forEach((key, value) ->
                    {
                        LOGGER.log(Level.INFO, "Reaping inactive recording live preview for [{0}]", key);
                        closePreviewStream(value);
                        removePreviewStream(key);
                    })
                    , plugin.getReaperIntervalMillis(), plugin.getReaperIntervalMillis(), TimeUnit.MILLISECONDS);
        }
    }

    public RecordingPreviewStream getPreviewStreamForRecording(String mediaPackageID)
    {
        try
        {
            // Loads through the cache loader on a miss, so the first call for a recording builds
            // its streams.
            return this._previewSessions.getUnchecked(mediaPackageID);
        }
        catch (CacheLoader.InvalidCacheLoadException noPreview)
        {
            // no session state for the media package, or its streams could not be made
            return null;
        }
    }

    @Override
    public void onRemove()
    {
        // Interrupts a reap that is running and cancels later ones; cached streams themselves are
        // left as they are.
        this._inactivePreviewReaper.shutdownNow();
    }

    /**
     * On a miss the streams are built directly from the given request and graph, without a
     * session-stop hook. Checked failures during creation arrive wrapped in ExecutionException.
     */
    public RecordingPreviewStream getPreviewStreamForRecording(CaptureRequest request, GraphBuilder.Graph graph) throws ExecutionException
    {
        final String mediaPackageID = request.getMediaPackageID();

        return this._previewSessions.get(mediaPackageID, () -> createPreviewStreamForRecording(request, graph));
    }

    /**
     * An entry qualifies only when all of its streams were last accessed before the timestamp.
     * allMatch is true on an empty list, so a group with no streams is always reaped.
     */
    private Map<String, RecordingPreviewStream> findStalePreviewStreamsSinceLastAccess(long timestamp)
    {
        return this._previewSessions.asMap().entrySet().stream()
                .filter(entry -> entry.getValue() != null)
                .filter(entry -> entry.getValue().getStreamGroup()
                        .getStreams().stream().allMatch(stream -> stream.getLastAccess() < timestamp))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Only nodes that are still valid are touched. Each node gets a stop event before it is
     * unlinked from its parents and removed from the graph.
     */
    private void closePreviewStream(RecordingPreviewStream streamVO)
    {
        streamVO.getNodes().stream().filter(GraphBuilder.Graph.Node::valid)
                .forEach(node -> {
                    node.transmitEvent("stop", "stop");
                    node.unlinkFrom(node.parents());
                    node.remove();
                });
    }

    /**
     * Does nothing if the entry is already gone from the cache. The group is removed by its own
     * ID, which is the media package ID given to it at creation.
     */
    private void removePreviewStream(String key)
    {
        final StreamProxy streamProxy = (StreamProxy) this.getFacade().retrieveProxy(StreamProxy.NAME);
        final RecordingPreviewStream streamVO = this._previewSessions.getIfPresent(key);

        if (streamVO == null)
        {
            return;
        }

        streamProxy.removeGroup(streamVO.getStreamGroup().getID());
        this._previewSessions.invalidate(key);
    }

    /**
     * Walks the graph's nodes and creates at most one preview stream per distinct audio/video
     * parent pair. It collects the created nodes for teardown and publishes the group. Each
     * executor task is awaited for up to 30 s; a timeout, interrupt or task failure propagates and
     * aborts the whole build.
     */
    private RecordingPreviewStream createPreviewStreamForRecording(CaptureRequest request,
                                                                   GraphBuilder.Graph graph)
            throws TimeoutException, InterruptedException, ExecutionException
    {
        final MediaProcessingProxy mediaProcessingProxy = (MediaProcessingProxy) getFacade().retrieveProxy(MediaProcessingProxy.NAME);
        final StreamProxy streamProxy = (StreamProxy) getFacade().retrieveProxy(StreamProxy.NAME);
        final String graphID = request.getMediaPackageID();
        // Bounds each wait on an executor task; it is converted to milliseconds at each get call.
        final Time.VO.Duration timeout = Time.VO.Duration.of(30L, TimeUnit.SECONDS);

        // its thread ends when idle, so nothing needs shutting it down
        final ExecutorService executor = new ThreadPoolExecutor(0, 1, 1L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), new ThreadFactoryBuilder()
                .setNameFormat("LiveDevicePreviewPlugin executor thread %d for CaptureSession \"" +
                        StringUtilities.createSafeID(request.getTitle()) + "\"")
                .setDaemon(true)
                .build());

        LOGGER.info("Configuring Web Streamer...");
        // Counts streams that pass the duplicate check; it is incremented before use, so the first
        // stream gets 1.
        int cwsNodeIndex = 0;

        final Stream.Group group = new Stream.Group(graphID);
        // Holds "audioId-videoId" keys already used in this build, so writers sharing the same
        // inputs yield one stream.
        final Set<String> addedStreamParents = Sets.newHashSet();
        // Filled on the executor thread and read here. Each task is awaited with get before this
        // thread goes on, so the two threads never use the set at the same time.
        final Set<GraphBuilder.Graph.Node> streamNodes = Sets.newHashSet();
        for (GraphBuilder.Graph.Node writerNode : graph.nodes())
        {
            final Processor.TYPE processorType = writerNode.type();
            // Integration nodes count only when their plugin lists VIDEO_FRAME among its input
            // interests.
            if (processorType == Processor.TYPE.INTEGRATION)
            {
                final MediaProcessingModule.Plugin videoOutputPlugin = mediaProcessingProxy.getCaptureModule()
                        .getPlugin(writerNode.pluginID());

                if (!videoOutputPlugin.getInputInterests().contains(Element.TYPE.VIDEO_FRAME.name()))
                    // skip integration plugins that don't consume video frames
                    continue;
            }
            else if (processorType != Processor.TYPE.WRITE)
            {
                // skip nodes that are neither writers nor integrations
                continue;
            }

            // AtomicReference holders let the executor-thread lambda set values that this thread
            // reads after get returns.
            final AtomicReference<GraphBuilder.Graph.Node> audioInput = new AtomicReference<>();
            final AtomicReference<GraphBuilder.Graph.Node> videoInput = new AtomicReference<>();
            // Each parent is checked on the executor thread. A parent that outputs both types
            // fills both slots, and a later matching parent overwrites an earlier one.
            for (GraphBuilder.Graph.Node writerInput : writerNode.parents())
            {
                executor.submit(() -> {

                    if (nodeIsInputOfType(writerInput, Element.TYPE.AUDIO_FORMAT))
                    {
                        audioInput.set(writerInput);
                    }
                    if (nodeIsInputOfType(writerInput, Element.TYPE.VIDEO_FRAME))
                    {
                        videoInput.set(writerInput);
                    }
                }).get(timeout.toMillis(), TimeUnit.MILLISECONDS);
            }

            if (audioInput.get() == null && videoInput.get() == null)
            {
                LOGGER.log(Level.INFO, "Refusing to create stream for null audio and video input.");
                continue;
            }

            // Missing inputs are written as -1: an audio node with id 4 and no video input gives
            // the key "4--1".
            final String streamParentIds = (audioInput.get() == null ? "-1" : audioInput.get().id()) + "-" +
                    (videoInput.get() == null ? "-1" : videoInput.get().id());

            if (addedStreamParents.contains(streamParentIds))
            {
                LOGGER.log(Level.INFO, "Not creating duplicate preview stream for audio node [{0}] + video node [{1}]",
                        new Object[] { audioInput.get(), videoInput.get() });
                continue;
            }

            addedStreamParents.add(streamParentIds);

            // The stream keeps the graph ID unless a source ID is resolved below, and only that
            // case makes it the group's default.
            String streamID = graphID;
            ++cwsNodeIndex;
            String sourceID = null;
            String streamTitle = request.getTitle();
            Map<String, Element> writerConfig = writerNode.config();
            // Source lookup order: a config id starting with "source:"; otherwise a "tags" list
            // containing "secondary" and a "source:" tag, where the last such tag wins; otherwise
            // the VideoFrame in the video input's "device" group. If an id key exists without the
            // prefix, tags are not consulted.
            if (writerConfig.containsKey(RecordingLivePreviewProxy.Keys.ID))
            {
                // The element's content is parsed as a JSON string; a parse failure yields null,
                // so no source is taken from it.
                final String id = JSON.JSON.parse(writerConfig.get(RecordingLivePreviewProxy.Keys.ID).to("")
                        .getContent(), String.class).or(null);

                if (id != null && id.startsWith(RecordingLivePreviewProxy.Keys.SOURCE))
                {
                    sourceID = id.substring(RecordingLivePreviewProxy.Keys.SOURCE.length());
                }
            }
            else if (writerConfig.containsKey(RecordingLivePreviewProxy.Keys.TAGS))
            {
                final String tagString = JSON.JSON.parse(writerConfig.get(RecordingLivePreviewProxy.Keys.TAGS).to("")
                        .getContent(), String.class).or(null);

                if (tagString != null)
                {
                    // Trims items and drops empty ones: " secondary, source:cam1 ,," gives
                    // ["secondary", "source:cam1"], and sourceID becomes "cam1".
                    final List<String> tags = ImmutableList.copyOf(
                            Splitter.on(',').trimResults().omitEmptyStrings().split(tagString));

                    if (tags.contains(RecordingLivePreviewProxy.Keys.SECONDARY))
                    {
                        for (String tag : tags)
                        {
                            if (tag.startsWith(RecordingLivePreviewProxy.Keys.SOURCE))
                            {
                                sourceID = tag.substring(RecordingLivePreviewProxy.Keys.SOURCE.length());
                            }
                        }
                    }
                }
            }
            else if (videoInput.get() != null && videoInput.get().config().containsKey("device"))
            {
                // Only a Group device holding a VideoFrame can supply a source ID; any other shape
                // leaves sourceID null.
                Element device = videoInput.get().config().get("device");
                if (device instanceof Group)
                {
                    Group deviceGroup = (Group) device;
                    VideoFrame video = deviceGroup.getElementOfType(VideoFrame.class).orNull();
                    if (video != null)
                    {
                        sourceID = video.getSourceID();
                    }
                }
            }

            if (sourceID != null)
            {
                // With graph ID "mp1", index 2 and source "cam1", the ID is "mp1-2-" followed by
                // the safe form of "cam1". The index is at least 1 here, so such IDs never equal
                // the graph ID.
                streamID = graphID + (cwsNodeIndex > 0 ? "-" + cwsNodeIndex : "") + "-" + StringUtilities.createSafeID(sourceID);
                // The title comes from a device alias or device name; it falls back to "Unknown
                // Device" when nothing matches.
                streamTitle = getDisplayNameForSource(sourceID);
            }

            final String truncatedStreamID = createTruncatedStreamID(streamID, group);

            final List<String> streamFormats = Lists.newArrayList();
            // RTMP is attached only when there is audio, and then also carries video if video
            // exists; CWS is attached only when there is video. Audio-only gives ["rtmp"],
            // video-only ["webm"], and both give both. A helper that returns no node adds no
            // format.
            executor.submit(() -> {

                if (audioInput.get() != null)
                {
                    _rtmpHelper.attachStream(graph, truncatedStreamID,
                            ((videoInput.get() != null) ? new VideoFrame()
                                    .setWidth(DEFAULT_RESOLUTION.width)
                                    .setHeight(DEFAULT_RESOLUTION.height) :
                                    null),
                            ((audioInput.get() != null) ? new AudioFormat() :
                                    null),
                            videoInput.get(),
                            audioInput.get()).toJavaUtil()
                            .ifPresent(node -> {
                                streamNodes.add(node);
                                streamFormats.add("rtmp");
                            });
                }

                if (videoInput.get() != null)
                {
                    _cwsHelper.attachStream(graph, truncatedStreamID,
                            ((videoInput.get() != null) ? new VideoFrame()
                                    .setWidth(DEFAULT_RESOLUTION.width)
                                    .setHeight(DEFAULT_RESOLUTION.height) :
                                    null),
                            ((audioInput.get() != null) ? new AudioFormat() :
                                    null),
                            videoInput.get(),
                            audioInput.get()).toJavaUtil()
                            .ifPresent(node -> {
                                streamNodes.add(node);
                                streamFormats.add("webm");
                            });
                }
            }).get(timeout.toMillis(), TimeUnit.MILLISECONDS);

            // The stream is added even when no helper produced a node, in which case its format
            // list is empty.
            final Stream stream = new Stream(
                    streamID,
                    truncatedStreamID,
                    streamTitle,
                    DEFAULT_RESOLUTION,
                    streamFormats
            );

            group.addStream(stream);

            // Only a stream with no resolved source keeps the graph ID and becomes the default.
            if (graphID.equals(stream.getID()))
            {
                group.setDefaultStream(stream);
            }
        }

        // Publishing puts the group into StreamProxy's map, replacing any group with the same
        // media package ID.
        streamProxy.addGroup(group);

        // When the session terminates, the group is removed from StreamProxy, but the cache entry
        // and its nodes stay until another teardown path runs.
        request.addStartCallback((startSession, startOptions) -> ((MediaProcessingModule.Session) startSession)
                .onSessionTerminated((terminatedSession, options) -> streamProxy.removeGroup(graphID)));

        // The session field is left null; nothing in this class reads it.
        return new RecordingPreviewStream(group, graph, null, streamNodes);
    }

    /**
     * Get the user-friendly display name for the specified source
     *
     * @param id the device's ID
     * @return the display name for the device
     */
    private String getDisplayNameForSource(String id)
    {

        DeviceProxy devices = (DeviceProxy) this.getFacade().retrieveProxy(DeviceProxy.NAME);
        SettingsProxy settings = (SettingsProxy) this.getFacade().retrieveProxy("SettingsProxy");
        // A registered device takes priority. Its alias is looked up under its sanitized ID, and a
        // blank alias falls back to its pretty name.
        DeviceVO device = devices.getDevice(id);
        if (device != null)
        {
            // get the user-assigned alias for the device
            String alias = settings.getUserSettings()
                    .getString(device.getSanitizedID() + "-alias").or("");
            // if no alias is assigned, return the device's name
            return (alias != null && !alias.isEmpty()) ? alias : device.getPrettyName();
        }
        else
        {
            // Find the card and input by iterating through all available cards
            for (Map.Entry<String, Card> entry : devices.getCardMap().entrySet())
            {
                // Otherwise every card is scanned, and the id may match a card's own ID or its map
                // key, either exactly or as a prefix followed by "/".
                String fullId = entry.getKey();
                Card card = entry.getValue();

                // Match by full ID or by card ID
                if (card.getID().equals(id) || fullId.equals(id))
                {
                    // Direct card match
                    String alias = settings.getUserSettings()
                            .getString(fullId + "-alias").or("");
                    return (alias != null && !alias.isEmpty()) ? alias : card.getName();
                }
                else if (id.startsWith(card.getID() + "/") || id.startsWith(fullId + "/"))
                {
                    // Extract the input ID by removing the card ID prefix
                    int offset = (id.startsWith(fullId + "/") ? fullId.length() : card.getID().length()) + 1;
                    // For card ID "c1" and id "c1/in2" the offset is 3, so the input ID is "in2".
                    // The alias for an input is keyed by the full id, not by the card key.
                    String inputId = id.substring(offset);
                    Card.Input input = card.getInput(inputId).orNull();
                    if (input != null)
                    {
                        // get the user-assigned alias for the device
                        String alias = settings.getUserSettings()
                                .getString(id + "-alias").or("");
                        // if no alias is assigned, return the card's name + ": " + the input's name
                        return (alias != null && !alias.isEmpty()) ? alias : card.getName() + ": " + input.getName();
                    }
                }
            }
        }
        // Reached when no device, card or card input matches the id.
        return "Unknown Device";
    }

    /**
     * Both conditions must hold: the node's plugin declares the type as an output interest, and
     * the node currently exposes an output of that type.
     */
    private boolean nodeIsInputOfType(GraphBuilder.Graph.Node node, Element.TYPE type)
    {
        final MediaProcessingProxy mediaProcessingProxy =
                (MediaProcessingProxy) getFacade().retrieveProxy(MediaProcessingProxy.NAME);
        final MediaProcessingModule.Plugin plugin = mediaProcessingProxy.getCaptureModule().getPlugin(node.pluginID());
        if (!plugin.getOutputInterests().contains(type.name()))
            return false;

        return node.output(type).orNull() != null;
    }

    /**
     * An 80-character ID is cut to 75. If the group already holds that ID, "-1", "-2" and so on
     * are tried until one is free. Then "-" plus System.nanoTime() is appended, so repeated builds
     * give different IDs.
     */
    private String createTruncatedStreamID(String streamID, Stream.Group group)
    {
        String truncatedStreamID = streamID;
        if (truncatedStreamID.length() > MAX_CWS_ID_LENGTH)
        {
            truncatedStreamID = truncatedStreamID.substring(0, MAX_CWS_ID_LENGTH);
        }

        final String originalCWSNodeID = truncatedStreamID;
        int i = 1;
        while (group.getStreamByID(truncatedStreamID).isPresent())
        {
            truncatedStreamID = originalCWSNodeID + "-" + i;
            ++i;
        }

        return truncatedStreamID + "-" + System.nanoTime();
    }

    /**
     * Holds what teardown needs: the published group, the graph, the session as given, and the
     * streaming nodes to stop and remove. Lombok generates the constructor and accessors.
     */
    @AllArgsConstructor
    @Data
    private static class RecordingPreviewStream
    {

        private final Stream.Group _streamGroup;

        private final GraphBuilder.Graph _graph;

        private final MediaProcessingModule.Session _session;

        private final Set<GraphBuilder.Graph.Node> _nodes;
    }

    /**
     * Keys and prefixes read from writer node config and from its tag list when resolving a
     * stream's source.
     */
    private static final class Keys
    {
        public static final String ID = "id";

        public static final String TAGS = "tags";

        public static final String PRIMARY = "primary:";

        public static final String SECONDARY = "secondary";

        public static final String SOURCE = "source:";
    }

}
