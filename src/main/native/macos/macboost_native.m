/*
 * The macOS side of MacNativeBridge, built into natives/macos/libmacboost_native.dylib by the
 * macos-native profile of mod/pom.xml. It sets environment variables and the calling thread's QoS
 * class, keeps App Nap off with a process activity, reads the core counts and CPU brand through
 * sysctl, the default Metal device's name, unified memory and recommended working set, MetalFX
 * spatial scaling support and the thermal state, sets the key window's CAMetalLayer drawable count
 * and display sync on the main thread, and activates the app for the benchmark. Values that cannot
 * be read come back as 0, false or null, which the Java side maps to its defaults.
 */
#import <Foundation/Foundation.h>
#import <AppKit/AppKit.h>
#import <Metal/Metal.h>
#import <MetalFX/MetalFX.h>
#import <QuartzCore/QuartzCore.h>
#include <jni.h>
#include <pthread.h>
#include <pthread/qos.h>
#include <stdlib.h>
#include <sys/sysctl.h>

#define BRIDGE(ret, name) JNIEXPORT ret JNICALL Java_com_braneria_macos_MacNativeBridge_##name

// The App Nap activity lives as long as the process; ending it would let App Nap back in.
static id<NSObject> appNapActivity;

static int sysctlInt(const char *name) {
    int value = 0;
    size_t size = sizeof(value);
    return sysctlbyname(name, &value, &size, NULL, 0) == 0 ? value : 0;
}

static id<MTLDevice> metalDevice(void) {
    static id<MTLDevice> device;
    static dispatch_once_t once;
    dispatch_once(&once, ^{ device = MTLCreateSystemDefaultDevice(); });
    return device;
}

// The layer itself when it is a CAMetalLayer, else the first CAMetalLayer below it.
static CAMetalLayer *findMetalLayer(CALayer *layer) {
    if ([layer isKindOfClass:[CAMetalLayer class]]) return (CAMetalLayer *)layer;
    for (CALayer *sublayer in layer.sublayers) {
        CAMetalLayer *found = findMetalLayer(sublayer);
        if (found != nil) return found;
    }
    return nil;
}

BRIDGE(jboolean, nativeSetEnv)(JNIEnv *env, jclass cls, jstring key, jstring value, jboolean overwrite) {
    if (key == NULL || value == NULL) return JNI_FALSE;
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    const char *v = (*env)->GetStringUTFChars(env, value, NULL);
    int rc = (k != NULL && v != NULL) ? setenv(k, v, overwrite ? 1 : 0) : -1;
    if (k != NULL) (*env)->ReleaseStringUTFChars(env, key, k);
    if (v != NULL) (*env)->ReleaseStringUTFChars(env, value, v);
    return rc == 0 ? JNI_TRUE : JNI_FALSE;
}

BRIDGE(jboolean, nativePinCurrentThreadQoS)(JNIEnv *env, jclass cls, jint level) {
    static const qos_class_t classes[] = {
        QOS_CLASS_USER_INTERACTIVE, QOS_CLASS_USER_INITIATED, QOS_CLASS_UTILITY, QOS_CLASS_BACKGROUND
    };
    if (level < 0 || level > 3) return JNI_FALSE;
    return pthread_set_qos_class_self_np(classes[level], 0) == 0 ? JNI_TRUE : JNI_FALSE;
}

BRIDGE(jboolean, nativeDisableAppNap)(JNIEnv *env, jclass cls) {
    @autoreleasepool {
        if (appNapActivity == nil) {
            appNapActivity = [[NSProcessInfo processInfo]
                beginActivityWithOptions:(NSActivityUserInitiated | NSActivityLatencyCritical)
                                  reason:@"BraneRia: game rendering"];
        }
        return appNapActivity != nil ? JNI_TRUE : JNI_FALSE;
    }
}

BRIDGE(jint, nativeGetPerformanceCoreCount)(JNIEnv *env, jclass cls) {
    return sysctlInt("hw.perflevel0.physicalcpu");
}

BRIDGE(jint, nativeGetEfficiencyCoreCount)(JNIEnv *env, jclass cls) {
    return sysctlInt("hw.perflevel1.physicalcpu");
}

BRIDGE(jstring, nativeGetCpuBrand)(JNIEnv *env, jclass cls) {
    char brand[256] = "";
    size_t size = sizeof(brand);
    if (sysctlbyname("machdep.cpu.brand_string", brand, &size, NULL, 0) != 0) return NULL;
    return (*env)->NewStringUTF(env, brand);
}

BRIDGE(jstring, nativeGetMetalGpuName)(JNIEnv *env, jclass cls) {
    @autoreleasepool {
        id<MTLDevice> device = metalDevice();
        return device != nil ? (*env)->NewStringUTF(env, device.name.UTF8String) : NULL;
    }
}

BRIDGE(jboolean, nativeHasUnifiedMemory)(JNIEnv *env, jclass cls) {
    id<MTLDevice> device = metalDevice();
    return device != nil && device.hasUnifiedMemory ? JNI_TRUE : JNI_FALSE;
}

BRIDGE(jlong, nativeGetMetalMaxWorkingSetMB)(JNIEnv *env, jclass cls) {
    id<MTLDevice> device = metalDevice();
    return device != nil ? (jlong)(device.recommendedMaxWorkingSetSize / (1024 * 1024)) : 0;
}

BRIDGE(jboolean, nativeSupportsMetalFX)(JNIEnv *env, jclass cls) {
    id<MTLDevice> device = metalDevice();
    if (device == nil) return JNI_FALSE;
    if (@available(macOS 13.0, *)) {
        return [MTLFXSpatialScalerDescriptor supportsDevice:device] ? JNI_TRUE : JNI_FALSE;
    }
    return JNI_FALSE;
}

BRIDGE(jint, nativeGetThermalState)(JNIEnv *env, jclass cls) {
    // Nominal 0, Fair 1, Serious 2, Critical 3: the same numbers as the Java labels.
    return (jint)[NSProcessInfo processInfo].thermalState;
}

BRIDGE(void, nativeOptimizeCocoaWindow)(JNIEnv *env, jclass cls, jboolean tripleBuffer, jboolean vsyncEnabled) {
    NSUInteger drawables = tripleBuffer ? 3 : 2;
    BOOL vsync = vsyncEnabled ? YES : NO;
    // AppKit and the layer belong to the main thread; the block runs on its next pass.
    dispatch_async(dispatch_get_main_queue(), ^{
        NSWindow *window = NSApp.keyWindow ?: NSApp.windows.firstObject;
        CAMetalLayer *layer = findMetalLayer(window.contentView.layer);
        if (layer == nil) return;
        layer.maximumDrawableCount = drawables;
        layer.displaySyncEnabled = vsync;
    });
}

BRIDGE(void, nativeActivateAppForBench)(JNIEnv *env, jclass cls) {
    dispatch_async(dispatch_get_main_queue(), ^{
        [NSApp activateIgnoringOtherApps:YES];
    });
}
