/* Stand-in for the game's ParticleType. */
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {
}
