/*
 * Throttles animated textures at the head of cycleAnimationFrames, gated by the anti-stutter chunk
 * budget setting. Every cycle is skipped while the window is inactive, except during a benchmark.
 * While FramePacer reports anti-stutter recovery, every other cycle is skipped.
 */
package com.braneria.mixin.client;

import com.braneria.bench.BraneRiaBenchmark;
import com.braneria.config.BraneRiaConfig;
import com.braneria.pacing.FramePacer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlas;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Animated texture throttling.
 * Skips animation cycles while the window is unfocused and halves them during anti-stutter recovery.
 */
@Mixin(TextureAtlas.class)
public abstract class TextureAtlasMixin {

    /**
     * Per-atlas counter advanced only during recovery; its low bit decides which call is skipped.
     */
    @Unique private int braneria$animTick = 0;

    @Inject(method = "cycleAnimationFrames", at = @At("HEAD"), cancellable = true)
    private void braneria$paceAnimatedTextures(CallbackInfo ci) {
        if (!BraneRiaConfig.get().enableAntiStutterChunkBudget) return;

        Minecraft mc = Minecraft.getInstance();
        // A null client instance skips the focus test.
        if (mc != null && !mc.isWindowActive() && !BraneRiaBenchmark.isActive()) {
            ci.cancel();
            return;
        }

        if (FramePacer.isInAntiStutterRecovery()) {
            // Skip every other animation cycle while recovering from a stutter
            if ((++braneria$animTick & 1) == 1) {
                ci.cancel();
            }
        }
    }
}
