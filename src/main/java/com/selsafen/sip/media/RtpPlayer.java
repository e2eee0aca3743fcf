package com.selsafen.sip.media;

public class RtpPlayer {

    static {
        System.loadLibrary("jnizayanV5");
    }

    public static native int p(Object context, short[] keys);

    public static native int open(short payloadType, short channelCount, byte extensionBools, byte audioSpecificConfig,
                                  int srtpEnabled, int frameSize, String sampleRate);

    public static native int close(int socket, byte[] buff);

    public static native int y(short payloadType, short channelCount, byte rtpCipher, byte vadEnable,
                               int initialTimeout, int frameSize, String remoteMediaIp);

    public static native int encode(int streamHandler, short[] audioData, int inputLen,
                                    byte[] encodedData, int outputLen);

    public static native int m(int streamHandler, short[] audioData, int inputLen,
                               byte[] encodedData, int outputLen, int flags,
                               int mode);

    public static native long sslconnect(int serverPort, String host, int port);

    public static native int sslrecv(long numBytesPtr, byte[] byteArray, int offset);

    public static native int sslsend(long numBytesPtr, byte[] byteArray, int offset);

    public static native int sslclose(long streamHandlerLong);

    public static native int M(int handle, byte[] encodedAudio,
                               short[] decodedAudio, int lengthAndCodec);

    public static native int decode(int decoderHandle, byte[] data, short[] buffer);

    public static native int c(int handle);
}
