/*
 * Filters particles at the head of createParticle, before the particle object is built. When the
 * optimizer is on, two tests run in order. First, if ambient skipping is set, types whose registry
 * path is in a fixed name list are rejected. Then any spawn point farther from the main camera
 * than the squared limit in BraneRiaMetrics is rejected. A rejection returns null and counts one
 * culled particle. The type set is built lazily from the particle registry and kept after that.
 */
package com.braneria.mixin.client;

import com.braneria.config.BraneRiaConfig;
import com.braneria.metrics.BraneRiaMetrics;

import it.unimi.dsi.fastutil.objects.ReferenceOpenHashSet;

import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Particle spawn filter.
 *
 * Stops particle creation before allocation if the particle is outside spawn range
 * or is a cosmetic ambient weather or foliage particle.
 */
@Mixin(ParticleEngine.class)
public abstract class ParticleEngineMixin {

    /**
     * Matched against the path of each registry Identifier only, so a type from any namespace
     * whose path equals one of these names counts as cosmetic.
     */
    @Unique private static final Set<String> COSMETIC_AMBIENT_PATHS = Set.of(
        "rain", "splash", "ash", "white_ash",
        "crimson_spore", "warped_spore", "spore_blossom_air", "falling_spore_blossom",
        "cherry_leaves", "pale_oak_leaves", "tinted_leaves", "underwater",
        "mycelium", "dripping_water", "falling_water", "dripping_lava", "falling_lava",
        "campfire_cosy_smoke", "campfire_signal_smoke"
    );

    /**
     * Null until the first lookup and never rebuilt, so types registered after that point are not
     * in the set.
     */
    @Unique private static ReferenceOpenHashSet<ParticleType<?>> BRANERIA_COSMETIC_TYPES = null;

    @Unique
    private static ReferenceOpenHashSet<ParticleType<?>> braneria$getCosmeticTypes() {
        ReferenceOpenHashSet<ParticleType<?>> set = BRANERIA_COSMETIC_TYPES;
        if (set == null) {
            set = new ReferenceOpenHashSet<>(32);
            for (ParticleType<?> type : BuiltInRegistries.PARTICLE_TYPE) {
                Identifier id = BuiltInRegistries.PARTICLE_TYPE.getKey(type);
                // A type with no registry key is skipped.
                if (id != null && COSMETIC_AMBIENT_PATHS.contains(id.getPath())) {
                    set.add(type);
                }
            }
            BRANERIA_COSMETIC_TYPES = set;
        }
        return set;
    }

    @Inject(method = "createParticle", at = @At("HEAD"), cancellable = true)
    private void braneria$filterParticlesPreSpawn(ParticleOptions options, double x, double y, double z, double xa, double ya, double za, CallbackInfoReturnable<Particle> cir) {
        BraneRiaConfig cfg = BraneRiaConfig.CURRENT;
        if (cfg == null || !cfg.enableParticleOptimizer) return;

        // Halt weather/foliage particles flagged as cosmetic ambient
        if (cfg.skipAmbientWeatherParticles && options != null) {
            if (braneria$getCosmeticTypes().contains(options.getType())) {
                BraneRiaMetrics.recordParticleCulled();
                // Setting a return value cancels createParticle, which then hands null back to its
                // caller.
                cir.setReturnValue(null);
                return;
            }
        }

        // Cull generator spawn away from camera
        Minecraft mc = Minecraft.getInstance();
        // Without a renderer or camera the distance test is skipped and the particle is allowed. A
        // null options skips only the type test.
        Camera camera = mc.gameRenderer != null ? mc.gameRenderer.mainCamera() : null;
        if (camera != null) {
            Vec3 camPos = camera.position();
            double dx = x - camPos.x;
            double dy = y - camPos.y;
            double dz = z - camPos.z;
            // Compared squared. With a limit of 1024, an offset of (20, 10, 25) gives 400 + 100 +
            // 625 = 1125, so the particle is culled.
            if ((dx * dx + dy * dy + dz * dz) > BraneRiaMetrics.particleSpawnDistSq) {
                BraneRiaMetrics.recordParticleCulled();
                cir.setReturnValue(null);
            }
        }
    }
}
