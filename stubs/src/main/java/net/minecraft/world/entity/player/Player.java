/* Stand-in for the game's Player. */
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.Entity;

public class Player extends Entity {
	private final Abilities abilities = new Abilities();

	public Player() {
		super(0.6f, 1.8f);
	}

	public Abilities getAbilities() { return abilities; }
}
