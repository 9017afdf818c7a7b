/* Stand-in for the game's ParticleEngine: creates particles into one group per type and ticks them. */
package net.minecraft.client.particle;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;

public class ParticleEngine {
	private final Map<ParticleType<?>, ParticleGroup<Particle>> groups = new LinkedHashMap<>();

	/**
	 * Any type yields a plain Particle here, added at once; the game asks the type's registered
	 * provider and gives null without one.
	 */
	public Particle createParticle(ParticleOptions options, double x, double y, double z, double xa, double ya, double za) {
		Particle particle = new Particle(Minecraft.getInstance().level, x, y, z, xa, ya, za);
		groups.computeIfAbsent(options.getType(), t -> new ParticleGroup<>()).add(particle);
		return particle;
	}

	public void tick() {
		groups.values().forEach(ParticleGroup::tick);
	}

	public void clearParticles() {
		groups.clear();
	}

	public int countParticles() {
		return groups.values().stream().mapToInt(ParticleGroup::size).sum();
	}
}
