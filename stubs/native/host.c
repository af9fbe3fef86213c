/*
 * Part of the Robolectric host, not of the app: dup(2) for stubs.ShadowFromFd, which supplies
 * ParcelFileDescriptor.fromFd where the host lacks it.
 */
#include <jni.h>
#include <unistd.h>

JNIEXPORT jint JNICALL Java_stubs_ShadowFromFd_dup(JNIEnv *env, jclass cls, jint fd) {
    return dup(fd);
}
