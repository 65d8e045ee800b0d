/*
 * Stand-in for the native library "megaplay" of lorrevel.megaplay.NativeInterface, which can't be
 * had. Only the called member is here: bb(), which hands its argument back unchanged, since the
 * stand-in server (stubs/server) serves plain paths. Built by the build into target/native.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_lorrevel_megaplay_NativeInterface_bb(JNIEnv *env, jclass cls, jstring d) {
	return d;
}
