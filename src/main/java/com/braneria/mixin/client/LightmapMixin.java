/*
 * Skips a lightmap render when its inputs match those of the last render that was allowed through.
 * At the head of render, every scalar and vector component of the incoming LightmapRenderState is
 * compared with cached copies held in this Lightmap instance. If all differ by less than EPS, the
 * skip is counted and render is cancelled. Otherwise render proceeds and the new inputs replace
 * the cache. Because the cache is rewritten only on passes that go ahead, comparisons are always
 * against the last rendered inputs, not the last requested ones.
 */
package com.braneria.mixin.client;

import com.braneria.config.BraneRiaConfig;
import com.braneria.pacing.FramePacer;

import net.minecraft.client.renderer.Lightmap;
import net.minecraft.client.renderer.state.LightmapRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Deduplicates lightmap GPU passes.
 */
@Mixin(Lightmap.class)
public abstract class LightmapMixin {

    /**
     * Per-component tolerance. skyFactor moving from 0.5000 to 0.5010 (difference 0.0010) counts
     * as unchanged, while a move to 0.5020 (0.0020) forces a render.
     */
    @Unique private static final float EPS = 0.0015f;

    /**
     * False until the first pass that is not skipped, so the first update always renders and fills
     * the cache.
     */
    @Unique private boolean braneria$hasCached = false;
    /**
     * Inputs of the last rendered pass, with each vector split into x, y and z floats.
     */
    @Unique private float braneria$skyFactor, braneria$blockFactor, braneria$nightVision, braneria$darkness;
    @Unique private float braneria$bossDark, braneria$brightness;
    @Unique private float braneria$bTintX, braneria$bTintY, braneria$bTintZ;
    @Unique private float braneria$sColX, braneria$sColY, braneria$sColZ;
    @Unique private float braneria$aColX, braneria$aColY, braneria$aColZ;
    @Unique private float braneria$nColX, braneria$nColY, braneria$nColZ;

    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void braneria$deduplicateLightmapPass(LightmapRenderState state, CallbackInfo ci) {
        // When caching is off or needsUpdate is false, the hook returns without reading or writing
        // the cache.
        if (!BraneRiaConfig.get().enableLightmapCaching || !state.needsUpdate) return;

        // Small changes add up against the stored baseline. Steps of 0.001 are skipped until the
        // total drift from the cached value reaches EPS; then one render runs and resets the
        // baseline. A NaN component fails its test, so that update always renders.
        if (braneria$hasCached 
            && Math.abs(state.skyFactor - braneria$skyFactor) < EPS
            && Math.abs(state.blockFactor - braneria$blockFactor) < EPS
            && Math.abs(state.nightVisionEffectIntensity - braneria$nightVision) < EPS
            && Math.abs(state.darknessEffectScale - braneria$darkness) < EPS
            && Math.abs(state.bossOverlayWorldDarkening - braneria$bossDark) < EPS
            && Math.abs(state.brightness - braneria$brightness) < EPS
            && Math.abs(state.blockLightTint.x() - braneria$bTintX) < EPS
            && Math.abs(state.blockLightTint.y() - braneria$bTintY) < EPS
            && Math.abs(state.blockLightTint.z() - braneria$bTintZ) < EPS
            && Math.abs(state.skyLightColor.x() - braneria$sColX) < EPS
            && Math.abs(state.skyLightColor.y() - braneria$sColY) < EPS
            && Math.abs(state.skyLightColor.z() - braneria$sColZ) < EPS
            && Math.abs(state.ambientColor.x() - braneria$aColX) < EPS
            && Math.abs(state.ambientColor.y() - braneria$aColY) < EPS
            && Math.abs(state.ambientColor.z() - braneria$aColZ) < EPS
            && Math.abs(state.nightVisionColor.x() - braneria$nColX) < EPS
            && Math.abs(state.nightVisionColor.y() - braneria$nColY) < EPS
            && Math.abs(state.nightVisionColor.z() - braneria$nColZ) < EPS) {
            
            FramePacer.recordLightmapSkipped();
            ci.cancel();
            return;
        }
        
        // Cache updated states
        braneria$hasCached = true;
        braneria$skyFactor = state.skyFactor;
        braneria$blockFactor = state.blockFactor;
        braneria$nightVision = state.nightVisionEffectIntensity;
        braneria$darkness = state.darknessEffectScale;
        braneria$bossDark = state.bossOverlayWorldDarkening;
        braneria$brightness = state.brightness;
        braneria$bTintX = state.blockLightTint.x(); braneria$bTintY = state.blockLightTint.y(); braneria$bTintZ = state.blockLightTint.z();
        braneria$sColX = state.skyLightColor.x(); braneria$sColY = state.skyLightColor.y(); braneria$sColZ = state.skyLightColor.z();
        braneria$aColX = state.ambientColor.x(); braneria$aColY = state.ambientColor.y(); braneria$aColZ = state.ambientColor.z();
        braneria$nColX = state.nightVisionColor.x(); braneria$nColY = state.nightVisionColor.y(); braneria$nColZ = state.nightVisionColor.z();
    }
}
