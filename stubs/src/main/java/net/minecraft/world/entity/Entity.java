/* Stand-in for the game's Entity: position, rotation, motion, box, name and glow. */
package net.minecraft.world.entity;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class Entity {
	private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

	private final int id = NEXT_ID.getAndIncrement();
	private final float width;
	private final float height;
	private Level level;
	private double x, y, z;
	private double dx, dy, dz;
	private float yRot, xRot;
	public float yRotO, xRotO;
	private String customName;
	private boolean glowing;

	public Entity(float width, float height) {
		this.width = width;
		this.height = height;
	}

	public int getId() { return id; }
	public Level level() { return level; }
	public void setLevel(Level level) { this.level = level; }
	public double getX() { return x; }
	public double getY() { return y; }
	public double getZ() { return z; }
	public float getYRot() { return yRot; }
	public float getXRot() { return xRot; }
	public void setYRot(float yRot) { this.yRot = yRot; }
	public void setXRot(float xRot) { this.xRot = xRot; }
	public float getBbHeight() { return height; }
	public boolean hasCustomName() { return customName != null; }
	public void setCustomName(String name) { this.customName = name; }
	public boolean isCurrentlyGlowing() { return glowing; }
	public void setGlowingTag(boolean glowing) { this.glowing = glowing; }

	public void setPos(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void setDeltaMovement(double dx, double dy, double dz) {
		this.dx = dx;
		this.dy = dy;
		this.dz = dz;
	}

	public AABB getBoundingBox() {
		return new AABB(x - width / 2, y, z - width / 2, x + width / 2, y + height, z + width / 2);
	}

	/** Moves by the current motion. */
	public void tick() {
		// No collision, gravity or drag applies here, unlike the game's entities.
		setPos(x + dx, y + dy, z + dz);
	}
}
