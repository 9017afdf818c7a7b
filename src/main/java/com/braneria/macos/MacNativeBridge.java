/*
 * Detects macOS and ARM64 from system properties, and on macOS extracts the bundled native dylib
 * from the JAR into a temp file and loads it once. After loading, it reads a hardware profile from
 * the native side and caches it in static fields. Every wrapper returns a neutral value (false, 0,
 * or nothing) when the library is not loaded or the native call throws, so callers can use it on
 * any platform. ensureLoaded must run first; until it does, the getters return placeholder
 * defaults.
 */
package com.braneria.macos;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MacNativeBridge {

    private static final Logger LOGGER = LoggerFactory.getLogger("BraneRia/Native");

    /**
     * The empty default prevents a null when the property is missing. Any name containing "mac"
     * counts as macOS.
     */
    private static final boolean IS_MACOS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
    /**
     * Either spelling of the ARM architecture counts as ARM64.
     */
    private static final boolean IS_ARM64 = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT).contains("aarch64")
            || System.getProperty("os.arch", "").toLowerCase(Locale.ROOT).contains("arm64");

    /**
     * Because both flags are volatile, isLoaded can be read without taking the lock held by
     * ensureLoaded.
     */
    private static volatile boolean loaded = false;
    private static volatile boolean initAttempted = false;

    // Cached hardware profile
    private static String cpuBrand = "Unknown CPU";
    /**
     * These fields are written only by ensureLoaded after a successful load. On other platforms,
     * or when loading fails, they keep these defaults.
     */
    private static String metalGpuName = "Unknown GPU";
    private static int performanceCores = 0;
    private static int efficiencyCores = 0;
    private static boolean unifiedMemory = false;
    private static long metalMaxWorkingSetMb = 0;
    private static boolean supportsMetalFx = false;

    // Mach thread QoS class constants
    public static final int QOS_USER_INTERACTIVE = 0;
    public static final int QOS_USER_INITIATED = 1;
    public static final int QOS_UTILITY = 2;
    public static final int QOS_BACKGROUND = 3;

    private MacNativeBridge() {
    }

    public static boolean isMacOs() {
        return IS_MACOS;
    }

    public static boolean isAppleSilicon() {
        return IS_MACOS && IS_ARM64;
    }

    public static boolean isLoaded() {
        return loaded;
    }

    /**
     * initAttempted is set before any work is done, so only one load is ever attempted, even if it
     * fails. Every later call just returns the cached result.
     */
    public static synchronized boolean ensureLoaded() {
        if (initAttempted) {
            return loaded;
        }
        initAttempted = true;

        if (!IS_MACOS) {
            LOGGER.info("Non-macOS platform detected ({}); native Metal/Mach bridge skipped, cross-platform optimizations remain active.", System.getProperty("os.name"));
            return false;
        }

        try {
            try (InputStream in = MacNativeBridge.class.getResourceAsStream("/natives/macos/libmacboost_native.dylib")) {
                if (in != null) {
                    Path tempDir = Path.of(System.getProperty("java.io.tmpdir"), "braneria-natives");
                    Files.createDirectories(tempDir);
                    // A uniquely named file keeps separate processes from overwriting each other's
                    // library. The file is scheduled for deletion when the JVM exits.
                    Path dylibPath = Files.createTempFile(tempDir, "libmacboost_", ".dylib");
                    dylibPath.toFile().deleteOnExit();
                    // REPLACE_EXISTING is required because createTempFile has already created an
                    // empty file at this path, and without it the copy would fail with
                    // FileAlreadyExistsException.
                    Files.copy(in, dylibPath, StandardCopyOption.REPLACE_EXISTING);
                    System.load(dylibPath.toAbsolutePath().toString());
                    // The native profile queries below are called directly. If any of them throws,
                    // the catch block resets loaded to false, so the library counts as unusable.
                    loaded = true;

                    cpuBrand = safeString(nativeGetCpuBrand(), "Apple Silicon");
                    metalGpuName = safeString(nativeGetMetalGpuName(), "Apple Metal GPU");
                    // Negative core counts from the native side are clamped to 0.
                    performanceCores = Math.max(0, nativeGetPerformanceCoreCount());
                    efficiencyCores = Math.max(0, nativeGetEfficiencyCoreCount());
                    unifiedMemory = nativeHasUnifiedMemory();
                    metalMaxWorkingSetMb = Math.max(0L, nativeGetMetalMaxWorkingSetMB());
                    supportsMetalFx = nativeSupportsMetalFX();

                    LOGGER.info("Loaded BraneRia Native Metal Bridge: CPU='{}' ({}P + {}E cores), GPU='{}' (Unified={}, VRAM={} MB, MetalFX={})",
                            cpuBrand, performanceCores, efficiencyCores, metalGpuName, unifiedMemory, metalMaxWorkingSetMb, supportsMetalFx);
                    return true;
                }
            }
            // Reached only when the resource is missing from the JAR, in which case loaded stays
            // false.
            LOGGER.warn("Bundled libmacboost_native.dylib not found in mod JAR.");
            return false;
        } catch (Throwable t) {
            LOGGER.error("Failed to load BraneRia native macOS library: {}", t.toString());
            loaded = false;
            return false;
        }
    }

    // ── Bridge Wrappers ──────────────────────────────────────────────────────

    public static boolean setEnv(String key, String value, boolean overwrite) {
        // Without the loaded check, calling a native method would throw UnsatisfiedLinkError,
        // because the method is not yet bound to the library.
        if (!loaded) return false;
        try {
            return nativeSetEnv(key, value, overwrite);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean pinCurrentThreadQoS(int qosLevel) {
        if (!loaded) return false;
        try {
            return nativePinCurrentThreadQoS(qosLevel);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean disableAppNap() {
        if (!loaded) return false;
        try {
            return nativeDisableAppNap();
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void optimizeCocoaWindow(boolean tripleBuffer, boolean vsyncEnabled) {
        if (!loaded) return;
        try {
            nativeOptimizeCocoaWindow(tripleBuffer, vsyncEnabled);
        } catch (Throwable t) {
            LOGGER.debug("Cocoa window optimization skipped: {}", t.getMessage());
        }
    }

    /**
     * @return 0 = Nominal, 1 = Fair, 2 = Serious, 3 = Critical; 0 when the native library is unavailable
     */
    public static int getThermalState() {
        // Returns 0 (Nominal) when the library is unavailable or the native call fails, so callers
        // treat that case as no thermal pressure.
        if (!loaded) return 0;
        try {
            return nativeGetThermalState();
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Any code outside 0 to 3 maps to "Unknown".
     */
    public static String getThermalStateLabel(int state) {
        return switch (state) {
            case 0 -> "Nominal";
            case 1 -> "Fair";
            case 2 -> "Serious";
            case 3 -> "Critical";
            default -> "Unknown";
        };
    }

    public static String getCpuBrand() { return cpuBrand; }
    public static String getMetalGpuName() { return metalGpuName; }
    public static int getPerformanceCores() { return performanceCores; }
    public static int getEfficiencyCores() { return efficiencyCores; }
    public static boolean hasUnifiedMemory() { return unifiedMemory; }
    public static long getMetalMaxWorkingSetMb() { return metalMaxWorkingSetMb; }
    public static boolean supportsMetalFx() { return supportsMetalFx; }

    public static void activateAppForBench() {
        if (!loaded) return;
        try {
            nativeActivateAppForBench();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Null or blank values fall back to the given default, and other values are trimmed. For
     * example, "  M2  " becomes "M2".
     */
    private static String safeString(String s, String fallback) {
        return (s == null || s.isBlank()) ? fallback : s.trim();
    }

    // ── Native Methods ───────────────────────────────────────────────────────

    private static native boolean nativeSetEnv(String key, String value, boolean overwrite);
    private static native boolean nativePinCurrentThreadQoS(int qosLevel);
    private static native boolean nativeDisableAppNap();
    private static native int nativeGetPerformanceCoreCount();
    private static native int nativeGetEfficiencyCoreCount();
    private static native String nativeGetCpuBrand();
    private static native String nativeGetMetalGpuName();
    private static native boolean nativeHasUnifiedMemory();
    private static native long nativeGetMetalMaxWorkingSetMB();
    private static native boolean nativeSupportsMetalFX();
    private static native int nativeGetThermalState();
    private static native void nativeOptimizeCocoaWindow(boolean tripleBuffer, boolean vsyncEnabled);
    private static native void nativeActivateAppForBench();
}
