/* Stand-in for the game's ClientLevel: the client's view of the integrated server's world. */
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
	private long dayTime = 1000;

	public ClientLevel(Level world) {
		super(world);
	}

	public long getDayTime() { return dayTime; }

	public void tick() {
		dayTime++;
	}

	public void addParticle(ParticleOptions options, double x, double y, double z, double xa, double ya, double za) {
		Minecraft.getInstance().particleEngine.createParticle(options, x, y, z, xa, ya, za);
	}
}
