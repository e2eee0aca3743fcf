/* Stand-in for the app's native library hello-jniV5: c() accepts the key table, and a()/b()
 * pass the bytes through unchanged (no transform, nothing decoded). */
#include <jni.h>

JNIEXPORT jint JNICALL
Java_com_prirara_zeo_service_SipService_c(JNIEnv *env, jclass cls, jobject ctx, jshortArray keys)
{
    return 0;
}

static jint copy(JNIEnv *env, jbyteArray input, jint orgsize, jbyteArray output, jint sizeout)
{
    jint n = orgsize;
    if (n > sizeout) n = sizeout;
    if (n > (*env)->GetArrayLength(env, input)) n = (*env)->GetArrayLength(env, input);
    if (n > (*env)->GetArrayLength(env, output)) n = (*env)->GetArrayLength(env, output);
    if (n <= 0) return 0;
    jbyte *in = (*env)->GetByteArrayElements(env, input, NULL);
    (*env)->SetByteArrayRegion(env, output, 0, n, in);
    (*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
    return n;
}

JNIEXPORT jint JNICALL
Java_com_prirara_zeo_service_SipService_a(JNIEnv *env, jclass cls, jbyteArray input, jint orgsize,
                                          jbyteArray output, jint sizeout)
{
    return copy(env, input, orgsize, output, sizeout);
}

JNIEXPORT jint JNICALL
Java_com_prirara_zeo_service_SipService_b(JNIEnv *env, jclass cls, jbyteArray input, jint orgsize,
                                          jbyteArray output, jint sizeout)
{
    return copy(env, input, orgsize, output, sizeout);
}
