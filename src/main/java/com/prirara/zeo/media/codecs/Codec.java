package com.prirara.zeo.media.codecs;

/**
 * A voice codec as the media classes see it: its RTP payload number and sample rate.
 */
public interface Codec {

    int number();

    int samp_rate();
}
