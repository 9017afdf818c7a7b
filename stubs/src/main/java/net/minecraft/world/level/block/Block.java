/* Stand-in for the game's Block: air or not, solid or not, and what block entity it makes. */
package net.minecraft.world.level.block;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
	private final String name;
	private final boolean air;
	private final boolean solid;
	private final Function<BlockPos, BlockEntity> blockEntity;
	private final BlockState defaultState = new BlockState(this);

	public Block(String name, boolean air, boolean solid, Function<BlockPos, BlockEntity> blockEntity) {
		this.name = name;
		this.air = air;
		this.solid = solid;
		this.blockEntity = blockEntity;
	}

	public BlockState defaultBlockState() { return defaultState; }
	public boolean isAir() { return air; }
	public boolean isSolid() { return solid; }
	public String getName() { return name; }

	/** The block entity this block makes at pos, or null. */
	public BlockEntity newBlockEntity(BlockPos pos) {
		return blockEntity == null ? null : blockEntity.apply(pos);
	}
}
