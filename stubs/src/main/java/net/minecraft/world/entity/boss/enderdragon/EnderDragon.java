/* Stand-in for the game's EnderDragon. */
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.Mob;

public class EnderDragon extends Mob {
	public EnderDragon() {
		super(16f, 8f);
	}
}
