package com.prirara.zeo.media.codecs;

/**
 * The codecs the app can offer, looked up by RTP payload number. Only G729 (payload 18) is used.
 */
public class Codecs {

    public static class Map {
        public Codec codec;

        public Map(Codec codec) {
            this.codec = codec;
        }
    }

    private static class G729 implements Codec {
        public int number() {
            return 18;
        }

        public int samp_rate() {
            return 8000;
        }
    }

    private static final Map G729_MAP = new Map(new G729());

    public static Map getMap(int payloadType) {
        if (payloadType == 18) {
            return G729_MAP;
        }
        return null;
    }
}
