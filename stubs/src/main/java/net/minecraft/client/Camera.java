/* Stand-in for the game's Camera: placed at the camera entity's eyes each frame. */
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
	private Vec3 position = new Vec3(0, 0, 0);

	public void setup(Entity entity) {
		if (entity != null) position = new Vec3(entity.getX(), entity.getY() + entity.getBbHeight() * 0.9, entity.getZ());
	}

	public Vec3 position() {
		return position;
	}
}
