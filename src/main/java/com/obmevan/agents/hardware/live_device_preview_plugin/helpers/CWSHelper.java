/*
 * Wraps an optional media processing plugin that contributes a streamer node to a processing
 * graph. It also caches the port the plugin reports through its "getCWSPort" service. Setting a
 * plugin clears that cache, so the next getPort asks the new plugin.
 */
package com.obmevan.agents.hardware.live_device_preview_plugin.helpers;

import com.obmevan.agents.bridge.model.GraphBuilder;
import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.obmevan.share.processor.data_provider.elements.AudioFormat;
import com.obmevan.share.processor.data_provider.elements.Metadata;
import com.obmevan.share.processor.data_provider.elements.Range;
import com.obmevan.share.processor.data_provider.elements.Rectangle;
import com.obmevan.share.processor.data_provider.elements.VideoFrame;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.awt.Dimension;

public class CWSHelper {
	private MediaProcessingModule.Plugin _plugin;
	/**
	 * A value of -1 means the port has not been fetched yet; getPort also returns -1 while no
	 * plugin is set.
	 */
	private int _cwsPort = -1;


	public void setPlugin (MediaProcessingModule.Plugin value) {
		_plugin = value;
		_cwsPort = -1;
	}

	public boolean isPluginAvailable () {
		return _plugin != null;
	}

	public int getPort () {
		if (_cwsPort == -1) {
			if (_plugin == null)
				return -1;

			// The service result is cast to Integer and unboxed; it is cached, so later calls skip
			// the service until setPlugin runs again.
			_cwsPort = (Integer) _plugin.getService ("getCWSPort").invoke ();
		}
		return _cwsPort;
	}

	public Optional<GraphBuilder.Graph.Node> attachStream (GraphBuilder.Graph graph,
	                                                       String streamID,
	                                                       VideoFrame video,
	                                                       AudioFormat audio,
	                                                       GraphBuilder.Graph.Node videoSource,
	                                                       GraphBuilder.Graph.Node audioSource) {
		if (_plugin == null)
			return Optional.absent ();

		// Without a video frame the boundary is -1 by -1, so an audio-only stream still gets a
		// boundary entry.
		Dimension size = new Dimension (-1, -1);
		if (video != null)
			size = new Dimension (video.getWidth (), video.getHeight ());

		// The node receives the stream ID as "id" metadata, the frame size as its boundary, and a
		// frame rate range of 0 to 30 set to 30.
		GraphBuilder.Graph.Node streamer = graph.add (_plugin.getID ())
														 .configure (
															 ImmutableMap.<String, Object>builder ()
																						 .put ("information", new Metadata ("id", streamID))
																						 .put ("boundary", new Rectangle ().setWidth (size.width).setHeight (size.height))
																						 .put ("fps", new Range (0, 30).setValue (30))
																						 .build ()
														 );

		// Either source may be null; each one present is linked as a parent of the streamer.
		if (videoSource != null)
			streamer.linkParents (videoSource);

		if (audioSource != null)
			streamer.linkParents (audioSource);

		return Optional.of (streamer);
	}
}
