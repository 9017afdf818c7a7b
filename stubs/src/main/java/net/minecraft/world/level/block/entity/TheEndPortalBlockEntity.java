/* Stand-in for the game's TheEndPortalBlockEntity. */
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

public class TheEndPortalBlockEntity extends BlockEntity {
	public TheEndPortalBlockEntity(BlockPos pos) {
		super(pos);
	}
}
