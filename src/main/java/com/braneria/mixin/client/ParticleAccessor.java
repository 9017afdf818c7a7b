/*
 * Mixin accessor interface that lets other code read a Particle's x, y and z fields by casting the
 * particle to it.
 */
package com.braneria.mixin.client;

import net.minecraft.client.particle.Particle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor mixin exposing the particle position fields.
 */
@Mixin(Particle.class)
public interface ParticleAccessor {

    @Accessor("x")
    double braneria$getX();

    @Accessor("y")
    double braneria$getY();

    @Accessor("z")
    double braneria$getZ();
}
