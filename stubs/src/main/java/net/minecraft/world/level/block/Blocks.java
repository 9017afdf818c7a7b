/* Stand-in for the game's Blocks: the few blocks the mod and the stand-in use. */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.entity.ChestBlockEntity;

public final class Blocks {
	public static final Block AIR = new Block("air", true, false, null);
	public static final Block STONE = new Block("stone", false, true, null);
	public static final Block GRASS_BLOCK = new Block("grass_block", false, true, null);
	public static final Block CHEST = new Block("chest", false, false, ChestBlockEntity::new);

	private Blocks() {}
}
