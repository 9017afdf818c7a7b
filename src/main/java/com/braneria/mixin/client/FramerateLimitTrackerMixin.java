/*
 * Adjusts the engine's frame-rate limit after getFramerateLimit has computed it. When the window
 * is minimized or unfocused, the result is lowered to a configured limit. It is left alone when
 * the feature is off, during a benchmark, or when the window is unavailable.
 */
package com.braneria.mixin.client;

import com.braneria.bench.BraneRiaBenchmark;
import com.braneria.config.BraneRiaConfig;
import com.mojang.blaze3d.platform.FramerateLimitTracker;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Modifies the Minecraft fps cap based on window foreground states.
 */
@Mixin(FramerateLimitTracker.class)
public abstract class FramerateLimitTrackerMixin {

    @Shadow
    @Final
    private Minecraft minecraft;

    /**
     * Clamps the engine fps cap based on focus.
     */
    @Inject(method = "getFramerateLimit", at = @At("RETURN"), cancellable = true)
    private void braneria$applyMacBackgroundFpsCap(CallbackInfoReturnable<Integer> cir) {
        BraneRiaConfig cfg = BraneRiaConfig.get();
        if (!cfg.enableUnfocusedFpsCap) return;
        
        // Bypass capping in Benchmark Mode to prevent artificial minimum drops
        if (BraneRiaBenchmark.isActive()) return;
        if (minecraft == null || minecraft.getWindow() == null) return;
        
        // Math.min means the hook can only lower the limit. A computed 60 with minimizedFpsLimit
        // 120 stays 60, while 144 with 30 becomes 30.
        int current = cir.getReturnValueI();
        // Iconified is tested first, so a minimized window, which is also inactive, always gets
        // minimizedFpsLimit rather than unfocusedFpsLimit.
        if (minecraft.getWindow().isIconified()) {
            cir.setReturnValue(Math.min(current, cfg.minimizedFpsLimit));
        } else if (!minecraft.isWindowActive()) {
            cir.setReturnValue(Math.min(current, cfg.unfocusedFpsLimit));
        }
    }
}
