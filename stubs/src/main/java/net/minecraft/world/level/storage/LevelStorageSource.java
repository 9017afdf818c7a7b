/* Stand-in for the game's save folder source: a world exists when its folder does. */
package net.minecraft.world.level.storage;

import java.nio.file.Files;
import java.nio.file.Path;

public class LevelStorageSource {
	private final Path savesDir;

	public LevelStorageSource(Path savesDir) {
		this.savesDir = savesDir;
	}

	public boolean levelExists(String name) {
		return Files.isDirectory(savesDir.resolve(name));
	}

	public Path getLevelPath(String name) {
		return savesDir.resolve(name);
	}
}
