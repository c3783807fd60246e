/*
 * Stand-in for the native game engine libdalsavel: not the engine. It renders nothing and merges
 * nothing; it writes each call it is given to android.util.Log (tag "DalsavelEngine") as the
 * call's name followed by its arguments, the save text in full.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void log_call(JNIEnv *env, const char *message) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "DalsavelEngine");
    jstring text = (*env)->NewStringUTF(env, message);
    (*env)->CallStaticIntMethod(env, log, info, tag, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

JNIEXPORT void JNICALL Java_com_dalsavel_android_DalsavelActivity_native_1gl_1resize(
        JNIEnv *env, jobject activity, jint width, jint height) {
    char message[64];
    snprintf(message, sizeof message, "native_gl_resize %d %d", width, height);
    log_call(env, message);
}

JNIEXPORT void JNICALL Java_com_dalsavel_android_DalsavelActivity_native_1gl_1render(
        JNIEnv *env, jobject activity) {
    log_call(env, "native_gl_render");
}

JNIEXPORT void JNICALL Java_com_dalsavel_android_DalsavelActivity_native_1update_1touch(
        JNIEnv *env, jobject activity, jint id, jint action, jint x, jint y) {
    char message[96];
    snprintf(message, sizeof message, "native_update_touch %d %d %d %d", id, action, x, y);
    log_call(env, message);
}

JNIEXPORT void JNICALL Java_com_dalsavel_android_DalsavelActivity_native_1merge_1save_1conflict(
        JNIEnv *env, jobject activity, jstring save) {
    const char *text = (*env)->GetStringUTFChars(env, save, NULL);
    size_t size = strlen(text) + 32;
    char *message = malloc(size);
    snprintf(message, size, "native_merge_save_conflict %s", text);
    (*env)->ReleaseStringUTFChars(env, save, text);
    log_call(env, message);
    free(message);
}
