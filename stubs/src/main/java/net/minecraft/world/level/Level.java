/*
 * Stand-in for the game's Level: chunks of block states between min and max Y, entities and block
 * entities. The client level and the integrated server's overworld share one such world.
 */
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;

public class Level {
	private final int minY;
	private final int maxY;
	private final ChunkSource chunkSource;
	private final List<Entity> entities;
	private final Map<BlockPos, BlockEntity> blockEntities;

	public Level(int minY, int maxY) {
		this(minY, maxY, new ChunkSource(), new CopyOnWriteArrayList<>(), new ConcurrentHashMap<>());
	}

	/** A level seeing the same world as another (client and server side). */
	protected Level(Level shared) {
		this(shared.minY, shared.maxY, shared.chunkSource, shared.entities, shared.blockEntities);
	}

	private Level(int minY, int maxY, ChunkSource chunks, List<Entity> entities, Map<BlockPos, BlockEntity> blockEntities) {
		this.minY = minY;
		this.maxY = maxY;
		this.chunkSource = chunks;
		this.entities = entities;
		this.blockEntities = blockEntities;
	}

	public int getMinY() { return minY; }
	public int getMaxY() { return maxY; }
	public ChunkSource getChunkSource() { return chunkSource; }
	public List<Entity> entities() { return entities; }
	public Iterable<BlockEntity> blockEntities() { return blockEntities.values(); }

	public BlockState getBlockState(BlockPos pos) {
		LevelChunk chunk = chunkSource.getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
		// Outside the height range this gives plain air, where the game gives void air.
		if (chunk == null || pos.getY() < minY || pos.getY() >= maxY) return Blocks.AIR.defaultBlockState();
		LevelChunkSection section = chunk.getSections()[chunk.getSectionIndex(pos.getY())];
		return section == null ? Blocks.AIR.defaultBlockState() : section.getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
	}

	public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
		if (pos.getY() < minY || pos.getY() >= maxY) return false;
		LevelChunk chunk = chunkSource.getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
		if (chunk == null) {
			chunk = new LevelChunk(minY, maxY);
			chunkSource.put(pos.getX() >> 4, pos.getZ() >> 4, chunk);
		}
		chunk.getOrCreateSection(chunk.getSectionIndex(pos.getY())).setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
		BlockEntity be = state.getBlock().newBlockEntity(pos);
		if (be != null) blockEntities.put(pos, be); else blockEntities.remove(pos);
		return true;
	}

	public boolean addFreshEntity(Entity entity) {
		entity.setLevel(this);
		entities.add(entity);
		return true;
	}

	public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
		List<T> out = new ArrayList<>();
		for (Entity e : entities) {
			// Only the entity's position is tested here, while the game matches entities whose
			// bounding box intersects the box.
			if (type.isInstance(e) && box.contains(e.getX(), e.getY(), e.getZ())) out.add(type.cast(e));
		}
		return out;
	}
}
