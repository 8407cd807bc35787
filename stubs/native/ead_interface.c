/*
 * Stand-in for libEADInterface, the native interface library of the image matcher, which can't
 * be had. It answers the two questions ARmatcher asks it:
 *  - isNeonDevice: false, since the stand-in builds no Neon variant (EADMatching is loaded);
 *  - validLib: the library's own licence key check. The stand-in always refuses, so ARmatcher
 *    logs "Internal Error 42"; that log line is its only effect.
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL
Java_com_solnedex_imagerecognition_ARmatcher_isNeonDevice(JNIEnv *env, jclass cls)
{
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_solnedex_imagerecognition_ARmatcher_validLib(JNIEnv *env, jobject obj, jstring pk,
		jstring signature)
{
	return JNI_FALSE;
}
