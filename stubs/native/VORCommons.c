/*
 * Stand-in for libVORCommons, the app's C++ race engine and 3D renderer, which is not rebuilt
 * here. It does what the Java side shows and no more:
 *  - LegLoader starts a load of the race data: the engine reads the URL from
 *    AndroidUIConstants.getRaceDataUrl(), creates a net.evtanor.BtoLib.connection.UrlConnection
 *    and starts it with the address of a native request object (struct bto_request, laid out as
 *    libbto's); libbto hands each event of the request back to that object, which parses the
 *    data and tells the current LegLoader and the NativeLegStateListener, on the thread the
 *    events arrive on.
 *  - RaceService and RaceConfigService answer from the loaded race data.
 *  - SimulationDisplayService, NativeInputManager and Display3DRenderer keep what they are given;
 *    nothing is drawn: where a call has no effect visible to Java, one line of what it received
 *    is printed.
 *
 * Race data (plain text, UTF-8, one record per line, fields separated by ';', blank lines and
 * lines starting with '#' ignored):
 *   leg;<id>;<start>;<end>;<start harbour>;<end harbour>   times in seconds since 1970 (UTC)
 *   boat;<id>;#RRGGBB                                       colour
 *   current;<leg id>                                        the current leg (default: first leg)
 * Ids are positive integers. A load that gets data it cannot read reports the error code
 * RACE_DATA_UNREADABLE (-1); loading a leg the data does not hold reports LEG_UNKNOWN (-2);
 * other failures report the HTTP status the request gave (0 when no status came back).
 */
#include <jni.h>
#include "bto_request.h"
#include <errno.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define RACE_DATA_UNREADABLE (-1)
#define LEG_UNKNOWN (-2)
#define INIT_PARTS 3
#define LOAD_TIMEOUT_SECONDS 10.0f

/* ------------------------------------------------------------------------------------------ */
/* Race data                                                                                  */

struct leg {
    int id;
    jlong start;
    jlong end;
    char *start_harbour;
    char *end_harbour;
};

struct boat {
    int id;
    jint colour;
    int enabled;
};

struct race {
    struct leg *legs;
    int leg_count;
    struct boat *boats;
    int boat_count;
    int current; /* id of the current leg, 0 when the race has no leg */
};

static void race_free(struct race *r)
{
    for (int i = 0; i < r->leg_count; i++) {
        free(r->legs[i].start_harbour);
        free(r->legs[i].end_harbour);
    }
    free(r->legs);
    free(r->boats);
    memset(r, 0, sizeof *r);
}

static struct leg *race_leg(struct race *r, int id)
{
    for (int i = 0; i < r->leg_count; i++)
        if (r->legs[i].id == id)
            return &r->legs[i];
    return NULL;
}

static struct boat *race_boat(struct race *r, int id)
{
    for (int i = 0; i < r->boat_count; i++)
        if (r->boats[i].id == id)
            return &r->boats[i];
    return NULL;
}

static char *trim(char *s)
{
    while (*s == ' ' || *s == '\t')
        s++;
    char *e = s + strlen(s);
    while (e > s && (e[-1] == ' ' || e[-1] == '\t' || e[-1] == '\r'))
        *--e = '\0';
    return s;
}

static int parse_long(const char *s, long long *out)
{
    char *end;
    errno = 0;
    long long v = strtoll(s, &end, 10);
    if (*s == '\0' || *end != '\0' || errno != 0)
        return 0;
    *out = v;
    return 1;
}

static int parse_id(const char *s, int *out)
{
    long long v;
    if (!parse_long(s, &v) || v <= 0 || v > 0x7fffffff)
        return 0;
    *out = (int)v;
    return 1;
}

/* Splits a line on ';' in place; returns the number of fields. */
static int split(char *line, char **fields, int max)
{
    int n = 0;
    char *p = line;
    while (n < max) {
        char *sep = strchr(p, ';');
        if (sep)
            *sep = '\0';
        fields[n++] = trim(p);
        if (!sep)
            return n;
        p = sep + 1;
    }
    return max + 1; /* more fields than any record has */
}

static int parse_record(char **f, int n, struct race *r, int *current)
{
    if (strcmp(f[0], "leg") == 0 && n == 6) {
        struct leg l;
        long long start, end;
        if (!parse_id(f[1], &l.id) || race_leg(r, l.id) || !parse_long(f[2], &start)
                || !parse_long(f[3], &end) || end < start || !*f[4] || !*f[5])
            return 0;
        l.start = start;
        l.end = end;
        l.start_harbour = strdup(f[4]);
        l.end_harbour = strdup(f[5]);
        r->legs = realloc(r->legs, (r->leg_count + 1) * sizeof *r->legs);
        r->legs[r->leg_count++] = l;
        return 1;
    }
    if (strcmp(f[0], "boat") == 0 && n == 3) {
        struct boat b;
        char *end;
        if (!parse_id(f[1], &b.id) || race_boat(r, b.id) || f[2][0] != '#' || strlen(f[2]) != 7)
            return 0;
        unsigned long rgb = strtoul(f[2] + 1, &end, 16);
        if (*end != '\0')
            return 0;
        b.colour = (jint)(0xFF000000u | rgb);
        b.enabled = 1;
        r->boats = realloc(r->boats, (r->boat_count + 1) * sizeof *r->boats);
        r->boats[r->boat_count++] = b;
        return 1;
    }
    if (strcmp(f[0], "current") == 0 && n == 2)
        return *current == 0 && parse_id(f[1], current);
    return 0;
}

/* Parses race data; returns 0 when it reads, else the number of the first line it cannot read. */
static int race_parse(const char *text, struct race *out)
{
    char *copy = strdup(text);
    char *line = copy;
    int line_no = 0, bad = 0, current = 0;
    memset(out, 0, sizeof *out);
    while (line && !bad) {
        char *next = strchr(line, '\n');
        if (next)
            *next++ = '\0';
        line_no++;
        char *t = trim(line);
        if (*t != '\0' && *t != '#') {
            char *fields[6];
            int n = split(t, fields, 6);
            if (n > 6 || !parse_record(fields, n, out, &current))
                bad = line_no;
        }
        line = next;
    }
    free(copy);
    if (!bad && current != 0 && !race_leg(out, current))
        bad = line_no; /* the current leg is not in the data */
    if (bad) {
        race_free(out);
        return bad;
    }
    out->current = current != 0 ? current : (out->leg_count > 0 ? out->legs[0].id : 0);
    return 0;
}

/* ------------------------------------------------------------------------------------------ */
/* Engine state                                                                               */

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct race race;
static int loaded;
static float position;          /* race fraction set by move */
static jobject current_loader;  /* LegLoader whose listener is current (global ref) */
static jobject state_listener;  /* NativeLegStateListener once set (global ref) */

static struct {
    int handle;      /* handed to Java in m_nativeSimulationDisplayField, 0 when none */
    int handles;     /* handles given so far */
    int remaining;   /* init parts left */
    int leg;
    int wind;
    float zoom;
    int selected;    /* boat id, 0 when none */
    int width, height;
} display = { 0, 0, INIT_PARTS, 0, 0, 1.0f, 0, 0, 0 };

/* Prints one formatted line, after "VORCommons: ", through say_line. */
static void say(JNIEnv *env, const char *fmt, ...)
{
    char line[512];
    va_list ap;
    va_start(ap, fmt);
    int n = snprintf(line, sizeof line, "VORCommons: ");
    vsnprintf(line + n, sizeof line - n, fmt, ap);
    va_end(ap);
    say_line(env, line);
}

static struct leg *current_leg(void)
{
    return race_leg(&race, race.current);
}

static jlong current_time(void)
{
    struct leg *l = current_leg();
    if (!l)
        return 0;
    return l->start + (jlong)((double)position * (double)(l->end - l->start));
}

/* Calls a void method on the current LegLoader and the NativeLegStateListener (both have the
 * same callbacks), as they are when the event arrives. */
static void notify(JNIEnv *env, const char *name, const char *sig, ...)
{
    jobject targets[2];
    pthread_mutex_lock(&lock);
    targets[0] = current_loader ? (*env)->NewLocalRef(env, current_loader) : NULL;
    targets[1] = state_listener ? (*env)->NewLocalRef(env, state_listener) : NULL;
    pthread_mutex_unlock(&lock);
    for (int i = 0; i < 2; i++) {
        if (!targets[i] || (*env)->ExceptionCheck(env))
            continue;
        jclass cls = (*env)->GetObjectClass(env, targets[i]);
        jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
        if (m) {
            va_list ap;
            va_start(ap, sig);
            (*env)->CallVoidMethodV(env, targets[i], m, ap);
            va_end(ap);
        }
        (*env)->DeleteLocalRef(env, cls);
    }
    for (int i = 0; i < 2; i++)
        if (targets[i])
            (*env)->DeleteLocalRef(env, targets[i]);
}

static void set_ref(JNIEnv *env, jobject *slot, jobject value)
{
    pthread_mutex_lock(&lock);
    if (*slot)
        (*env)->DeleteGlobalRef(env, *slot);
    *slot = value ? (*env)->NewGlobalRef(env, value) : NULL;
    pthread_mutex_unlock(&lock);
}

static void clear_ref_if(JNIEnv *env, jobject *slot, jobject value)
{
    pthread_mutex_lock(&lock);
    if (*slot && (*env)->IsSameObject(env, *slot, value)) {
        (*env)->DeleteGlobalRef(env, *slot);
        *slot = NULL;
    }
    pthread_mutex_unlock(&lock);
}

/* ------------------------------------------------------------------------------------------ */
/* Loading the race data                                                                      */

struct load {
    struct bto_request base;   /* first, so the address of a load is that of its request */
    jobject connection;        /* the UrlConnection (global ref) */
    int wanted;                /* leg asked by loadLeg, 0 for the race's current leg */
    float reported;            /* last fraction reported */
    float *held;               /* initRace: fractions held until the data names its current leg */
    int held_count;
};

static int load_leg_id(struct load *l)
{
    if (l->wanted)
        return l->wanted;
    pthread_mutex_lock(&lock);
    int id = race.current;
    pthread_mutex_unlock(&lock);
    return id;
}

static void load_end(JNIEnv *env, struct load *l)
{
    (*env)->DeleteGlobalRef(env, l->connection);
    free(l->held);
    free(l);
}

static void load_started(JNIEnv *env, struct bto_request *req, const char *url)
{
    say(env, "race data load started: %s", url);
    notify(env, "onLegLoadingStarted", "()V");
}

static void load_progress(JNIEnv *env, struct bto_request *req, jlong size, jlong total)
{
    struct load *l = (struct load *)req;
    if (total <= 0)
        return; /* length unknown: no fraction to give */
    /* size is the amount downloaded so far */
    float fraction = size >= total ? 1.0f : (float)((double)size / (double)total);
    l->reported = fraction;
    if (l->wanted) {
        notify(env, "onLegLoadingProgress", "(IF)V", (jint)l->wanted, (jfloat)fraction);
        return;
    }
    /* initRace loads the leg that the data names: held and told once the data is read (dropped
     * if the load fails) */
    l->held = realloc(l->held, (l->held_count + 1) * sizeof *l->held);
    l->held[l->held_count++] = fraction;
}

static void load_failed(JNIEnv *env, struct bto_request *req, jint status)
{
    struct load *l = (struct load *)req;
    int leg = load_leg_id(l);
    load_end(env, l);
    say(env, "race data load failed: leg %d, code %d", leg, (int)status);
    notify(env, "onLegLoadingFailed", "(II)V", (jint)leg, status);
}

static void load_done(JNIEnv *env, struct bto_request *req, const char *body, jint status)
{
    struct load *l = (struct load *)req;
    if (status < 200 || status > 299) {
        load_failed(env, req, status);
        return;
    }
    struct race parsed;
    int bad = race_parse(body, &parsed);
    if (bad) {
        say(env, "race data unreadable at line %d", bad);
        load_failed(env, req, RACE_DATA_UNREADABLE);
        return;
    }
    if (l->wanted && !race_leg(&parsed, l->wanted)) {
        race_free(&parsed);
        say(env, "race data holds no leg %d", l->wanted);
        load_failed(env, req, LEG_UNKNOWN);
        return;
    }
    if (l->wanted)
        parsed.current = l->wanted;

    pthread_mutex_lock(&lock);
    race_free(&race);
    race = parsed;
    loaded = 1;
    position = 0.0f;
    int leg = race.current;
    pthread_mutex_unlock(&lock);
    say(env, "race data loaded: %d legs, %d boats, current leg %d", parsed.leg_count,
        parsed.boat_count, leg);

    for (int i = 0; i < l->held_count; i++)
        notify(env, "onLegLoadingProgress", "(IF)V", (jint)leg, (jfloat)l->held[i]);
    if (l->reported < 1.0f)
        notify(env, "onLegLoadingProgress", "(IF)V", (jint)leg, (jfloat)1.0f);
    load_end(env, l);
    notify(env, "onCurrentLegLoaded", "(I)V", (jint)leg);
}

static void start_load(JNIEnv *env, jobject loader, int wanted)
{
    set_ref(env, &current_loader, loader);

    jclass constants = (*env)->FindClass(env, "net/peldarix/core/AndroidUIConstants");
    if (!constants)
        return;
    jmethodID getUrl = (*env)->GetStaticMethodID(env, constants, "getRaceDataUrl",
                                                 "()Ljava/lang/String;");
    jstring url = (jstring)(*env)->CallStaticObjectMethod(env, constants, getUrl);
    if ((*env)->ExceptionCheck(env))
        return;

    jclass cls = (*env)->FindClass(env, "net/evtanor/BtoLib/connection/UrlConnection");
    if (!cls)
        return;
    jobject conn = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    if (!conn)
        return;

    struct load *l = calloc(1, sizeof *l);
    l->base.on_started = load_started;
    l->base.on_progress = load_progress;
    l->base.on_done = load_done;
    l->base.on_failed = load_failed;
    l->connection = (*env)->NewGlobalRef(env, conn);
    l->wanted = wanted;

    const char *u = (*env)->GetStringUTFChars(env, url, NULL);
    say(env, "loading race data from %s (leg %d)", u, wanted);
    (*env)->ReleaseStringUTFChars(env, url, u);

    jmethodID start = (*env)->GetMethodID(env, cls, "start", "(JLjava/lang/String;ZF)V");
    (*env)->CallVoidMethod(env, conn, start, (jlong)(intptr_t)l, url, JNI_FALSE,
                           (jfloat)LOAD_TIMEOUT_SECONDS);
    if ((*env)->ExceptionCheck(env))
        load_end(env, l); /* not started: no event will come */
}

JNIEXPORT void JNICALL
Java_net_peldarix_core_LegLoader_nativeInitRace(JNIEnv *env, jobject self)
{
    start_load(env, self, 0);
}

JNIEXPORT void JNICALL
Java_net_peldarix_core_LegLoader_nativeLoadLeg(JNIEnv *env, jobject self, jint legId)
{
    start_load(env, self, legId);
}

JNIEXPORT void JNICALL
Java_net_peldarix_core_LegLoader_nativeSetLoadLegListener(JNIEnv *env, jobject self)
{
    set_ref(env, &current_loader, self);
}

JNIEXPORT void JNICALL
Java_net_peldarix_core_LegLoader_nativeRemoveLoadLegListener(JNIEnv *env, jobject self)
{
    clear_ref_if(env, &current_loader, self);
}

JNIEXPORT void JNICALL
Java_net_peldarix_core_business_leg_NativeLegStateListener_nativeSetLegStateListener(
        JNIEnv *env, jobject self)
{
    set_ref(env, &state_listener, self);
}

JNIEXPORT void JNICALL
Java_net_peldarix_core_business_leg_NativeLegStateListener_nativeRemoveLegStateListener(
        JNIEnv *env, jobject self)
{
    clear_ref_if(env, &state_listener, self);
}

JNIEXPORT jstring JNICALL
Java_net_peldarix_core_AndroidUIConstants_nativeGetUrlHost(JNIEnv *env, jclass cls)
{
    jmethodID getUrl = (*env)->GetStaticMethodID(env, cls, "getRaceDataUrl", "()Ljava/lang/String;");
    jstring url = (jstring)(*env)->CallStaticObjectMethod(env, cls, getUrl);
    if ((*env)->ExceptionCheck(env) || !url)
        return NULL;
    const char *u = (*env)->GetStringUTFChars(env, url, NULL);
    const char *host = strstr(u, "://");
    host = host ? host + 3 : u;
    size_t n = strcspn(host, ":/?#");
    char *h = strndup(host, n);
    (*env)->ReleaseStringUTFChars(env, url, u);
    jstring result = (*env)->NewStringUTF(env, h);
    free(h);
    return result;
}

/* ------------------------------------------------------------------------------------------ */
/* RaceConfigService                                                                          */

JNIEXPORT jint JNICALL
Java_net_peldarix_core_business_race_RaceConfigService_nativeGetBoatCount(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    jint n = race.boat_count;
    pthread_mutex_unlock(&lock);
    return n;
}

JNIEXPORT jint JNICALL
Java_net_peldarix_core_business_race_RaceConfigService_nativeGetLegCount(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    jint n = race.leg_count;
    pthread_mutex_unlock(&lock);
    return n;
}

JNIEXPORT jobject JNICALL
Java_net_peldarix_core_business_race_RaceConfigService_nativeGetLegAtIndex(JNIEnv *env,
        jobject self, jint index)
{
    int id = 0;
    char *from = NULL, *to = NULL;
    pthread_mutex_lock(&lock);
    if (index >= 0 && index < race.leg_count) {
        id = race.legs[index].id;
        from = strdup(race.legs[index].start_harbour);
        to = strdup(race.legs[index].end_harbour);
    }
    pthread_mutex_unlock(&lock);
    if (!from)
        return NULL; /* no leg at that index */
    jclass cls = (*env)->FindClass(env, "net/peldarix/core/business/dao/LegDescription");
    jobject result = NULL;
    if (cls) {
        jmethodID init = (*env)->GetMethodID(env, cls, "<init>",
                                             "(IILjava/lang/String;Ljava/lang/String;)V");
        jstring jfrom = (*env)->NewStringUTF(env, from);
        jstring jto = (*env)->NewStringUTF(env, to);
        result = (*env)->NewObject(env, cls, init, (jint)id, index, jfrom, jto);
    }
    free(from);
    free(to);
    return result;
}

JNIEXPORT jint JNICALL
Java_net_peldarix_core_business_race_RaceConfigService_nativeGetCurrentLegId(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    jint id = race.current;
    pthread_mutex_unlock(&lock);
    return id;
}

JNIEXPORT jboolean JNICALL
Java_net_peldarix_core_business_race_RaceConfigService_nativeIsLoaded(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    jboolean b = loaded ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&lock);
    return b;
}

JNIEXPORT jint JNICALL
Java_net_peldarix_core_business_race_RaceConfigService_nativeGetBoatColor(JNIEnv *env,
        jobject self, jint boatId)
{
    pthread_mutex_lock(&lock);
    struct boat *b = race_boat(&race, boatId);
    jint colour = b ? b->colour : 0;
    pthread_mutex_unlock(&lock);
    return colour;
}

JNIEXPORT jstring JNICALL
Java_net_peldarix_core_business_race_RaceConfigService_nativeGetFbLogoURL(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, ""); /* the race data holds no such URL */
}

JNIEXPORT jstring JNICALL
Java_net_peldarix_core_business_race_RaceConfigService_nativeGetFbCommentsURL(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, ""); /* the race data holds no such URL */
}

/* Start of the first leg that starts after now, or 0 when none does. */
static jlong next_leg_start(jlong now)
{
    jlong next = 0;
    for (int i = 0; i < race.leg_count; i++)
        if (race.legs[i].start > now && (next == 0 || race.legs[i].start < next))
            next = race.legs[i].start;
    return next;
}

JNIEXPORT jboolean JNICALL
Java_net_peldarix_core_business_race_RaceConfigService_nativeIsCountdownToNextLegEnabled(
        JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    jboolean b = next_leg_start((jlong)time(NULL)) != 0 ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&lock);
    return b;
}

JNIEXPORT jlong JNICALL
Java_net_peldarix_core_business_race_RaceConfigService_nativeGetCountdownSecondsToNextLegStart(
        JNIEnv *env, jobject self)
{
    jlong now = (jlong)time(NULL);
    pthread_mutex_lock(&lock);
    jlong next = next_leg_start(now);
    pthread_mutex_unlock(&lock);
    return next ? next - now : 0;
}

/* ------------------------------------------------------------------------------------------ */
/* RaceService                                                                                */

JNIEXPORT void JNICALL
Java_net_peldarix_core_business_race_RaceService_nativeMove(JNIEnv *env, jobject self, jfloat time)
{
    pthread_mutex_lock(&lock);
    position = time;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jfloat JNICALL
Java_net_peldarix_core_business_race_RaceService_nativeGetTimePercentage(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    jfloat p = position;
    pthread_mutex_unlock(&lock);
    return p;
}

JNIEXPORT jint JNICALL
Java_net_peldarix_core_business_race_RaceService_nativeGetTimeInActiveLeg(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    struct leg *l = current_leg();
    jint t = l ? (jint)(current_time() - l->start) : 0;
    pthread_mutex_unlock(&lock);
    return t;
}

JNIEXPORT jlong JNICALL
Java_net_peldarix_core_business_race_RaceService_nativeGetCurrentTime(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    jlong t = current_time();
    pthread_mutex_unlock(&lock);
    return t;
}

static void set_boat_enabled(int id, int enabled)
{
    pthread_mutex_lock(&lock);
    struct boat *b = race_boat(&race, id);
    if (b)
        b->enabled = enabled;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL
Java_net_peldarix_core_business_race_RaceService_nativeIsBoatEnabled(JNIEnv *env, jobject self,
        jint boatId)
{
    pthread_mutex_lock(&lock);
    struct boat *b = race_boat(&race, boatId);
    jboolean e = b && b->enabled ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&lock);
    return e;
}

JNIEXPORT void JNICALL
Java_net_peldarix_core_business_race_RaceService_nativeEnableBoat(JNIEnv *env, jobject self, jint boatId)
{
    set_boat_enabled(boatId, 1);
}

JNIEXPORT void JNICALL
Java_net_peldarix_core_business_race_RaceService_nativeDisableBoat(JNIEnv *env, jobject self, jint boatId)
{
    set_boat_enabled(boatId, 0);
}

JNIEXPORT jboolean JNICALL
Java_net_peldarix_core_business_race_RaceService_nativeIsDataEmpty(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    jboolean b = race.leg_count == 0 ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&lock);
    return b;
}

JNIEXPORT jboolean JNICALL
Java_net_peldarix_core_business_race_RaceService_nativeRaceIsNotStarted(JNIEnv *env, jobject self)
{
    jlong now = (jlong)time(NULL);
    int started = 0;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < race.leg_count; i++)
        if (race.legs[i].start <= now)
            started = 1;
    pthread_mutex_unlock(&lock);
    return started ? JNI_FALSE : JNI_TRUE;
}

/* ------------------------------------------------------------------------------------------ */
/* SimulationDisplayService, NativeInputManager, Display3DRenderer                            */

static void set_int_field(JNIEnv *env, jobject obj, const char *name, int value)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID f = (*env)->GetFieldID(env, cls, name, "I");
    if (f)
        (*env)->SetIntField(env, obj, f, value);
}

JNIEXPORT void JNICALL
Java_net_peldarix_core_business_race_SimulationDisplayService_nativeInitData(JNIEnv *env,
        jobject self, jobject simulationView)
{
    display.handle = ++display.handles;
    display.remaining = INIT_PARTS;
    set_int_field(env, self, "m_nativeSimulationDisplayField", display.handle);
    say(env, "display %d created, %d parts to init", display.handle, INIT_PARTS);
}

JNIEXPORT void JNICALL
Java_net_peldarix_core_business_race_SimulationDisplayService_nativeUpdate(JNIEnv *env,
        jobject self, jfloat duration)
{
    if (display.handle && display.remaining > 0) {
        display.remaining--;
        say(env, "display %d init part done, %d left", display.handle, display.remaining);
    } else {
        say(env, "update %.4f s", (double)duration);
    }
}

JNIEXPORT void JNICALL
Java_net_peldarix_core_business_race_SimulationDisplayService_nativeDestroy(JNIEnv *env, jobject self)
{
    say(env, "display %d destroyed", display.handle);
    display.handle = 0;
    display.remaining = INIT_PARTS;
    set_int_field(env, self, "m_nativeSimulationDisplayField", 0);
}

JNIEXPORT void JNICALL
Java_net_peldarix_core_business_race_SimulationDisplayService_nativeDraw(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    jlong t = current_time();
    float p = position;
    pthread_mutex_unlock(&lock);
    say(env, "draw leg %d at %.4f (time %lld), wind %s, zoom %.2f, selected boat %d", display.leg,
        (double)p, (long long)t, display.wind ? "on" : "off", (double)display.zoom, display.selected);
}

JNIEXPORT jint JNICALL
Java_net_peldarix_core_business_race_SimulationDisplayService_nativeGetRemainingPartToInit(
        JNIEnv *env, jobject self)
{
    return display.remaining;
}

JNIEXPORT void JNICALL
Java_net_peldarix_core_business_race_SimulationDisplayService_nativeSetLeg(JNIEnv *env,
        jobject self, jint legId)
{
    display.leg = legId;
    say(env, "display leg %d", legId);
}

JNIEXPORT void JNICALL
Java_net_peldarix_core_business_race_SimulationDisplayService_nativeSetZoomFactor(JNIEnv *env,
        jobject self, jfloat zoom)
{
    display.zoom = zoom;
    say(env, "zoom %.2f", (double)zoom);
}

JNIEXPORT void JNICALL
Java_net_peldarix_core_business_race_SimulationDisplayService_nativeSetWindVisibility(JNIEnv *env,
        jobject self, jboolean on)
{
    display.wind = on ? 1 : 0;
    say(env, "wind %s", on ? "on" : "off");
}

JNIEXPORT void JNICALL
Java_net_peldarix_core_business_race_SimulationDisplayService_nativeSelectBoat(JNIEnv *env,
        jobject self, jint boatId, jboolean scaleCamera)
{
    display.selected = boatId;
    say(env, "select boat %d%s", boatId, scaleCamera ? ", camera scaled" : "");
}

JNIEXPORT void JNICALL
Java_net_peldarix_core_business_race_SimulationDisplayService_nativeUnselectBoat(JNIEnv *env, jobject self)
{
    display.selected = 0;
    say(env, "no boat selected");
}

JNIEXPORT void JNICALL
Java_net_peldarix_core_business_race_SimulationDisplayService_nativeFocusOnSelectedBoat(JNIEnv *env,
        jobject self)
{
    say(env, "focus on boat %d", display.selected);
}

JNIEXPORT void JNICALL
Java_net_peldarix_core_business_input_NativeInputManager_nativeInit(JNIEnv *env, jobject self,
        jint simField)
{
    set_int_field(env, self, "m_nativeInputManagerField", simField);
    say(env, "input bound to display %d%s", simField,
        simField == display.handle && simField != 0 ? "" : " (no such display)");
}

JNIEXPORT void JNICALL
Java_net_peldarix_core_business_input_NativeInputManager_nativeOnMoveStart(JNIEnv *env,
        jobject self, jint x, jint y, jdouble velocity)
{
    say(env, "input move start %d,%d at %.3f", x, y, velocity);
}

JNIEXPORT void JNICALL
Java_net_peldarix_core_business_input_NativeInputManager_nativeOnMove(JNIEnv *env, jobject self,
        jint x, jint y, jdouble velocity)
{
    say(env, "input move %d,%d at %.3f", x, y, velocity);
}

JNIEXPORT void JNICALL
Java_net_peldarix_core_business_input_NativeInputManager_nativeOnMoveEnd(JNIEnv *env, jobject self,
        jint x, jint y, jdouble velocity)
{
    say(env, "input move end %d,%d at %.3f", x, y, velocity);
}

JNIEXPORT void JNICALL
Java_net_peldarix_core_business_input_NativeInputManager_nativeOnClick(JNIEnv *env, jobject self,
        jint x, jint y, jdouble velocity)
{
    say(env, "input click %d,%d at %.3f", x, y, velocity);
}

JNIEXPORT void JNICALL
Java_net_peldarix_core_business_input_NativeInputManager_nativeOnScale(JNIEnv *env, jobject self,
        jint x, jint y, jdouble factor, jdouble velocity)
{
    say(env, "input scale %+.3f around %d,%d at %.3f", factor, x, y, velocity);
}

JNIEXPORT void JNICALL
Java_net_peldarix_core_business_input_NativeInputManager_nativeDestroy(JNIEnv *env, jobject self)
{
    set_int_field(env, self, "m_nativeInputManagerField", 0);
    say(env, "input released");
}

JNIEXPORT void JNICALL
Java_net_peldarix_core_view_display3d_Display3DRenderer_resizeViewPort(JNIEnv *env, jobject self,
        jint width, jint height)
{
    display.width = width;
    display.height = height;
    say(env, "viewport %dx%d", width, height);
}

/* ------------------------------------------------------------------------------------------ */
/* Process end, for tests: a JVM keeps this library loaded across the Robolectric runs that each
 * stand for a process, so test code (net.peldarix.core.EngineProcess.end()) drops the engine's
 * state as the end of a process would. Loads still under way keep their request objects.       */

JNIEXPORT void JNICALL
Java_net_peldarix_core_EngineProcess_end(JNIEnv *env, jclass cls)
{
    set_ref(env, &current_loader, NULL);
    set_ref(env, &state_listener, NULL);
    pthread_mutex_lock(&lock);
    race_free(&race);
    loaded = 0;
    position = 0.0f;
    pthread_mutex_unlock(&lock);
    int handles = display.handles;
    memset(&display, 0, sizeof display);
    display.handles = handles;
    display.remaining = INIT_PARTS;
    display.zoom = 1.0f;
}
