/*
 * Keeps one Vulkan pipeline cache alive across launches. init reads earlier cache bytes from the
 * config directory, passes them to vkCreatePipelineCache as initial data, and stores the handle
 * and its device in static volatile fields. Pipeline builders then fetch the handle through
 * getHandleOrNull, which also counts each fetch. saveAndDestroy reads the cache data back in two
 * calls, first the size and then the bytes, writes it through a temp file and a move, and destroys
 * the handle. init must run before getHandleOrNull returns a handle, and saveAndDestroy must run
 * after the last pipeline creation that uses it.
 */
package com.braneria.vulkan;

import com.braneria.config.BraneRiaConfig;

import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.loader.api.FabricLoader;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.vulkan.VK12;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkPipelineCacheCreateInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.lwjgl.vulkan.VK10.VK_NULL_HANDLE;
import static org.lwjgl.vulkan.VK10.VK_SUCCESS;

/**
 * Persistent {@code VkPipelineCache} for Vulkan/MoltenVK (macOS).
 *
 * <p>A {@code VkPipelineCache} lets the driver serialize the pipeline
 * binaries it compiles; on a subsequent launch those binaries can be re-used
 * instead of rebuilt from scratch.</p>
 *
 * <h2>How it works</h2>
 * <ol>
 *   <li>At device init, we try to read
 *       {@code <gameDir>/config/braneria/vk_pipeline_cache.bin} from disk.
 *       If present, the bytes are handed to {@code vkCreatePipelineCache}
 *       as initial data &mdash; warm path.</li>
 *   <li>Pipeline creation sites obtain the cache handle through
 *       {@link #getHandleOrNull()} and hand it to the driver.</li>
 *   <li>On {@link #saveAndDestroy}, we dump the updated cache bytes
 *       back to disk and destroy the handle.</li>
 * </ol>
 *
 * <h2>Safety</h2>
 * <ul>
 *   <li>Errors while reading the file or creating the cache are logged and
 *       the game continues with uncached pipelines.</li>
 *   <li>Max size capped at 128 MB; larger files are discarded.</li>
 * </ul>
 *
 * <p>Thread-safety: {@link #init} and {@link #saveAndDestroy} are
 * synchronized; the handle accessor is volatile-read.</p>
 */
public final class BraneRiaPipelineCache {

    private static final Logger LOGGER = LoggerFactory.getLogger("BraneRia/VkCache");

    /** Soft cap on disk footprint. Larger caches are discarded. */
    private static final int MAX_CACHE_BYTES = 128 * 1024 * 1024; // 128 MB

    /**
     * Zero means no cache exists. init proceeds only while this is zero, and saveAndDestroy clears
     * it before destroying the handle, so a repeated save sees zero and returns.
     */
    private static volatile long pipelineCacheHandle = 0L;
    /**
     * The device the handle was created on, used by saveAndDestroy when its caller passes null.
     */
    private static volatile VkDevice boundDevice = null;
    /**
     * Byte count of the file used to seed the cache. It is reset to zero if reading fails.
     */
    private static volatile long loadedBytes = 0L;

    /**
     * Counts handle fetches in getHandleOrNull, not pipelines actually compiled.
     */
    private static final AtomicInteger pipelinesServed = new AtomicInteger(0);
    private static final AtomicLong totalCompileNs = new AtomicLong(0L);
    private static final AtomicInteger totalPipelinesCompiled = new AtomicInteger(0);

    private BraneRiaPipelineCache() {}

    /** Path where the serialized pipeline cache is persisted. */
    public static Path cacheFilePath() {
        return FabricLoader.getInstance()
                .getConfigDir()
                .resolve("braneria")
                .resolve("vk_pipeline_cache.bin");
    }

    /**
     * Create the pipeline cache on the given device, preloading previously
     * serialized bytes from disk if available. Does nothing if a cache
     * already exists or the feature is disabled.
     */
    public static synchronized void init(VkDevice device) {
        if (device == null) return;
        if (!BraneRiaConfig.get().enablePersistentPipelineCache) return;
        if (pipelineCacheHandle != VK_NULL_HANDLE) return; // already initialised

        ByteBuffer initialData = null;
        Path cacheFile = cacheFilePath();

        try {
            if (Files.isRegularFile(cacheFile)) {
                long size = Files.size(cacheFile);
                // An empty file or one over the cap is skipped, so the cache starts empty. The cap
                // also keeps the length within int range for readAllBytes.
                if (size > 0 && size <= MAX_CACHE_BYTES) {
                    byte[] bytes = Files.readAllBytes(cacheFile);
                    // The data goes into native memory so the create call can take a pointer to
                    // it. It is freed either in the catch block or in the finally block below.
                    initialData = MemoryUtil.memAlloc(bytes.length);
                    // flip sets the limit to the file length, so pInitialData takes exactly those
                    // bytes as the initial data size.
                    initialData.put(bytes).flip();
                    loadedBytes = bytes.length;
                }
            }
        } catch (Exception e) {
            LOGGER.warn("Could not read existing Vulkan pipeline cache, starting fresh: {}", e.getMessage());
            // Freed here only if the failure came after allocation. It is then nulled so the
            // finally block below does not free it a second time.
            if (initialData != null) { MemoryUtil.memFree(initialData); initialData = null; }
            loadedBytes = 0;
        }

        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkPipelineCacheCreateInfo createInfo = VkPipelineCacheCreateInfo.calloc(stack)
                    .sType$Default();
            if (initialData != null) {
                createInfo.pInitialData(initialData);
            }

            LongBuffer pCache = stack.callocLong(1);
            // On any non-success code the handle stays zero, so a later init call can try again.
            int result = VK12.vkCreatePipelineCache(device, createInfo, null, pCache);
            if (result == VK_SUCCESS) {
                pipelineCacheHandle = pCache.get(0);
                boundDevice = device;
                LOGGER.info("Initialized persistent Vulkan/MoltenVK VkPipelineCache "
                        + "(preloaded {} KB from disk)", loadedBytes / 1024L);
            } else {
                LOGGER.warn("vkCreatePipelineCache returned error code {}; "
                        + "falling back to uncached pipelines", result);
            }
        } catch (Throwable t) {
            LOGGER.error("Error creating Vulkan pipeline cache: {}", t.toString());
        } finally {
            // Runs on every path once the create call has returned or thrown.
            if (initialData != null) MemoryUtil.memFree(initialData);
        }
    }

    /**
     * Return the active pipeline cache handle, or {@code VK_NULL_HANDLE}
     * if caching is disabled or not yet initialized. Each non-null handle
     * returned counts as one pipeline served.
     */
    public static long getHandleOrNull() {
        // Turning the flag off at runtime hides an existing handle without destroying it.
        if (!BraneRiaConfig.get().enablePersistentPipelineCache) return VK_NULL_HANDLE;
        long h = pipelineCacheHandle;
        if (h != VK_NULL_HANDLE) pipelinesServed.incrementAndGet();
        return h;
    }

    /**
     * Serialize the cache back to disk and destroy the handle. Safe to call
     * multiple times; second call is a no-op.
     */
    public static synchronized void saveAndDestroy(VkDevice device) {
        // Both fields are cleared before any Vulkan call, so a failure below still leaves the
        // class uninitialised and a repeat call returns at the null check.
        long handle = pipelineCacheHandle;
        // An explicitly passed device takes precedence over the one recorded at init.
        VkDevice dev = device != null ? device : boundDevice;
        pipelineCacheHandle = VK_NULL_HANDLE;
        boundDevice = null;

        if (handle == VK_NULL_HANDLE || dev == null) return;

        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Ask for size.
            PointerBuffer pSize = stack.callocPointer(1);
            // A null data buffer makes this call report only the required size in pSize.
            int resSize = VK12.vkGetPipelineCacheData(dev, handle, pSize, null);
            long dataSize = pSize.get(0);
            // Returning here still reaches the outer finally, so the handle is destroyed even when
            // nothing is saved.
            if (resSize != VK_SUCCESS || dataSize <= 0 || dataSize > MAX_CACHE_BYTES) {
                return;
            }

            // The cast cannot overflow because dataSize was capped at 128 MB above.
            ByteBuffer data = MemoryUtil.memAlloc((int) dataSize);
            try {
                // pSize goes in as the buffer capacity and comes back as the number of bytes
                // written. For example, a 5000-byte buffer with 4800 bytes written gives an
                // actualSize of 4800.
                int resData = VK12.vkGetPipelineCacheData(dev, handle, pSize, data);
                if (resData == VK_SUCCESS) {
                    int actualSize = (int) Math.min(dataSize, pSize.get(0));
                    byte[] bytes = new byte[actualSize];
                    data.position(0);
                    data.get(bytes, 0, actualSize);

                    Path cacheFile = cacheFilePath();
                    Files.createDirectories(cacheFile.getParent());
                    // The temp file sits next to the target so the move is a rename on the same
                    // filesystem. Readers then never see a half-written file. If ATOMIC_MOVE is
                    // unsupported, the move throws and the error is logged by the catch block
                    // below.
                    Path tmp = cacheFile.resolveSibling("vk_pipeline_cache.bin.tmp");
                    Files.write(tmp, bytes);
                    Files.move(tmp, cacheFile,
                            StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.ATOMIC_MOVE);

                    LOGGER.info("Saved Vulkan/MoltenVK pipeline cache "
                            + "({} KB, {} pipelines served)",
                            actualSize / 1024L, pipelinesServed.get());
                }
            } finally {
                MemoryUtil.memFree(data);
            }
        } catch (Throwable t) {
            LOGGER.warn("Failed to persist Vulkan pipeline cache: {}", t.getMessage());
        } finally {
            try {
                // Runs whenever a handle and device existed, and any error during destruction is
                // swallowed.
                VK12.vkDestroyPipelineCache(dev, handle, null);
            } catch (Throwable ignored) {}
        }
    }

    // ── Stats ────────────────────────────────────────────────────────────────

    public static boolean isActive()                 { return pipelineCacheHandle != VK_NULL_HANDLE; }
    /**
     * Integer division truncates, so 1536 bytes reports as 1.
     */
    public static long    getLoadedKb()              { return loadedBytes / 1024L; }
    public static int     getPipelinesServed()       { return pipelinesServed.get(); }
    /**
     * The sum and the count are separate atomics, so a reader may see them at slightly different
     * moments.
     */
    public static void    recordCompileDurationNs(long durationNs) {
        totalCompileNs.addAndGet(durationNs);
        totalPipelinesCompiled.incrementAndGet();
    }
    /**
     * Converts the accumulated nanoseconds to milliseconds, for example 2,500,000 ns becomes 2.5.
     */
    public static double  getTotalCompileMs()        { return totalCompileNs.get() / 1_000_000.0; }
    public static int     getTotalPipelinesCompiled(){ return totalPipelinesCompiled.get(); }
}
