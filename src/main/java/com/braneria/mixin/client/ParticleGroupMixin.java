/*
 * Caps each particle group. Before add runs, the size of this group's own particle queue is
 * compared with effectiveMaxParticles from BraneRiaMetrics. At or above that cap, add is
 * cancelled, returns false and counts one culled particle.
 */
package com.braneria.mixin.client;

import com.braneria.config.BraneRiaConfig;
import com.braneria.metrics.BraneRiaMetrics;

import java.util.Queue;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleGroup;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Active particle cap enforcement.
 */
@Mixin(ParticleGroup.class)
public abstract class ParticleGroupMixin<P extends Particle> {

    @Shadow
    @Final
    protected Queue<P> particles;

    @Inject(method = "add", at = @At("HEAD"), cancellable = true)
    private void braneria$enforceParticleCap(Particle particle, CallbackInfoReturnable<Boolean> cir) {
        // Cap check on the group's particle queue before a particle is added.
        BraneRiaConfig cfg = BraneRiaConfig.CURRENT;
        if (cfg == null || !cfg.enableParticleOptimizer) return;

        // The cap applies per group, not in total. With >= a cap of 500 admits exactly 500 queued
        // particles and rejects the 501st, and a cap of 0 rejects every add.
        if (particles.size() >= BraneRiaMetrics.effectiveMaxParticles) {
            BraneRiaMetrics.recordParticleCulled();
            cir.setReturnValue(false); // Cancel spawning
        }
    }
}
