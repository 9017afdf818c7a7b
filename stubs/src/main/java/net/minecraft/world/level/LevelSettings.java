/* Stand-in for the game's LevelSettings: a new world's name and game mode. */
package net.minecraft.world.level;

public record LevelSettings(String levelName, GameType gameType) {}
