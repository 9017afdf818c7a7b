/* Stand-in for the game's TheEndGatewayBlockEntity. */
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

public class TheEndGatewayBlockEntity extends TheEndPortalBlockEntity {
	public TheEndGatewayBlockEntity(BlockPos pos) {
		super(pos);
	}
}
