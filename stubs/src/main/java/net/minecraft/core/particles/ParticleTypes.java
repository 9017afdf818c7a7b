/* Stand-in for the game's ParticleTypes, registered under their names. */
package net.minecraft.core.particles;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Only three types exist here; the game registers many more.
 */
public final class ParticleTypes {
	public static final SimpleParticleType FLAME = register("flame");
	public static final SimpleParticleType SMOKE = register("smoke");
	public static final SimpleParticleType CAMPFIRE_COSY_SMOKE = register("campfire_cosy_smoke");

	private ParticleTypes() {}

	private static SimpleParticleType register(String name) {
		return BuiltInRegistries.PARTICLE_TYPE.register(Identifier.withDefaultNamespace(name), new SimpleParticleType());
	}
}
