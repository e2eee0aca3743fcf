/* Stand-in for the app's native codec library jnizayanV5 (com.selsafen.sip.media.RtpPlayer).
 * It keeps the G729 frame size, 20 bytes per 160 samples: m() averages each 8 samples and
 * stores the average as one G.711 mu-law byte, M() turns each byte back into 8 samples. */
#include <jni.h>

static int next_handle = 0;

static unsigned char mulaw_encode(int s)
{
    int sign = 0, exp = 7, mant;
    if (s < 0) {
        s = -s;
        sign = 0x80;
    }
    if (s > 32635) s = 32635;
    s += 0x84;
    while (exp > 0 && !(s & (0x4000 >> (7 - exp)))) exp--;
    mant = (s >> (exp + 3)) & 0x0F;
    return (unsigned char) ~(sign | (exp << 4) | mant);
}

static int mulaw_decode(unsigned char u)
{
    int s;
    u = ~u;
    s = (((u & 0x0F) << 3) + 0x84) << ((u >> 4) & 7);
    return (u & 0x80) ? 0x84 - s : s - 0x84;
}

JNIEXPORT jint JNICALL
Java_com_selsafen_sip_media_RtpPlayer_p(JNIEnv *env, jclass cls, jobject track, jshortArray buffer)
{
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_selsafen_sip_media_RtpPlayer_y(JNIEnv *env, jclass cls, jshort payloadType, jshort channels,
                                        jbyte ext, jbyte asc, jint initialTimeout, jint frameSize,
                                        jstring config)
{
    return ++next_handle;
}

/* The app passes the number of samples read as outputLen (and flags); inputLen is 0. */
JNIEXPORT jint JNICALL
Java_com_selsafen_sip_media_RtpPlayer_m(JNIEnv *env, jclass cls, jint handle, jshortArray in,
                                        jint inputLen, jbyteArray out, jint outputLen, jint flags,
                                        jint mode)
{
    jint samples = outputLen, n, i, j;
    if (samples > (*env)->GetArrayLength(env, in)) samples = (*env)->GetArrayLength(env, in);
    n = samples / 8;
    if (n > (*env)->GetArrayLength(env, out)) n = (*env)->GetArrayLength(env, out);
    if (n <= 0) return 0;
    jshort *pcm = (*env)->GetShortArrayElements(env, in, NULL);
    jbyte *enc = (*env)->GetByteArrayElements(env, out, NULL);
    for (i = 0; i < n; i++) {
        int sum = 0;
        for (j = 0; j < 8; j++) sum += pcm[i * 8 + j];
        enc[i] = (jbyte) mulaw_encode(sum / 8);
    }
    (*env)->ReleaseShortArrayElements(env, in, pcm, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, enc, 0);
    return n;
}

/* lenAndCodec holds the byte count in its low 16 bits and the payload type above them. */
JNIEXPORT jint JNICALL
Java_com_selsafen_sip_media_RtpPlayer_M(JNIEnv *env, jclass cls, jint handle, jbyteArray in,
                                        jshortArray out, jint lenAndCodec)
{
    jint n = lenAndCodec & 0xFFFF, i, j;
    if (n > (*env)->GetArrayLength(env, in)) n = (*env)->GetArrayLength(env, in);
    if (n > (*env)->GetArrayLength(env, out) / 8) n = (*env)->GetArrayLength(env, out) / 8;
    if (n <= 0) return 0;
    jbyte *enc = (*env)->GetByteArrayElements(env, in, NULL);
    jshort *pcm = (*env)->GetShortArrayElements(env, out, NULL);
    for (i = 0; i < n; i++) {
        int s = mulaw_decode((unsigned char) enc[i]);
        for (j = 0; j < 8; j++) pcm[i * 8 + j] = (jshort) s;
    }
    (*env)->ReleaseByteArrayElements(env, in, enc, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, out, pcm, 0);
    return n * 8;
}

JNIEXPORT jint JNICALL
Java_com_selsafen_sip_media_RtpPlayer_c(JNIEnv *env, jclass cls, jint handle)
{
    return 0;
}
