/* Stand-in for the game's Mob: an entity that can have its AI switched off. */
package net.minecraft.world.entity;

public class Mob extends Entity {
	private boolean noAi;

	public Mob(float width, float height) {
		super(width, height);
	}

	public void setNoAi(boolean noAi) { this.noAi = noAi; }

	@Override
	public void tick() {
		if (!noAi) super.tick();
	}
}
