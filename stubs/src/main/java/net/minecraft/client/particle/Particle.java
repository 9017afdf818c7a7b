/* Stand-in for the game's Particle: moves with its speed and dies when its lifetime is over. */
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public class Particle {
	protected final ClientLevel level;
	protected double x, y, z;
	protected double xd, yd, zd;
	protected int age;
	protected int lifetime = 20;

	public Particle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
		this.level = level;
		this.x = x;
		this.y = y;
		this.z = z;
		this.xd = xd;
		this.yd = yd;
		this.zd = zd;
	}

	public void tick() {
		x += xd;
		y += yd;
		z += zd;
		age++;
	}

	public boolean isAlive() {
		return age < lifetime;
	}
}
