/* Stand-in for the game's LevelChunk: a column of sections between the level's min and max Y. */
package net.minecraft.world.level.chunk;

public class LevelChunk {
	private final int minY;
	private final LevelChunkSection[] sections;

	public LevelChunk(int minY, int maxY) {
		this.minY = minY;
		this.sections = new LevelChunkSection[(maxY - minY) >> 4];
	}

	public int getSectionIndex(int y) {
		return (y - minY) >> 4;
	}

	/** Sections that never held a block are null (all air). */
	public LevelChunkSection[] getSections() {
		return sections;
	}

	public LevelChunkSection getOrCreateSection(int index) {
		if (sections[index] == null) sections[index] = new LevelChunkSection();
		return sections[index];
	}
}
