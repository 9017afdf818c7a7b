/*
 * Brackets each client frame for the pacer and benchmark. FramePacer.onFrameStart and the
 * benchmark frame count run at the head of renderFrame, and FramePacer.onFrameEnd runs at its
 * returns. In low-latency mode, events are polled again and queued mouse movement is applied right
 * after the surface texture is acquired, so the camera uses the latest input for that frame. A
 * tick hook calls the mod's own client tick only when fabricApiLoaded is false.
 */
package com.braneria.mixin.client;

import com.braneria.BraneRiaClient;
import com.braneria.bench.BraneRiaBenchmark;
import com.braneria.config.BraneRiaConfig;
import com.braneria.pacing.FramePacer;
import com.mojang.blaze3d.platform.SDLEventHandler;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Main client-tick, frame-pacing, and benchmark entry mixin.
 */
@Mixin(Minecraft.class)
public abstract class MinecraftMixin {

    @Shadow
    @Final
    private SDLEventHandler sdlEventHandler;

    @Shadow
    @Final
    public MouseHandler mouseHandler;

    /**
     * Injects at head of render pass to trigger bench and frame pacer hooks.
     */
    @Inject(method = "renderFrame", at = @At("HEAD"))
    private void braneria$onFrameStart(boolean advanceGameTime, CallbackInfo ci) {
        // The start hook at HEAD pairs with the RETURN hook below, which Mixin places at each
        // return of renderFrame, so every frame that starts also ends.
        FramePacer.onFrameStart();
        BraneRiaBenchmark.onFrameRendered();
    }

    /**
     * Polls SDL events and applies accumulated mouse movement right after the
     * surface texture has been acquired, just before scene rendering.
     */
    @Inject(method = "renderFrame", at = @At(value = "INVOKE", target = "Lcom/mojang/renderpearl/api/device/GpuSurface;acquireNextTexture()V", shift = At.Shift.AFTER))
    private void braneria$pumpFreshInputAfterAcquire(boolean advanceGameTime, CallbackInfo ci) {
        if (!BraneRiaConfig.get().enableUltraLowLatency) return;

        // Polling must come before handleAccumulatedMovement, or the movement applied would
        // predate the fresh poll. Both steps are skipped together when mouseHandler is null.
        if (mouseHandler != null) {
            // Re-poll SDL events so physical mouse axis states are fresh
            RenderSystem.pollEvents(sdlEventHandler);
            
            // Apply updated velocity to execute camera rotation immediately for this frame
            mouseHandler.handleAccumulatedMovement();
        }
    }

    /**
     * Notifies the frame pacer at the end of the render pass.
     */
    @Inject(method = "renderFrame", at = @At("RETURN"))
    private void braneria$onFrameEnd(boolean advanceGameTime, CallbackInfo ci) {
        FramePacer.onFrameEnd();
    }

    /**
     * Standalone client tick fallback if Fabric API is missing.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void braneria$standaloneTickFallback(CallbackInfo ci) {
        // When fabricApiLoaded is true this does nothing, so onClientTick runs here only in the
        // fallback case. The cast through Object is needed because the mixin class is not a
        // Minecraft subtype at compile time.
        if (!BraneRiaClient.fabricApiLoaded) {
            BraneRiaClient.onClientTick((Minecraft) (Object) this);
        }
    }
}
