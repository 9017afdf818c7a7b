/*
 * Puts chunk section work under the frame pacer's budget. A section the dispatcher wants to
 * compile synchronously on the render thread is compiled asynchronously instead when
 * FramePacer.allowSyncChunkCompile refuses, and an upload FramePacer.allowTerrainGpuUpload refuses
 * reports false, so the section stays queued for a later frame.
 */
package com.braneria.mixin.client;

import com.braneria.pacing.FramePacer;

import net.minecraft.client.renderer.chunk.RenderSection;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Anti-stutter chunk compile and upload budget.
 */
@Mixin(SectionRenderDispatcher.class)
public abstract class SectionRenderDispatcherMixin {

    @ModifyVariable(method = "rebuildSection", at = @At("HEAD"), argsOnly = true)
    private boolean braneria$budgetSyncCompile(boolean sync) {
        // Asked only for sync requests, so async ones are never counted as deferred.
        return sync && FramePacer.allowSyncChunkCompile();
    }

    @Inject(method = "upload", at = @At("HEAD"), cancellable = true)
    private void braneria$budgetTerrainUpload(RenderSection section, CallbackInfoReturnable<Boolean> cir) {
        if (!FramePacer.allowTerrainGpuUpload()) {
            cir.setReturnValue(false);
        }
    }
}
