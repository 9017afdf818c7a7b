/* Stand-in for the game's ChestBlockEntity. */
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

public class ChestBlockEntity extends BlockEntity {
	public ChestBlockEntity(BlockPos pos) {
		super(pos);
	}
}
