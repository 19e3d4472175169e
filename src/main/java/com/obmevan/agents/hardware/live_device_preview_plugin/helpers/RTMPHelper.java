/*
 * Adds a streamer node that writes to the local host under application "preview", using the stream
 * ID as its name or key, and reports the standard RTMP port 1935. Video reaches the streamer
 * through a resampler node configured with the requested frame, while the audio source links
 * straight in. Audio and video can be disabled separately, and attachStream then declines any
 * request that carries a disabled media kind.
 */
package com.obmevan.agents.hardware.live_device_preview_plugin.helpers;

import com.obmevan.agents.bridge.model.GraphBuilder;
import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.obmevan.share.processor.data_provider.elements.AudioFormat;
import com.obmevan.share.processor.data_provider.elements.Group;
import com.obmevan.share.processor.data_provider.elements.VideoFrame;
import com.obmevan.share.processor.data_provider.forms.TextElement;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

public class RTMPHelper {
	private MediaProcessingModule.Plugin _plugin;
	/**
	 * Both flags start enabled and are independent of the plugin; setPlugin leaves them unchanged.
	 */
	private boolean _audioEnabled = true;
	private boolean _videoEnabled = true;

	public boolean isPluginAvailable () { return _plugin != null; }
	public int getPort () { return 1935; }

	public Optional<GraphBuilder.Graph.Node> attachStream (GraphBuilder.Graph graph,
	                                                       String streamID,
	                                                       VideoFrame video,
	                                                       AudioFormat audio,
	                                                       GraphBuilder.Graph.Node videoSource,
	                                                       GraphBuilder.Graph.Node audioSource) {
		// A request fails as a whole: with audio disabled, a call carrying both audio and video
		// returns absent even though video is allowed. A null format never triggers refusal.
		if (_plugin == null || (audio != null && !_audioEnabled) || (video != null && !_videoEnabled))
			return Optional.absent ();

		TextElement host = new TextElement ("", "localhost");
		host.setID ("host");

		TextElement app = new TextElement ("", "preview");
		app.setID ("app_name");

		TextElement streamName = new TextElement ("", streamID);
		streamName.setID ("stream_name_or_key");

		// The "video" and "audio" entries are added only when the matching format is given, so the
		// plugin sees just the media kinds in use.
		Map<String, Object> properties = Maps.newLinkedHashMap ();
		properties.put ("stream_information", Group.of (host, app, streamName));
		// "WRITE" sets this node to publish the stream rather than read one.
		properties.put ("type", "WRITE");
		if (video != null)
			properties.put ("video", video);

		if (audio != null)
			properties.put ("audio", audio);

		GraphBuilder.Graph.Node streamer = graph.add (_plugin.getID ()).configure (properties);

		//	Video goes through a resampler configured to the requested frame format
		if (video != null) {
			streamer.linkParents (
				graph.add ("com.obmevan.agent.plugin.xuggler_resampler.XugglerVideoResamplerPlugin")
						.configure (ImmutableMap.of ("video", video))
						.linkParents (videoSource));
		}

		if (audio != null) {
			// Audio needs no resampler; its format already travels to the streamer in the "audio"
			// property.
			streamer.linkParents (audioSource);
		}

		return Optional.of (streamer);
	}

	public void setPlugin (MediaProcessingModule.Plugin value) {
		_plugin = value;
	}

	public void setAudioEnabled (boolean value) { _audioEnabled = value; }
	public void setVideoEnabled (boolean value) { _videoEnabled = value; }
}
