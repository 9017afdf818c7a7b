/* Stand-in for the game's WorldDimensions: the overworld's height range; new worlds are flat. */
package net.minecraft.world.level.levelgen;

public record WorldDimensions(int minY, int maxY) {}
