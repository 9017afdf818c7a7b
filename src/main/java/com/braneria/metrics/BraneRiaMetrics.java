/*
 * Collects culling counts reported by record* calls and turns them, on client ticks, into
 * per-frame averages. It also polls the macOS thermal state and maintains an adaptive scale
 * factor. That factor shrinks the squared culling distances and the particle cap, which other code
 * reads from the public static fields. onClientTick must be called every tick: every 10 ticks it
 * refreshes FPS, frame-pacing stats and thresholds, and every 40 ticks it updates thermal state
 * and the scale.
 */
package com.braneria.metrics;

import com.braneria.bench.BraneRiaBenchmark;
import com.braneria.config.BraneRiaConfig;
import com.braneria.macos.BraneRiaWindowAccess;
import com.braneria.macos.MacNativeBridge;
import com.braneria.pacing.FramePacer;

import net.minecraft.client.Minecraft;

public final class BraneRiaMetrics {

    /**
     * These accumulators are reset to zero every 10 ticks, after being averaged into the last*
     * fields.
     */
    private static int entitiesCulledAccum = 0;
    private static int blockEntitiesCulledAccum = 0;
    private static int shadowsCulledAccum = 0;
    private static int particlesCulledAccum = 0;

    private static int lastEntitiesCulled = 0;
    private static int lastBlockEntitiesCulled = 0;
    private static int lastShadowsCulled = 0;
    private static int lastParticlesCulled = 0;

    private static int currentFps = 0;
    private static int thermalState = 0;
    private static float adaptiveScale = 1.0f;
    private static int tickCounter = 0;

    // Default squared culling distances, replaced by recomputeThresholds()
    public static double entityMaxDistSq = 56.0 * 56.0;
    public static double blockEntityMaxDistSq = 48.0 * 48.0;
    public static double shadowMaxDistSq = 16.0 * 16.0;
    public static double particleMaxDistSq = 36.0 * 36.0;
    public static double particleSpawnDistSq = 42.0 * 42.0;
    public static int effectiveMaxParticles = 1500;

    private BraneRiaMetrics() {
    }

    public static void recomputeThresholds() {
        BraneRiaConfig cfg = BraneRiaConfig.get();
        // For example, a configured 64 at scale 0.72 gives 46.08, which rounds to 46 and clears
        // the floor of 16, so the squared distance is 2116.
        double eDist = Math.max(16, Math.round(cfg.maxEntityRenderDistance * adaptiveScale));
        double beDist = Math.max(16, Math.round(cfg.maxBlockEntityRenderDistance * adaptiveScale));
        // A configured shadow distance of 0 or less yields 0, so shadowMaxDistSq becomes 0. Any
        // positive distance is floored at 6.
        double shDist = cfg.maxShadowDistance <= 0 ? 0 : Math.max(6, Math.round(cfg.maxShadowDistance * adaptiveScale));
        double pDist = Math.max(12, Math.round(cfg.maxParticleDistance * adaptiveScale));

        // Spawn threshold sits 6 blocks beyond the particle render threshold
        double pSpawn = pDist + 6.0;

        entityMaxDistSq = eDist * eDist;
        blockEntityMaxDistSq = beDist * beDist;
        shadowMaxDistSq = shDist * shDist;
        particleMaxDistSq = pDist * pDist;
        particleSpawnDistSq = pSpawn * pSpawn;
        // For example, 2000 particles at scale 0.5 gives a cap of 1000. The cap never drops below
        // 150.
        effectiveMaxParticles = Math.max(150, Math.round(cfg.maxParticles * adaptiveScale));
    }

    public static void recordEntityCulled() {
        entitiesCulledAccum++;
    }

    public static void recordEntityRendered() {
    }

    public static void recordBlockEntityCulled() {
        blockEntitiesCulledAccum++;
    }

    public static void recordShadowCulled() {
        shadowsCulledAccum++;
    }

    public static void recordParticleCulled() {
        particlesCulledAccum++;
    }

    public static void onClientTick(Minecraft mc) {
        tickCounter++;
        // Ten ticks is about half a second at Minecraft's 20 ticks per second.
        if (tickCounter % 10 == 0) {
            currentFps = mc.getFps();
            FramePacer.recomputeStabilityStats();
            recomputeThresholds();

            // Roughly fps/2 frames pass in each window. For example, at 120 fps with 600 entity
            // culls, that is 600 / 60 = 10 per frame. The floor of 1 avoids dividing by zero when
            // the FPS reads 0.
            int framesInHalfSec = Math.max(1, currentFps / 2);
            lastEntitiesCulled = entitiesCulledAccum / framesInHalfSec;
            lastBlockEntitiesCulled = blockEntitiesCulledAccum / framesInHalfSec;
            lastShadowsCulled = shadowsCulledAccum / framesInHalfSec;
            lastParticlesCulled = particlesCulledAccum / framesInHalfSec;

            entitiesCulledAccum = 0;
            blockEntitiesCulledAccum = 0;
            shadowsCulledAccum = 0;
            particlesCulledAccum = 0;
        }

        // Poll macOS thermal state and update the adaptive scale every 2 seconds
        if (tickCounter % 40 == 0) {
            // If the native library is not loaded, the thermal state keeps its previous value,
            // which starts at 0.
            if (MacNativeBridge.isLoaded()) {
                thermalState = MacNativeBridge.getThermalState();
            }
            updateAdaptiveScaler(mc);
            // Thresholds are recomputed here so a scale change takes effect immediately. On ticks
            // that are multiples of 40, which are also multiples of 10, the earlier call has
            // already used the old scale.
            recomputeThresholds();
        }
    }

    private static void updateAdaptiveScaler(Minecraft mc) {
        BraneRiaConfig cfg = BraneRiaConfig.get();
        // The scale resets to 1.0 when the option is off, when no world is loaded, or when the
        // window is unfocused, unless a benchmark is running.
        if (!cfg.enableThermalAdaptiveScaling || mc.level == null || (!mc.isWindowActive() && !BraneRiaBenchmark.isActive())) {
            adaptiveScale = 1.0f;
            return;
        }

        float target = cfg.adaptiveTargetFps;
        // The cap limits how high the scale may stay at Serious (2) and Critical (3) thermal
        // states.
        float thermalCap = switch (thermalState) {
            case 2 -> 0.72f; // Serious
            case 3 -> 0.55f; // Critical
            default -> 1.0f;
        };

        // With a target of 60, FPS below 51 lowers the scale by 0.08, down to a floor of 0.5. FPS
        // of 57 or more, with a thermal state of 0 or 1, raises it by 0.04, up to 1.0. FPS in
        // between leaves the scale unchanged.
        if (currentFps > 0 && currentFps < target * 0.85f) {
            adaptiveScale = Math.max(0.5f, adaptiveScale - 0.08f);
        } else if (currentFps >= target * 0.95f && thermalState <= 1) {
            adaptiveScale = Math.min(1.0f, adaptiveScale + 0.04f);
        }

        // The scale steps down toward the cap instead of jumping to it. For example, starting at
        // 1.0 under a cap of 0.72, it takes 5 polls to reach 0.70.
        if (adaptiveScale > thermalCap) {
            adaptiveScale = Math.max(0.5f, adaptiveScale - 0.06f);
        }

        // Step the render scale down while the system reports thermal pressure
        if (cfg.thermalAutoDownscale && thermalState >= 1 && cfg.renderScalePercent > 55 && tickCounter % 120 == 0) {
            cfg.renderScalePercent = Math.max(55, cfg.renderScalePercent - 5);
            // The resize is triggered only when the game window implements BraneRiaWindowAccess.
            if (mc.getWindow() instanceof BraneRiaWindowAccess win) {
                win.braneria$triggerLiveUpscaleResize();
            }
        }
    }

    public static float getAdaptiveScale() {
        return adaptiveScale;
    }

    public static int getCurrentFps() {
        return currentFps;
    }

    public static int getOnePercentLowFps() {
        // Falls back to the current FPS while FramePacer has no 1% low value above zero.
        int p = FramePacer.getLow1Fps();
        return p > 0 ? p : currentFps;
    }

    public static double getAvgFrameTimeMs() {
        return FramePacer.getAvgFrameTimeMs();
    }

    public static int getThermalState() {
        return thermalState;
    }

    public static int getLastEntitiesCulled() {
        return lastEntitiesCulled;
    }

    public static int getLastBlockEntitiesCulled() {
        return lastBlockEntitiesCulled;
    }

    public static int getLastShadowsCulled() {
        return lastShadowsCulled;
    }

    public static int getLastParticlesCulled() {
        return lastParticlesCulled;
    }
}
