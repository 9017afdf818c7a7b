/* Stand-in for the game's Villager. */
package net.minecraft.world.entity.npc.villager;

import net.minecraft.world.entity.Mob;

public class Villager extends Mob {
	public Villager() {
		super(0.6f, 1.95f);
	}
}
