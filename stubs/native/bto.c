/*
 * Stand-in for the native half of BtoLib (libbto), which belongs to the app's C++ engine and is
 * not rebuilt here. It does what the Java side of BtoLib shows and no more: the Java request
 * classes report each event of a request with the nativePtr given to UrlConnection.start, and
 * these functions hand the event to the native request object at that address.
 *
 * The native request object is a struct bto_request, created by whoever starts the request (the
 * engine stand-in, libVORCommons, lays out the same struct). A nativePtr of 0 names no object:
 * the event is printed and dropped.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>

#include "bto_request.h"

static struct bto_request *request_at(JNIEnv *env, jlong nativePtr, const char *event)
{
    if (nativePtr == 0) {
        char line[128];
        snprintf(line, sizeof line, "bto: %s for no native object, dropped", event);
        say_line(env, line);
    }
    return (struct bto_request *)(intptr_t)nativePtr;
}

static void started(JNIEnv *env, jlong nativePtr, jstring url)
{
    struct bto_request *req = request_at(env, nativePtr, "started");
    if (req == NULL || req->on_started == NULL)
        return;
    const char *u = url ? (*env)->GetStringUTFChars(env, url, NULL) : NULL;
    req->on_started(env, req, u ? u : "");
    if (u)
        (*env)->ReleaseStringUTFChars(env, url, u);
}

static void progress(JNIEnv *env, jlong nativePtr, jlong size, jlong total)
{
    struct bto_request *req = request_at(env, nativePtr, "progress");
    if (req != NULL && req->on_progress != NULL)
        req->on_progress(env, req, size, total);
}

JNIEXPORT void JNICALL
Java_net_evtanor_BtoLib_connection_RequestSender_fireOnStarted(JNIEnv *env, jobject self,
        jlong nativePtr, jstring url)
{
    started(env, nativePtr, url);
}

JNIEXPORT void JNICALL
Java_net_evtanor_BtoLib_connection_RequestSender_fireOnProgress(JNIEnv *env, jobject self,
        jlong nativePtr, jstring url, jlong size, jlong total)
{
    progress(env, nativePtr, size, total);
}

JNIEXPORT void JNICALL
Java_net_evtanor_BtoLib_connection_UrlConnection_fireOnProgress(JNIEnv *env, jobject self,
        jlong nativePtr, jstring request, jlong size, jlong total)
{
    progress(env, nativePtr, size, total);
}

JNIEXPORT void JNICALL
Java_net_evtanor_BtoLib_connection_UrlConnection_fireOnDone(JNIEnv *env, jobject self,
        jlong nativePtr, jstring request, jstring response, jint statusCode)
{
    struct bto_request *req = request_at(env, nativePtr, "done");
    if (req == NULL || req->on_done == NULL)
        return;
    const char *body = response ? (*env)->GetStringUTFChars(env, response, NULL) : NULL;
    /* The object may free itself in on_done: nothing of it is touched afterwards. */
    req->on_done(env, req, body ? body : "", statusCode);
    if (body)
        (*env)->ReleaseStringUTFChars(env, response, body);
}

JNIEXPORT void JNICALL
Java_net_evtanor_BtoLib_connection_UrlConnection_fireOnFailed(JNIEnv *env, jobject self,
        jlong nativePtr, jstring request, jint statusCode)
{
    struct bto_request *req = request_at(env, nativePtr, "failed");
    if (req != NULL && req->on_failed != NULL)
        req->on_failed(env, req, statusCode);
}

JNIEXPORT void JNICALL
Java_net_evtanor_BtoLib_BtoLibTestActivity_invokeNativeFunction(JNIEnv *env, jobject self)
{
    say_line(env, "bto: invokeNativeFunction");
}
