/* Stand-in for one of the maker's data elements (the real library is not available here). */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;
import com.fasterxml.jackson.annotation.JsonProperty;

public class AudioFormat extends Element {

    @JsonProperty("sampleRate")
    private int _sampleRate;
    @JsonProperty("channels")
    private int _channels;
    @JsonProperty("bitRate")
    private int _bitRate;
    @JsonProperty("signed")
    private boolean _signed;

    /** CD-quality stereo. */
    public AudioFormat() {
        this(44100, 2, 128000, true);
    }

    public AudioFormat(int sampleRate, int channels, int bitRate, boolean signed) {
        _sampleRate = sampleRate;
        _channels = channels;
        _bitRate = bitRate;
        _signed = signed;
    }
}
