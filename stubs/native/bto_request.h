/*
 * Shared by the stand-ins libbto and libVORCommons: the native request object that libbto hands
 * each request event to and libVORCommons creates, and a line printed through System.out, so it
 * joins the run's own output.
 */
#ifndef BTO_REQUEST_H
#define BTO_REQUEST_H

#include <jni.h>

struct bto_request {
    void (*on_started)(JNIEnv *env, struct bto_request *req, const char *url);
    void (*on_progress)(JNIEnv *env, struct bto_request *req, jlong size, jlong total);
    void (*on_done)(JNIEnv *env, struct bto_request *req, const char *body, jint status);
    void (*on_failed)(JNIEnv *env, struct bto_request *req, jint status);
};

/* Prints one line through System.out, so the line joins the run's own output. */
static void say_line(JNIEnv *env, const char *line)
{
    if ((*env)->ExceptionCheck(env))
        return;
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jclass printStream = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
    jstring text = (*env)->NewStringUTF(env, line);
    (*env)->CallVoidMethod(env, out, println, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, printStream);
    (*env)->DeleteLocalRef(env, out);
    (*env)->DeleteLocalRef(env, system);
}

#endif
