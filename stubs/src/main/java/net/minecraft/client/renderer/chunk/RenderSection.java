/* Stand-in for the game's render section: the compiled and uploaded state of one chunk section. */
package net.minecraft.client.renderer.chunk;

import net.minecraft.world.level.chunk.LevelChunkSection;

public class RenderSection {
	private final LevelChunkSection section;
	private int requestedVersion = -1;
	private volatile int compiledVersion = -1;
	private volatile int compiledFaces;
	private int uploadedVersion = -1;
	private int uploadedFaces;

	public RenderSection(LevelChunkSection section) {
		this.section = section;
	}

	boolean isDirty() {
		return section.version() != requestedVersion;
	}

	void markRequested() {
		requestedVersion = section.version();
	}

	/** Builds the "mesh": the faces of solid blocks that touch a non-solid neighbour in the section. */
	void compile() {
		int version = section.version(), faces = 0;
		for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
			if (!section.getBlockState(x, y, z).isSolidRender()) continue;
			faces += open(x + 1, y, z) + open(x - 1, y, z) + open(x, y + 1, z) + open(x, y - 1, z) + open(x, y, z + 1) + open(x, y, z - 1);
		}
		compiledFaces = faces;
		compiledVersion = version;
	}

	private int open(int x, int y, int z) {
		return (x | y | z) >>> 4 != 0 || !section.getBlockState(x, y, z).isSolidRender() ? 1 : 0;
	}

	void upload() {
		uploadedFaces = compiledFaces;
		uploadedVersion = compiledVersion;
	}

	public int uploadedVersion() { return uploadedVersion; }
	public int uploadedFaces() { return uploadedFaces; }
}
