/* Stand-in for the game's BeaconBlockEntity. */
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

public class BeaconBlockEntity extends BlockEntity {
	public BeaconBlockEntity(BlockPos pos) {
		super(pos);
	}
}
