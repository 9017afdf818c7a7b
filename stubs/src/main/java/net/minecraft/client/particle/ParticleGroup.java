/* Stand-in for the game's ParticleGroup: the live particles of one kind. */
package net.minecraft.client.particle;

import java.util.ArrayDeque;
import java.util.Queue;

public class ParticleGroup<P extends Particle> {
	protected final Queue<P> particles = new ArrayDeque<>();

	@SuppressWarnings("unchecked")
	public boolean add(Particle particle) {
		return particles.add((P) particle);
	}

	public void tick() {
		particles.removeIf(p -> {
			p.tick();
			return !p.isAlive();
		});
	}

	public int size() {
		return particles.size();
	}
}
