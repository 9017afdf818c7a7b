/*
 * Holds every tuning option as a public field that Gson reads from and writes to braneria.json in
 * the Fabric config directory. get() hands out one shared instance and loads it lazily on first
 * use. load() replaces that instance from disk, or builds EXTREME_MAC defaults and writes them
 * when the file is absent or unreadable. Both save() and applyPreset() finish with sanitize(), so
 * values from hand-edited files and from presets are clamped into fixed ranges before use or
 * storage.
 */
package com.braneria.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Apple Silicon + macOS tuning schema.
 */
public final class BraneRiaConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger("BraneRia/Config");
    /**
     * Pretty printing keeps the written file readable and editable by hand. Gson skips static
     * fields by default, so LOGGER, GSON, INSTANCE and CURRENT never appear in the JSON.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Each constant carries a display label for chat feedback. The config stores the constant's
     * name() instead.
     */
    public enum Preset {
        SILENT_120("Silent 120 (Cool Mac)"),
        EXTREME_MAC("Extreme Mac FPS"),
        SHADER_BOOST("Shader Boost"),
        BALANCED("Balanced"),
        ULTRA_POTATO("Ultra Potato");

        public final String displayName;
        Preset(String displayName) { this.displayName = displayName; }
    }

    /**
     * Stored as a plain string such as "EXTREME_MAC". sanitize() never checks it, so any text read
     * from the file is kept as-is.
     */
    public String activePreset = Preset.EXTREME_MAC.name();

    // === APPLE SILICON NATIVE TUNINGS ===
    public boolean disableRetinaHighDpi = true;
    /**
     * These initializers are the values Gson leaves in place for keys missing from the file, since
     * it builds objects through the implicit no-arg constructor. A freshly generated file differs
     * from them, because load() runs applyPreset(EXTREME_MAC), which sets disableRetinaHighDpi to
     * false and renderScalePercent to 70.
     */
    public boolean enableMoltenVkTuning = true;
    public boolean moltenVkFastMath = true;
    public boolean moltenVkUseMtlHeap = true;
    public boolean moltenVkArgumentBuffers = true;
    public boolean moltenVkAsyncSubmit = true;
    public boolean enablePersistentPipelineCache = true;
    public boolean enableAppleSiliconPCoreTuning = true;
    public boolean disableMacAppNap = true;
    public boolean optimizeMetalLayer = true;
    public boolean enableUltraLowLatency = true;
    public boolean enableAntiStutterChunkBudget = true;
    public boolean enableLightmapCaching = true;
    public int maxRaycastsPerFrame = 28;
    /**
     * Clamped to 0..260 by sanitize(). Only SILENT_120 sets it to a nonzero value (120).
     */
    public int smoothFpsCap = 0;
    public int renderScalePercent = 75;
    public boolean silentNoSpinPacing = true;
    public boolean thermalAutoDownscale = true;

    // === ENTITY CULLING ===
    public boolean enableEntityCulling = true;
    public int maxEntityRenderDistance = 56;
    public int entityCullingCacheMs = 30;

    public boolean enableBlockEntityCulling = true;
    public int maxBlockEntityRenderDistance = 48;

    // === SHADOW CULLING ===
    public boolean enableShadowCulling = true;
    /**
     * Zero is the lower bound sanitize() allows, and ULTRA_POTATO uses it.
     */
    public int maxShadowDistance = 16;

    // === PARTICLE OPTIMIZATIONS ===
    public boolean enableParticleOptimizer = true;
    public int maxParticles = 1500;
    public int maxParticleDistance = 36;
    public boolean skipAmbientWeatherParticles = false;

    // === BACKGROUND THROTTLING ===
    public boolean enableUnfocusedFpsCap = true;
    public int unfocusedFpsLimit = 15;
    public int minimizedFpsLimit = 5;

    // === ADAPTIVE THERMAL ===
    public boolean enableThermalAdaptiveScaling = true;
    public int adaptiveTargetFps = 120;

    // === CLEANUP & HUD ===
    public boolean cleanupOnWorldUnload = true;
    /**
     * applyPreset never touches this flag, so switching presets keeps the HUD setting.
     */
    public boolean showTelemetryHud = true;

    // === AUTO-INSTALLER ===
    public boolean autoInstallPerformanceMods = true;
    /**
     * Neither applyPreset nor sanitize changes the two auto-install fields. They only change
     * through direct assignment and are then persisted by save().
     */
    public boolean autoInstallCompleted = false;

    /**
     * INSTANCE is volatile and is written inside the class lock by get(). CURRENT is a public
     * non-volatile mirror that get() reads first as a lock-free fast path.
     */
    private static volatile BraneRiaConfig INSTANCE;
    public static BraneRiaConfig CURRENT;

    public static Path configPath() {
        return FabricLoader.getInstance().getConfigDir().resolve("braneria.json");
    }

    /**
     * Returns CURRENT when it is set. Otherwise it locks the class, loads only if INSTANCE is
     * still null, and copies INSTANCE into CURRENT. If CURRENT has been set to null while INSTANCE
     * remains, the call restores it without touching the disk.
     */
    public static BraneRiaConfig get() {
        BraneRiaConfig c = CURRENT;
        if (c != null) return c;
        synchronized (BraneRiaConfig.class) {
            if (INSTANCE == null) {
                INSTANCE = load();
            }
            CURRENT = INSTANCE;
            return CURRENT;
        }
    }

    /**
     * Not synchronized, and it always replaces both statics. Callers that already hold the old
     * object keep a stale copy that later saves can write back.
     */
    public static BraneRiaConfig load() {
        Path path = configPath();
        if (Files.exists(path)) {
            try {
                String json = Files.readString(path);
                BraneRiaConfig loaded = GSON.fromJson(json, BraneRiaConfig.class);
                if (loaded != null) {
                    // Clamping right after parsing means out-of-range values typed into the file,
                    // such as maxParticles 50, are raised to the bound (100) before anything reads
                    // them.
                    loaded.sanitize();
                    INSTANCE = loaded;
                    CURRENT = loaded;
                    return loaded;
                }
            } catch (Exception e) {
                LOGGER.warn("Failed to read BraneRia config, regenerating defaults (the old file is kept as {}.broken): {}",
                    path.getFileName(), e.getMessage());
                // The copy keeps the hand-edited settings that the defaults are about to replace.
                try {
                    Files.copy(path, path.resolveSibling(path.getFileName() + ".broken"), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException ignored) {
                    // Without a copy the defaults are still written.
                }
            }
        }
        BraneRiaConfig fresh = new BraneRiaConfig();
        fresh.applyPreset(Preset.EXTREME_MAC);
        // Writing the defaults immediately means the next launch finds a file and takes the
        // parsing path.
        fresh.save();
        INSTANCE = fresh;
        CURRENT = fresh;
        return fresh;
    }

    /**
     * sanitize() runs first so the file always holds clamped values. Write failures are only
     * logged, so callers such as the hud command still report success when nothing reached disk.
     */
    public void save() {
        sanitize();
        Path path = configPath();
        try {
            // Creates the config directory when it does not exist yet, for example on a first run.
            Files.createDirectories(path.getParent());
            Files.writeString(path, GSON.toJson(this));
        } catch (IOException e) {
            LOGGER.error("Failed to save BraneRia config: {}", e.getMessage());
        }
    }

    /**
     * Every numeric field is forced into [min, max] by Math.clamp. For example, maxParticles 20000
     * becomes 16384 and renderScalePercent 40 becomes 50. Boolean and string fields are left
     * untouched.
     */
    public void sanitize() {
        maxEntityRenderDistance = Math.clamp(maxEntityRenderDistance, 16, 160);
        entityCullingCacheMs = Math.clamp(entityCullingCacheMs, 10, 120);
        maxBlockEntityRenderDistance = Math.clamp(maxBlockEntityRenderDistance, 16, 128);
        maxShadowDistance = Math.clamp(maxShadowDistance, 0, 64);
        maxParticles = Math.clamp(maxParticles, 100, 16384);
        maxParticleDistance = Math.clamp(maxParticleDistance, 8, 96);
        unfocusedFpsLimit = Math.clamp(unfocusedFpsLimit, 5, 60);
        minimizedFpsLimit = Math.clamp(minimizedFpsLimit, 1, 30);
        adaptiveTargetFps = Math.clamp(adaptiveTargetFps, 30, 360);
        maxRaycastsPerFrame = Math.clamp(maxRaycastsPerFrame, 8, 128);
        smoothFpsCap = Math.clamp(smoothFpsCap, 0, 260);
        renderScalePercent = Math.clamp(renderScalePercent, 50, 100);
    }

    /**
     * Assigns a fixed set of fields per preset. Fields a case does not list keep their current
     * values. The method does not save, so callers must call save() to persist the change.
     */
    public void applyPreset(Preset preset) {
        this.activePreset = preset.name();
        switch (preset) {
            // Only this case sets silentNoSpinPacing and thermalAutoDownscale. Switching from it
            // to another preset therefore leaves both at true.
            case SILENT_120:
                disableRetinaHighDpi = false; renderScalePercent = 65; enableMoltenVkTuning = true; moltenVkFastMath = true; moltenVkUseMtlHeap = true;
                moltenVkArgumentBuffers = true; moltenVkAsyncSubmit = true; enablePersistentPipelineCache = true; enableAppleSiliconPCoreTuning = true; disableMacAppNap = true;
                optimizeMetalLayer = true; enableUltraLowLatency = true; enableAntiStutterChunkBudget = true; enableLightmapCaching = true; maxRaycastsPerFrame = 24;
                smoothFpsCap = 120; silentNoSpinPacing = true; thermalAutoDownscale = true; enableEntityCulling = true; maxEntityRenderDistance = 48; entityCullingCacheMs = 35;
                enableBlockEntityCulling = true; maxBlockEntityRenderDistance = 40; enableShadowCulling = true; maxShadowDistance = 12; enableParticleOptimizer = true;
                maxParticles = 1000; maxParticleDistance = 30; skipAmbientWeatherParticles = true; enableUnfocusedFpsCap = true; unfocusedFpsLimit = 10; minimizedFpsLimit = 2;
                enableThermalAdaptiveScaling = true; adaptiveTargetFps = 120; cleanupOnWorldUnload = true;
                break;
            case EXTREME_MAC:
                disableRetinaHighDpi = false; renderScalePercent = 70; enableMoltenVkTuning = true; moltenVkFastMath = true; moltenVkUseMtlHeap = true;
                moltenVkArgumentBuffers = true; moltenVkAsyncSubmit = true; enablePersistentPipelineCache = true; enableAppleSiliconPCoreTuning = true; disableMacAppNap = true;
                optimizeMetalLayer = true; enableUltraLowLatency = true; enableAntiStutterChunkBudget = true; enableLightmapCaching = true; maxRaycastsPerFrame = 28;
                smoothFpsCap = 0; enableEntityCulling = true; maxEntityRenderDistance = 56; entityCullingCacheMs = 30; enableBlockEntityCulling = true;
                maxBlockEntityRenderDistance = 48; enableShadowCulling = true; maxShadowDistance = 16; enableParticleOptimizer = true;
                maxParticles = 1500; maxParticleDistance = 36; skipAmbientWeatherParticles = false; enableUnfocusedFpsCap = true; unfocusedFpsLimit = 15;
                minimizedFpsLimit = 5; enableThermalAdaptiveScaling = true; adaptiveTargetFps = 120; cleanupOnWorldUnload = true;
                break;
            case SHADER_BOOST:
                disableRetinaHighDpi = false; renderScalePercent = 67; enableMoltenVkTuning = true; moltenVkFastMath = true; moltenVkUseMtlHeap = true;
                moltenVkArgumentBuffers = true; moltenVkAsyncSubmit = true; enablePersistentPipelineCache = true; enableAppleSiliconPCoreTuning = true; disableMacAppNap = true;
                optimizeMetalLayer = true; enableUltraLowLatency = true; enableAntiStutterChunkBudget = true; enableLightmapCaching = true; maxRaycastsPerFrame = 28;
                smoothFpsCap = 0; enableEntityCulling = true; maxEntityRenderDistance = 48; entityCullingCacheMs = 35; enableBlockEntityCulling = true;
                maxBlockEntityRenderDistance = 40; enableShadowCulling = true; maxShadowDistance = 10; enableParticleOptimizer = true;
                maxParticles = 1000; maxParticleDistance = 32; skipAmbientWeatherParticles = true; enableUnfocusedFpsCap = true; unfocusedFpsLimit = 15;
                minimizedFpsLimit = 5; enableThermalAdaptiveScaling = true; adaptiveTargetFps = 90; cleanupOnWorldUnload = true;
                break;
            // The only preset that turns enableThermalAdaptiveScaling off, and it uses the lowest
            // adaptiveTargetFps of all (60).
            case BALANCED:
                disableRetinaHighDpi = false; renderScalePercent = 85; enableMoltenVkTuning = true; moltenVkFastMath = true; moltenVkUseMtlHeap = true;
                moltenVkArgumentBuffers = true; moltenVkAsyncSubmit = true; enablePersistentPipelineCache = true; enableAppleSiliconPCoreTuning = true; disableMacAppNap = true;
                optimizeMetalLayer = true; enableUltraLowLatency = true; enableAntiStutterChunkBudget = true; enableLightmapCaching = true; maxRaycastsPerFrame = 28;
                smoothFpsCap = 0; enableEntityCulling = true; maxEntityRenderDistance = 80; entityCullingCacheMs = 25; enableBlockEntityCulling = true;
                maxBlockEntityRenderDistance = 64; enableShadowCulling = true; maxShadowDistance = 24; enableParticleOptimizer = true;
                maxParticles = 4000; maxParticleDistance = 48; skipAmbientWeatherParticles = false; enableUnfocusedFpsCap = true; unfocusedFpsLimit = 20;
                minimizedFpsLimit = 5; enableThermalAdaptiveScaling = false; adaptiveTargetFps = 60; cleanupOnWorldUnload = true;
                break;
            case ULTRA_POTATO:
                disableRetinaHighDpi = false; renderScalePercent = 55; enableMoltenVkTuning = true; moltenVkFastMath = true; moltenVkUseMtlHeap = true;
                moltenVkArgumentBuffers = true; moltenVkAsyncSubmit = true; enablePersistentPipelineCache = true; enableAppleSiliconPCoreTuning = true; disableMacAppNap = true;
                optimizeMetalLayer = true; enableUltraLowLatency = true; enableAntiStutterChunkBudget = true; enableLightmapCaching = true; maxRaycastsPerFrame = 28;
                smoothFpsCap = 0; enableEntityCulling = true; maxEntityRenderDistance = 36; entityCullingCacheMs = 45; enableBlockEntityCulling = true;
                maxBlockEntityRenderDistance = 32; enableShadowCulling = true; maxShadowDistance = 0; enableParticleOptimizer = true;
                maxParticles = 400; maxParticleDistance = 20; skipAmbientWeatherParticles = true; enableUnfocusedFpsCap = true; unfocusedFpsLimit = 10;
                minimizedFpsLimit = 3; enableThermalAdaptiveScaling = true; adaptiveTargetFps = 144; cleanupOnWorldUnload = true;
                break;
            // Every current constant has its own case, so this branch is not reached. If it were,
            // only activePreset would change, followed by sanitize().
            default:
                break;
        }
        // All current preset values already lie inside sanitize()'s ranges. This call only changes
        // something if a preset value is edited to fall outside them.
        sanitize();
    }
}
