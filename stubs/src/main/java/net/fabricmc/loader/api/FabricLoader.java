/*
 * Stand-in for Fabric Loader's FabricLoader: the mod asks it which mods are present, where the game
 * and config folders are, and for the game's own mod container. Served by standin.loader.StandInLoader.
 */
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Optional;

public interface FabricLoader {
	static FabricLoader getInstance() {
		return standin.loader.StandInLoader.get();
	}

	boolean isModLoaded(String id);

	Optional<ModContainer> getModContainer(String id);

	Path getGameDir();

	Path getConfigDir();
}
