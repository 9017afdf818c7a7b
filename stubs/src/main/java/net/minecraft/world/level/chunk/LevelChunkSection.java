/* Stand-in for the game's LevelChunkSection: 16x16x16 block states. */
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
	private final BlockState[] states = new BlockState[4096];
	private int nonAir;
	private int version;

	public BlockState getBlockState(int x, int y, int z) {
		BlockState s = states[(y << 8) | (z << 4) | x];
		return s == null ? Blocks.AIR.defaultBlockState() : s;
	}

	public BlockState setBlockState(int x, int y, int z, BlockState state) {
		int i = (y << 8) | (z << 4) | x;
		BlockState old = getBlockState(x, y, z);
		states[i] = state;
		version++;
		nonAir += (state.isAir() ? 0 : 1) - (old.isAir() ? 0 : 1);
		return old;
	}

	/** Grows with every change, so a renderer can tell that the section needs rebuilding. */
	public int version() {
		return version;
	}

	public boolean hasOnlyAir() {
		return nonAir == 0;
	}
}
