/*
 * Stand-in for the macOS native bridge library (libmacboost_native.dylib), for runs on Linux.
 * Same 13 JNI symbols as src/main/native/macos/macboost_native.m; it answers from this machine
 * where it can: a real setenv, the online CPUs (or Intel P/E cores) as core counts, the CPU brand
 * from /proc/cpuinfo, physical RAM as the working set, and the thread's nice value for the QoS
 * class. The system properties macboost.performanceCores, macboost.efficiencyCores and
 * macboost.thermalState override the counts and give the thermal state (read on every call).
 * There is no Metal or Cocoa here: the window and benchmark calls print what the Mac library
 * would set to stderr.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/resource.h>
#include <sys/syscall.h>

#define BRIDGE(ret, name) JNIEXPORT ret JNICALL Java_com_braneria_macos_MacNativeBridge_##name

/* System.getProperty(name) parsed as an int; fallback when unset or not a number. */
static int intProperty(JNIEnv *env, const char *name, int fallback) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring)(*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, name));
    if (value == NULL) return fallback;
    const char *text = (*env)->GetStringUTFChars(env, value, NULL);
    char *end;
    long parsed = strtol(text, &end, 10);
    int result = (end != text && *end == '\0') ? (int)parsed : fallback;
    (*env)->ReleaseStringUTFChars(env, value, text);
    return result;
}

/* Number of CPUs in a sysfs list such as "0-7,16-23"; 0 when the file is missing. */
static int countCpuList(const char *path) {
    char line[1024];
    FILE *file = fopen(path, "r");
    if (file == NULL) return 0;
    char *ok = fgets(line, sizeof(line), file);
    fclose(file);
    if (ok == NULL) return 0;
    int count = 0;
    for (char *p = line; *p >= '0' && *p <= '9';) {
        long first = strtol(p, &p, 10), last = first;
        if (*p == '-') last = strtol(p + 1, &p, 10);
        count += (int)(last - first + 1);
        if (*p != ',') break;
        p++;
    }
    return count;
}

BRIDGE(jboolean, nativeSetEnv)(JNIEnv *env, jclass cls, jstring key, jstring value, jboolean overwrite) {
    if (key == NULL || value == NULL) return JNI_FALSE;
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    const char *v = (*env)->GetStringUTFChars(env, value, NULL);
    int rc = setenv(k, v, overwrite ? 1 : 0);
    (*env)->ReleaseStringUTFChars(env, key, k);
    (*env)->ReleaseStringUTFChars(env, value, v);
    return rc == 0 ? JNI_TRUE : JNI_FALSE;
}

/* QoS class 0..3 (user-interactive .. background) as the calling thread's nice value. A user may
   not go below nice 0 (macOS needs no privilege for any class), so -5 falls back to 0 then. */
BRIDGE(jboolean, nativePinCurrentThreadQoS)(JNIEnv *env, jclass cls, jint level) {
    static const int niceFor[] = { -5, 0, 5, 10 };
    if (level < 0 || level > 3) return JNI_FALSE;
    id_t tid = (id_t)syscall(SYS_gettid);
    int rc = setpriority(PRIO_PROCESS, tid, niceFor[level]);
    if (rc != 0 && level == 0) rc = setpriority(PRIO_PROCESS, tid, 0);
    return rc == 0 ? JNI_TRUE : JNI_FALSE;
}

/* No App Nap on Linux: nothing to keep off. */
BRIDGE(jboolean, nativeDisableAppNap)(JNIEnv *env, jclass cls) {
    return JNI_TRUE;
}

BRIDGE(jint, nativeGetPerformanceCoreCount)(JNIEnv *env, jclass cls) {
    int cores = countCpuList("/sys/devices/cpu_core/cpus");
    return intProperty(env, "macboost.performanceCores", cores > 0 ? cores : (int)sysconf(_SC_NPROCESSORS_ONLN));
}

BRIDGE(jint, nativeGetEfficiencyCoreCount)(JNIEnv *env, jclass cls) {
    return intProperty(env, "macboost.efficiencyCores", countCpuList("/sys/devices/cpu_atom/cpus"));
}

BRIDGE(jstring, nativeGetCpuBrand)(JNIEnv *env, jclass cls) {
    char line[512], brand[512] = "Unknown CPU (stand-in)";
    FILE *file = fopen("/proc/cpuinfo", "r");
    while (file != NULL && fgets(line, sizeof(line), file) != NULL) {
        char *colon = strchr(line, ':');
        if (strncmp(line, "model name", 10) != 0 || colon == NULL) continue;
        snprintf(brand, sizeof(brand), "%s", colon + 2);
        brand[strcspn(brand, "\n")] = '\0';
        break;
    }
    if (file != NULL) fclose(file);
    return (*env)->NewStringUTF(env, brand);
}

BRIDGE(jstring, nativeGetMetalGpuName)(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "No Metal device on this machine (stand-in)");
}

BRIDGE(jboolean, nativeHasUnifiedMemory)(JNIEnv *env, jclass cls) {
    return JNI_FALSE;
}

BRIDGE(jlong, nativeGetMetalMaxWorkingSetMB)(JNIEnv *env, jclass cls) {
    return (jlong)sysconf(_SC_PHYS_PAGES) * sysconf(_SC_PAGE_SIZE) / (1024 * 1024);
}

BRIDGE(jboolean, nativeSupportsMetalFX)(JNIEnv *env, jclass cls) {
    return JNI_FALSE;
}

BRIDGE(jint, nativeGetThermalState)(JNIEnv *env, jclass cls) {
    return intProperty(env, "macboost.thermalState", 0);
}

BRIDGE(void, nativeOptimizeCocoaWindow)(JNIEnv *env, jclass cls, jboolean tripleBuffer, jboolean vsyncEnabled) {
    fprintf(stderr, "[macboost stand-in] CAMetalLayer maximumDrawableCount=%d displaySyncEnabled=%s\n",
            tripleBuffer ? 3 : 2, vsyncEnabled ? "true" : "false");
    fflush(stderr);
}

BRIDGE(void, nativeActivateAppForBench)(JNIEnv *env, jclass cls) {
    fprintf(stderr, "[macboost stand-in] NSApp activateIgnoringOtherApps:YES\n");
    fflush(stderr);
}
