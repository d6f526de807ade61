/*
 * Stand-in for the game engine (native libmom), which is not rebuilt here. It keeps a table of
 * settings, takes the Java layer's replies (retriveQuery) and plays the game's server
 * (requestSyncPost); every other call only stores its last arguments under its own name.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

struct entry { char *key; char *value; struct entry *next; };

static struct entry *table = NULL;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static struct entry *find(const char *key) {
    struct entry *e;
    for (e = table; e != NULL; e = e->next)
        if (strcmp(e->key, key) == 0) return e;
    return NULL;
}

static void put(const char *key, const char *value) {
    pthread_mutex_lock(&lock);
    struct entry *e = find(key);
    if (e == NULL) {
        e = calloc(1, sizeof *e);
        e->key = strdup(key);
        e->next = table;
        table = e;
    }
    free(e->value);
    e->value = value ? strdup(value) : NULL;
    pthread_mutex_unlock(&lock);
}

/* Returns a copy of the value, or NULL; the caller frees it. */
static char *lookup(const char *key) {
    pthread_mutex_lock(&lock);
    struct entry *e = find(key);
    char *value = (e && e->value) ? strdup(e->value) : NULL;
    pthread_mutex_unlock(&lock);
    return value;
}

static char *chars(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

static jstring string(JNIEnv *env, char *value) {
    jstring s = value ? (*env)->NewStringUTF(env, value) : NULL;
    free(value);
    return s;
}

static void record(JNIEnv *env, const char *name, jstring arg) {
    char *a = chars(env, arg);
    put(name, a ? a : "");
    free(a);
}

JNIEXPORT jint JNICALL Java_com_zalmelix_mom_MOMLib_env(JNIEnv *env, jclass c, jstring path) {
    record(env, "env", path);
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_zalmelix_mom_MOMLib_get(JNIEnv *env, jclass c, jstring key) {
    char *k = chars(env, key);
    jstring s = string(env, lookup(k));
    free(k);
    return s;
}

JNIEXPORT jint JNICALL Java_com_zalmelix_mom_MOMLib_set(JNIEnv *env, jclass c, jstring key, jstring value) {
    char *k = chars(env, key), *v = chars(env, value);
    put(k, v);
    free(k);
    free(v);
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_zalmelix_mom_MOMLib_getBoolean(JNIEnv *env, jclass c, jstring key, jboolean def) {
    char *k = chars(env, key), *v = lookup(k);
    jboolean result = def;
    if (v && (strcmp(v, "true") == 0 || strcmp(v, "1") == 0)) result = JNI_TRUE;
    else if (v && (strcmp(v, "false") == 0 || strcmp(v, "0") == 0)) result = JNI_FALSE;
    free(k);
    free(v);
    return result;
}

JNIEXPORT jint JNICALL Java_com_zalmelix_mom_MOMLib_retriveQuery(JNIEnv *env, jclass c, jstring cmd, jstring json) {
    char *k = chars(env, cmd), *v = chars(env, json);
    put(k, v);
    printf("retriveQuery %s %s\n", k, v ? v : "null");
    fflush(stdout);
    free(k);
    free(v);
    return 0;
}

/* The game's server: the body is kept under post.<url>; the answer is what reply.<url> holds,
 * and an unset or empty reply is a server that can't be reached. */
JNIEXPORT jstring JNICALL Java_com_zalmelix_mom_MOMLib_requestSyncPost(JNIEnv *env, jclass c, jstring url, jstring body) {
    char *u = chars(env, url), *b = chars(env, body);
    char *key = malloc(strlen(u) + 7);
    sprintf(key, "post.%s", u);
    put(key, b);
    sprintf(key, "reply.%s", u);
    char *reply = lookup(key);
    free(key);
    free(u);
    free(b);
    if (reply == NULL || *reply == '\0') {
        free(reply);
        reply = strdup("{\"success\":false}");
    }
    return string(env, reply);
}

JNIEXPORT jint JNICALL Java_com_zalmelix_mom_MOMLib_cmd(JNIEnv *env, jclass c, jstring line) {
    record(env, "cmd", line);
    return 0;
}

JNIEXPORT void JNICALL Java_com_zalmelix_mom_MOMLib_init(JNIEnv *env, jclass c, jobject surface, jint width, jint height, jint dpi, jint orientation) {
    char args[64];
    snprintf(args, sizeof args, "%d %d %d %d", width, height, dpi, orientation);
    put("init", args);
}

JNIEXPORT void JNICALL Java_com_zalmelix_mom_MOMLib_surfaceCreated(JNIEnv *env, jclass c, jobject surface) {
    put("surfaceCreated", "");
}

JNIEXPORT void JNICALL Java_com_zalmelix_mom_MOMLib_surfaceDestroyed(JNIEnv *env, jclass c) {
    put("surfaceDestroyed", "");
}

JNIEXPORT void JNICALL Java_com_zalmelix_mom_MOMLib_step(JNIEnv *env, jclass c) {
    put("step", "");
}

JNIEXPORT void JNICALL Java_com_zalmelix_mom_MOMLib_pause(JNIEnv *env, jclass c) {
    put("pause", "");
}

JNIEXPORT void JNICALL Java_com_zalmelix_mom_MOMLib_resume(JNIEnv *env, jclass c) {
    put("resume", "");
}

JNIEXPORT void JNICALL Java_com_zalmelix_mom_MOMLib_touch(JNIEnv *env, jclass c, jint action, jint serial, jint pointerId, jint count, jfloat x, jfloat y) {
    char args[96];
    snprintf(args, sizeof args, "%d %d %d %d %g %g", action, serial, pointerId, count, x, y);
    put("touch", args);
}
