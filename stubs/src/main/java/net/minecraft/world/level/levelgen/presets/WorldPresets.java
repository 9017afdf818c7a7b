/* Stand-in for the game's WorldPresets. */
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.world.level.levelgen.WorldDimensions;

public final class WorldPresets {
	private WorldPresets() {}

	/**
	 * The game's version takes registries.
	 */
	public static WorldDimensions createNormalWorldDimensions() {
		return new WorldDimensions(-64, 320);
	}
}
