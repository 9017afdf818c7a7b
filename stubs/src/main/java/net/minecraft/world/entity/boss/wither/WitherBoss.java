/* Stand-in for the game's WitherBoss. */
package net.minecraft.world.entity.boss.wither;

import net.minecraft.world.entity.Mob;

public class WitherBoss extends Mob {
	public WitherBoss() {
		super(0.9f, 3.5f);
	}
}
