/* Stand-in for the game's chunk source: the loaded chunks of a level. */
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

public class ChunkSource {
	private final Long2ObjectOpenHashMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();

	/** The chunk if it is loaded; never loads one. */
	public synchronized LevelChunk getChunkNow(int x, int z) {
		return chunks.get(((long) x << 32) | (z & 0xFFFFFFFFL));
	}

	public synchronized void put(int x, int z, LevelChunk chunk) {
		chunks.put(((long) x << 32) | (z & 0xFFFFFFFFL), chunk);
	}
}
