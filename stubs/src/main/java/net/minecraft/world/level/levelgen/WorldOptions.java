/* Stand-in for the game's WorldOptions: the seed. */
package net.minecraft.world.level.levelgen;

public record WorldOptions(long seed) {
	public static final WorldOptions DEMO_OPTIONS = new WorldOptions("North Carolina".hashCode());
}
